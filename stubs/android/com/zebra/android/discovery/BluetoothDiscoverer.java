// Stand-in for the Zebra printer SDK class BluetoothDiscoverer (the SDK is not served by any
// registry): reports each device bonded to the default Bluetooth adapter as a
// DiscoveredPrinterBluetooth, then discoveryFinished(); a switched-off adapter or a refused
// Bluetooth permission goes to discoveryError().
package com.zebra.android.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zebra.android.comm.ZebraPrinterConnectionException;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDiscoverer {

	public static void findPrinters(Context context, DiscoveryHandler handler)
			throws ZebraPrinterConnectionException, InterruptedException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			throw new ZebraPrinterConnectionException("No Bluetooth adapter on this device");
		}
		if (!adapter.isEnabled()) {
			handler.discoveryError("Bluetooth is switched off");
			return;
		}
		List<DiscoveredPrinterBluetooth> found = new ArrayList<DiscoveredPrinterBluetooth>();
		try {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				found.add(new DiscoveredPrinterBluetooth(device.getAddress(), device.getName()));
			}
		} catch (SecurityException e) {
			handler.discoveryError(e.getMessage());
			return;
		}
		for (DiscoveredPrinterBluetooth printer : found) {
			if (Thread.interrupted()) {
				throw new InterruptedException("Discovery interrupted");
			}
			handler.foundPrinter(printer);
		}
		handler.discoveryFinished();
	}
}
