// Stand-in for the Zebra printer SDK class BluetoothPrinterConnection (the SDK is not served by
// any registry): opens only when the default Bluetooth adapter is enabled and the address is one
// of its bonded devices; what is written is appended to <dir>/zebra-<address without colons>.prn,
// dir being the system property "zebra.printer.dir" (default java.io.tmpdir).
package com.zebra.android.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BluetoothPrinterConnection implements ZebraPrinterConnection {

	private final String macAddress;
	private OutputStream out;

	public BluetoothPrinterConnection(String macAddress) {
		this.macAddress = macAddress;
	}

	@Override
	public synchronized void open() throws ZebraPrinterConnectionException {
		if (out != null) {
			return;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			throw new ZebraPrinterConnectionException("Bluetooth is not available or is switched off");
		}
		if (!isBonded(adapter)) {
			throw new ZebraPrinterConnectionException("Could not connect to device: " + macAddress + " is not a paired printer");
		}
		File dir = new File(System.getProperty("zebra.printer.dir", System.getProperty("java.io.tmpdir")));
		File file = new File(dir, "zebra-" + macAddress.replace(":", "") + ".prn");
		try {
			// Unlike the Zebra SDK class, which opens a Bluetooth connection to the printer, this
			// stub opens a local file in append mode, so no data reaches a printer and each write
			// piles onto the same .prn file.
			out = new FileOutputStream(file, true);
		} catch (IOException e) {
			throw new ZebraPrinterConnectionException("Could not connect to device: " + e.getMessage(), e);
		}
	}

	private boolean isBonded(BluetoothAdapter adapter) throws ZebraPrinterConnectionException {
		if (macAddress == null) {
			return false;
		}
		try {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				if (macAddress.equalsIgnoreCase(device.getAddress())) {
					return true;
				}
			}
		} catch (SecurityException e) {
			throw new ZebraPrinterConnectionException("Could not connect to device: " + e.getMessage(), e);
		}
		return false;
	}

	@Override
	public synchronized void close() throws ZebraPrinterConnectionException {
		if (out == null) {
			return;
		}
		try {
			out.close();
		} catch (IOException e) {
			throw new ZebraPrinterConnectionException("Could not close connection: " + e.getMessage(), e);
		} finally {
			out = null;
		}
	}

	@Override
	public synchronized boolean isConnected() {
		return out != null;
	}

	@Override
	public synchronized void write(byte[] data) throws ZebraPrinterConnectionException {
		if (out == null) {
			throw new ZebraPrinterConnectionException("The connection is not open");
		}
		try {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			throw new ZebraPrinterConnectionException("Write failed: " + e.getMessage(), e);
		}
	}
}
