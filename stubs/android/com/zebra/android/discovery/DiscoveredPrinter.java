// Stand-in for the Zebra printer SDK class DiscoveredPrinter (the SDK is not served by any
// registry): a printer found by discovery, known by its address.
package com.zebra.android.discovery;

public abstract class DiscoveredPrinter {

	public final String address;

	protected DiscoveredPrinter(String address) {
		this.address = address;
	}
}
