// Stand-in for the Zebra printer SDK class DiscoveredPrinterBluetooth (the SDK is not served by
// any registry): a Bluetooth printer found by discovery, with its MAC address and device name.
package com.zebra.android.discovery;

public class DiscoveredPrinterBluetooth extends DiscoveredPrinter {

	public final String friendlyName;

	public DiscoveredPrinterBluetooth(String address, String friendlyName) {
		super(address);
		this.friendlyName = friendlyName;
	}
}
