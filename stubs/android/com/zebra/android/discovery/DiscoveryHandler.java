// Stand-in for the Zebra printer SDK interface DiscoveryHandler (the SDK is not served by any
// registry): receives each printer found, then the end of discovery or its error.
package com.zebra.android.discovery;

public interface DiscoveryHandler {

	void foundPrinter(DiscoveredPrinter printer);

	void discoveryFinished();

	void discoveryError(String message);
}
