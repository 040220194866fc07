// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (the real AAR needs
// the Google Play services app on the device, which the Robolectric host does not have): thrown
// with the error code when no security provider can be installed.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

	public GooglePlayServicesNotAvailableException(int errorCode) {
		super("Google Play services not available, error " + errorCode);
	}
}
