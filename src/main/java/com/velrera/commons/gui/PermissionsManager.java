/*
 * Runs a permission request flow one permission at a time inside its own activity and reports the
 * outcome through setResult. onCreate reads the configuration extras, then requestNext walks the
 * list and hands the first unresolved permission to needRequestPermission, which shows a rationale
 * dialog, asks the system directly, or records it as granted. The system answer arrives in
 * onRequestPermissionsResult, which records a ProcessResult per permission and then either loops
 * back into requestNext or shows the settings dialog; returning from settings clears
 * processedPermissions and starts again.
 */
package com.velrera.commons.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.velrera.commons.R;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Activity responsible of requesting permissions, handling the permission check and the rationale dialog.
 * <p>
 * Permanently denied permissions can only be granted from the application details settings screen,
 * which is opened programmatically when a disable message is configured. Optionally the user can quit
 * from that dialog.
 * <p>
 * After requesting is done the result intent has the following data:
 * <ul>
 * <li> PermissionsManager.PERMISSION_GRANTED - All permissions are granted
 * <li> PermissionsManager.PERMANENTLY_REJECTED - At least one permission in the list is permanently rejected
 * </ul>
 */
public class PermissionsManager extends Activity {

	/**
	 * Intent extra keys read in onCreate: LIST carries a String array, the messages and
	 * application id are strings, and the quit flag is a boolean.
	 */
	public static final String LIST = "LIST";
	public static final String RATIONALE_MESSAGE = "RATIONALE_MESSAGE";
	public static final String DISABLE_MESSAGE = "DISABLE_MESSAGE";
	public static final String APPL_ID = "APPLICATION_ID";
	public static final String SHOULD_QUIT_ON_PERMANENT_REJECT = "QUIT_ON_REJECT";

	/**
	 * Boolean extra keys that finisWith writes into the result intent.
	 */
	public static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
	public static final String PERMANENTLY_REJECTED = "PERMANENTLY_REJECTED";

	/**
	 * Request code for the settings screen; onActivityResult restarts the flow only for this code.
	 */
	private static final int SETTINGS_ACTIVITY_CODE = 1;

	private String[] list;
	/**
	 * Outcome per permission name; a permission with no entry, or with an entry that is neither
	 * granted nor rejected, is still to be requested by requestNext.
	 */
	private HashMap<String, ProcessResult> processedPermissions;

	private String rationaleMessage;
	private String disableMessage;
	private boolean shouldQuitOnPermanentDeny;
	private String applicationId;

	private static final int REQUEST_PERMISSION_ID = 1;

	/**
	 * The dialog currently on screen, kept so that a new dialog or onDestroy can dismiss it first.
	 */
	private AlertDialog currentDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		processedPermissions = new HashMap<String, ProcessResult>();

		Intent intentCalled = getIntent();
		// Without a LIST extra the array stays empty, the check below finds nothing denied, and
		// the result reports granted.
		list = new String[0];
		if (intentCalled.hasExtra(LIST)) {
			list = intentCalled.getStringArrayExtra(LIST);
		}

		rationaleMessage = null;
		if (intentCalled.hasExtra(RATIONALE_MESSAGE)) {
			rationaleMessage = intentCalled.getStringExtra(RATIONALE_MESSAGE);
		}

		disableMessage = null;
		if (intentCalled.hasExtra(DISABLE_MESSAGE)) {
			disableMessage = intentCalled.getStringExtra(DISABLE_MESSAGE);
		}

		shouldQuitOnPermanentDeny = false;
		if (intentCalled.hasExtra(SHOULD_QUIT_ON_PERMANENT_REJECT)) {
			shouldQuitOnPermanentDeny = intentCalled.getBooleanExtra(
					SHOULD_QUIT_ON_PERMANENT_REJECT, false);
		}

		applicationId = null;
		if (intentCalled.hasExtra(APPL_ID)) {
			applicationId = intentCalled.getStringExtra(APPL_ID);
		}

