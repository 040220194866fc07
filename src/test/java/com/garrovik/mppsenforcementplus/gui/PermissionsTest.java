/*
 * Robolectric tests cover how MainActivity asks for location permission through
 * PermissionsManager. setUp logs in by typing credentials, builds MainActivity from the intent
 * that LoginActivity started, and captures the activity-for-result request MainActivity makes.
 * Each test builds PermissionsManager from that request's intent and answers its dialogs and
 * permission results. handResultToMain then passes the manager's result code and data back to
 * MainActivity, where a grant starts location handling and a Quit finishes the screen.
 */
package com.garrovik.mppsenforcementplus.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.garrovik.mppsenforcementplus.AppTestSupport;
import com.garrovik.mppsenforcementplus.R;
import com.velrera.commons.gui.PermissionsManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The permissions MainActivity asks for through PermissionsManager. */
public class PermissionsTest extends AppTestSupport {

    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    private ShadowActivity.IntentForResult request;
    private PermissionsManager manager;

    @Before
    public void setUp() {
        AppTestSupport.pointAppAt(backend);
        LoginActivity login = AppTestSupport.startLogin().get();
        AppTestSupport.typeLogin(login, "officer1", "pass1");
        // waitForStarted supplies the intent that LoginActivity started, so MainActivity starts as
        // it would after a real login.
        main = Robolectric.buildActivity(MainActivity.class, AppTestSupport.waitForStarted(login)).setup();
        // The first activity MainActivity starts for a result must be PermissionsManager.
        request = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(PermissionsManager.class.getName(), request.intent.getComponent().getClassName());
    }

    @Test
    public void rationaleComesBeforeTheRequestAndAGrantStartsLocation() {
        // With the rationale flag set, the manager shows its explanation dialog first and requests
        // the permission only after the positive button.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        manager = Robolectric.buildActivity(PermissionsManager.class, request.intent).setup().get();

        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.main_permissions_rationale), shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertArrayEquals(new String[] {LOCATION}, shadowOf(manager).getLastRequestedPermission().requestedPermissions);

        // Grants the permissions in the shadow app, then reports the answer to the manager as the
        // system would.
        grantAllAndAnswer(PackageManager.PERMISSION_GRANTED);
        handResultToMain();
        assertFalse(main.get().isFinishing());
        assertNotNull(main.get().getLocationHandler());
    }

    @Test
    public void permanentDenialOpensTheAppSettingsAndTheirGrantIsRead() {
        // Without the rationale flag, the manager requests the permission at once.
        manager = Robolectric.buildActivity(PermissionsManager.class, request.intent).setup().get();
        assertArrayEquals(new String[] {LOCATION}, shadowOf(manager).getLastRequestedPermission().requestedPermissions);
        // A denial with no rationale produces the "disabled" dialog, whose positive button leads
        // to app settings.
        manager.onRequestPermissionsResult(shadowOf(manager).getLastRequestedPermission().requestCode,
                new String[] {LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});

        AlertDialog disabled = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.main_permissions_disabled), shadowOf(disabled).getMessage().toString());
        disabled.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        ShadowActivity.IntentForResult settings = shadowOf(manager).getNextStartedActivityForResult();
        // The settings intent opens this app's details page, addressed by a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());

        // The permissions are granted while the user is in settings, and the settings screen
        // returns RESULT_CANCELED. The manager must still end in a grant, as asserted after the
        // hand-off.
        shadowOf(app).grantPermissions(request.intent.getStringArrayExtra(PermissionsManager.LIST));
        shadowOf(manager).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        handResultToMain();
        assertFalse(main.get().isFinishing());
        assertNotNull(main.get().getLocationHandler());
    }

    @Test
    public void quitOnPermanentDenialClosesTheMainScreen() {
        manager = Robolectric.buildActivity(PermissionsManager.class, request.intent).setup().get();
        manager.onRequestPermissionsResult(shadowOf(manager).getLastRequestedPermission().requestCode,
                new String[] {LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});

        AlertDialog disabled = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is labelled "Quit". It makes the manager finish with
        // RESULT_CANCELED, and MainActivity then finishes too.
        assertEquals("Quit", disabled.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        disabled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();

        assertEquals(Activity.RESULT_CANCELED, handResultToMain());
        assertTrue(main.get().isFinishing());
    }

    private void grantAllAndAnswer(int answer) {
        // Grants everything in the request's LIST extra, but reports the given answer for LOCATION
        // only.
        shadowOf(app).grantPermissions(request.intent.getStringArrayExtra(PermissionsManager.LIST));
        manager.onRequestPermissionsResult(shadowOf(manager).getLastRequestedPermission().requestCode,
                new String[] {LOCATION}, new int[] {answer});
    }

    /** Hands PermissionsManager's result to MainActivity, as the system does when it finishes. */
    private int handResultToMain() {
        // The manager must have finished before its result can be read.
        assertTrue(manager.isFinishing());
        int code = shadowOf(manager).getResultCode();
        Intent data = shadowOf(manager).getResultIntent();
        // A RESULT_OK must carry PERMISSION_GRANTED set to true in its data.
        if (code == Activity.RESULT_OK)
            assertTrue(data.getBooleanExtra(PermissionsManager.PERMISSION_GRANTED, false));
        // The result is delivered against the original request intent, so MainActivity treats it
        // as the answer to that request.
        shadowOf(main.get()).receiveResult(request.intent, code, data);
        AppTestSupport.idle();
        return code;
    }
}
