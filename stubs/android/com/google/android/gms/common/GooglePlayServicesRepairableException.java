// Stand-in for Google Play services' GooglePlayServicesRepairableException (the real AAR needs
// the Google Play services app on the device, which the Robolectric host does not have): carries
// the connection status code that the user can repair.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

	private final int connectionStatusCode;

	public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
		super(message);
		this.connectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return connectionStatusCode;
	}
}
