// Stand-in for Google Play services' com.google.android.gms.security.ProviderInstaller (the
// play-services-basement AAR is on Maven Central, but it needs the Google Play services app on
// the device, which the Robolectric host does not have): the platform's own security provider
// counts as current, so installIfNeeded returns normally when a TLS provider is installed.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.security.Provider;
import java.security.Security;

public class ProviderInstaller {

	private static final int SERVICE_MISSING = 1;

	public static void installIfNeeded(Context context)
			throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
		Provider[] providers = Security.getProviders("SSLContext.TLS");
		if (providers == null || providers.length == 0) {
			throw new GooglePlayServicesNotAvailableException(SERVICE_MISSING);
		}
	}
}
