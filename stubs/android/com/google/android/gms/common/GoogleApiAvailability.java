// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (the real
// AAR needs the Google Play services app on the device, which the Robolectric host does not have):
// showErrorNotification posts a system notification naming the error code.
package com.google.android.gms.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class GoogleApiAvailability {

	private static final String CHANNEL_ID = "google_play_services";
	private static final int NOTIFICATION_ID = 10436;
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	public void showErrorNotification(Context context, int errorCode) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Google Play services",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.stat_sys_warning)
				.setContentTitle("Google Play services")
				.setContentText("Google Play services needs attention (error " + errorCode + ")")
				.setAutoCancel(true);
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