		// Check whether or not permissions were already granted
		boolean areAllGranted = true;
		// Once one permission is found not granted the flag stays false; below API 23 every
		// permission counts as granted, since permissions are then granted at install time.
		for (String permission : list) {
			if (areAllGranted
					&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PermissionApi
							.checkPermission(this, permission) == PackageManager.PERMISSION_GRANTED)) {
				areAllGranted = true;
			} else {
				areAllGranted = false;
			}
		}
		if (areAllGranted) {
			finisWith(true, false);
		}

		setContentView(R.layout.permission_manager);
		requestNext();
	}

	private void requestNext() {

		// Picks the first permission in list order that has no result, or whose last result was a
		// denial that is not permanent; such a permission is asked for again, which usually brings
		// up the rationale dialog.
		for (String permission : list) {
			if (!processedPermissions.containsKey(permission)) {
				needRequestPermission(permission);
				return;
			} else {
				ProcessResult res = processedPermissions.get(permission);
				if (!res.granted && !res.rejected) {
					needRequestPermission(permission);
					return;
				}
			}
		}

		// This point is reached only when every listed permission is granted or permanently
		// rejected. The granted flag stays true only if every entry is granted. The rejected flag
		// turns true on the first rejected entry and never resets, so with three permissions and
		// one permanent rejection the result is granted false and rejected true.
		boolean areAllGranted = true;
		boolean areAllPermantentlyDenied = false;

		Iterator<String> iterator = processedPermissions.keySet().iterator();
		while (iterator.hasNext()) {
			String permission = iterator.next();
			ProcessResult res = processedPermissions.get(permission);

			if (areAllGranted && res.granted) {
				areAllGranted = true;
			} else {
				areAllGranted = false;
			}

			if (areAllPermantentlyDenied || res.rejected) {
				areAllPermantentlyDenied = true;
			} else {
				areAllPermantentlyDenied = false;
			}
		}
		finisWith(areAllGranted, areAllPermantentlyDenied);
	}

	/**
	 * Returns RESULT_OK with both flags and closes the activity; the negative buttons of the
	 * settings dialog finish without this data.
	 */
	private void finisWith(boolean isGranted,
			boolean isPermanentlyRejected) {
		Intent data = new Intent();
		data.putExtra(PERMISSION_GRANTED, isGranted);
		data.putExtra(PERMANENTLY_REJECTED, isPermanentlyRejected);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	/**
	 * Asks for the permission only on API 23 or higher while it is denied; otherwise it is
	 * recorded as granted and requestNext moves on to the next one.
	 */
	private void needRequestPermission(final String permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& PermissionApi.checkPermission(this, permission) == PackageManager.PERMISSION_DENIED) {

			// Need request permission
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
					|| PermissionApi.shouldShowRationale(this, permission)) {
				// Only one dialog is kept on screen at a time.
				if (currentDialog != null) {
					currentDialog.dismiss();
				}
				// The system request is made only after the user acknowledges the rationale; the
				// dialog cannot be cancelled, so OK is the only way forward.
				currentDialog = new AlertDialog.Builder(this)
						.setMessage(rationaleMessage)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
											PermissionApi.requestPermissions(
													PermissionsManager.this,
													new String[] { permission },
													REQUEST_PERMISSION_ID);
										}
										currentDialog = null;
										dialog.dismiss();
									}
								})
						.setCancelable(false)
						.create();
				currentDialog.show();
			}
			// We can request permission without rationale
			else {
				// With no rationale needed the system prompt is shown straight away; its answer
				// arrives in onRequestPermissionsResult.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					PermissionApi.requestPermissions(this,
							new String[] { permission }, REQUEST_PERMISSION_ID);
				}
			}
		} else {
			// Already granted: go on with the remaining permissions
			processedPermissions.put(permission, new ProcessResult(true, false));
			// Each granted permission adds one recursion level, and requestNext skips it on the
			// next pass because it now has a granted entry.
			requestNext();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog window from outliving the activity.
		if (currentDialog != null) {
			currentDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case SETTINGS_ACTIVITY_CODE:
			// After the settings screen every earlier answer is dropped and each permission is
			// checked again, since the user may have changed any of them there.
			processedPermissions = new HashMap<String, ProcessResult>();
			requestNext();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
		case REQUEST_PERMISSION_ID:

			// An empty result array marks every requested name as permanently rejected.
			if (grantResults.length <= 0) {
				for (String permission : permissions) {
					processedPermissions.put(permission, new ProcessResult(
							false, true));
				}
			} else {
				boolean areAllGranted = true;
				boolean areAllPermantentlyDenied = false;
				for (int i = 0; i < grantResults.length; i++) {
					boolean isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
					// Permanent means denied while the system no longer offers a rationale; below
					// API 23 rationale is not queried, so any denial counts as permanent. For
					// example, denied with rationale false gives granted false and rejected true,
					// while a grant always gives rejected false.
					boolean isPermanentlyRejected = true;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						isPermanentlyRejected = !PermissionApi
								.shouldShowRationale(this, permissions[i]);
					}

					if (isPermanentlyRejected && !isGranted) {
						isPermanentlyRejected = true;
					} else {
						isPermanentlyRejected = false;
					}
					processedPermissions.put(permissions[i], new ProcessResult(
							isGranted, isPermanentlyRejected));

					if (areAllGranted && isGranted) {
						areAllGranted = true;
					} else {
						areAllGranted = false;
					}

					// Same sticky flag as in requestNext: it becomes true once any answer in this
					// batch is a permanent rejection.
					if (areAllPermantentlyDenied || isPermanentlyRejected) {
						areAllPermantentlyDenied = true;
					} else {
						areAllPermantentlyDenied = false;
					}
				}

				// The settings dialog appears only when an answer is not granted, some answer is
				// permanently rejected and a disable message was supplied; in every other case the
				// flow moves on to the next permission.
				if (areAllGranted || !areAllPermantentlyDenied
						|| disableMessage == null) {
					requestNext();
				} else {
					if (currentDialog != null) {
						currentDialog.dismiss();
					}

					AlertDialog.Builder disableBuilder = new AlertDialog.Builder(
							this).setMessage(disableMessage)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Opens the details settings page of the package named
											// by the application id extra; the return comes to
											// onActivityResult under SETTINGS_ACTIVITY_CODE.
											startActivityForResult(
													new Intent(
															Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
															Uri.parse("package:"
																	+ applicationId)),
													SETTINGS_ACTIVITY_CODE);
											currentDialog = null;
											dialog.dismiss();
										}
									}).setCancelable(false);

					// The quit variant finishes with RESULT_CANCELED and no data, and the cancel
					// variant finishes without setting a result here.
					if (shouldQuitOnPermanentDeny) {
						disableBuilder.setNegativeButton("Quit",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
										Log.i("KILL", "Killing now");
										setResult(Activity.RESULT_CANCELED);
										finish();
									}
								});
					} else {
						disableBuilder.setNegativeButton(
								android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
										finish();
									}
								});
					}
					currentDialog = disableBuilder.create();
					currentDialog.show();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Recorded answer for one permission: granted, permanently rejected, or neither, which means a
	 * plain denial that is asked for again.
	 */
	class ProcessResult {

		ProcessResult(boolean isGranted, boolean isPermanentlyRejected) {
			granted = isGranted;
			rejected = isPermanentlyRejected;
		}

		boolean granted;
		boolean rejected;
	}
}
