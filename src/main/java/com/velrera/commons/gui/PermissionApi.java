/*
 * Static wrappers over the Activity permission calls that exist from API 23; the TargetApi marks
 * allow their use below that level, so callers check Build.VERSION.SDK_INT first.
 */
package com.velrera.commons.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

import com.garrovik.mppsenforcementplus.gui.MainActivity;

public final class PermissionApi {

	@TargetApi(Build.VERSION_CODES.M)
	public static int checkPermission(Activity activity, String permission) {
		return activity.checkSelfPermission(permission);
	}

	/**
	 * Same check for a MainActivity argument, returning PackageManager.PERMISSION_GRANTED or
	 * PERMISSION_DENIED.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static int checkPermission(MainActivity activity, String permission) {
		return activity.checkSelfPermission(permission);
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static void requestPermissions(Activity activity,
			String[] permissions, int requestId) {
		activity.requestPermissions(permissions,
				requestId);
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static boolean shouldShowRationale(Activity activity,
			String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}
	
}
