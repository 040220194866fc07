package com.garrovik.mppsenforcementplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrovik.mppsenforcementplus.data.DictionaryTable;
import com.garrovik.mppsenforcementplus.data.ParkingSpace;
import com.garrovik.mppsenforcementplus.data.ParkingSpaceController;
import com.garrovik.mppsenforcementplus.data.ParkingSpacesTable;
import com.garrovik.mppsenforcementplus.data.ParkingZone;
import com.garrovik.mppsenforcementplus.data.ParkingZonesTable;
import com.garrovik.mppsenforcementplus.data.Database;
import com.garrovik.mppsenforcementplus.gui.LoginActivity;
import com.garrovik.mppsenforcementplus.gui.MainActivity;
import com.garrovik.mppsenforcementplus.gui.ParkingSpacePopup;
import com.garrovik.mppsenforcementplus.utils.Config;
import com.garrovik.stubs.backend.BackendServer;
import com.velrera.commons.gui.PermissionsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Shared steps for tests that drive the app as a user does against the backend stand-in. A test
 * class that extends it runs on the tablet with a fresh backend stand-in (backend) per test, and
 * the MainActivity it keeps in main is closed after each test. Classes that only call the steps
 * need @RunWith(RobolectricTestRunner.class) and @ConscryptMode(ConscryptMode.Mode.OFF).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@org.robolectric.annotation.Config(qualifiers = AppTestSupport.TABLET)
public abstract class AppTestSupport {

    public static final long TIMEOUT_MS = 20000;
    /** Screen qualifiers of the tablet the app is made for, for @Config(qualifiers = ...). */
    public static final String TABLET = "w1280dp-h800dp-land-mdpi";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected BackendServer backend;
    protected ActivityController<MainActivity> main;

    @Before
    public void startTheBackend() throws Exception {
        backend = startBackend();
    }

    @After
    public void closeMainAndStopTheBackend() {
        close(main);
        stopBackend(backend);
    }

    /**
     * The backend stand-in on a free port, with the data of stubs/backend-data.json. Also starts
     * the app's local database afresh, as a new app process would.
     */
    public static BackendServer startBackend() throws IOException {
        freshDatabase();
        BackendServer backend = new BackendServer();
        backend.start(0);
        return backend;
    }

    /** Database keeps one helper per process; Robolectric gives each test a new data directory. */
    public static void freshDatabase() {
        try {
            Field field = Database.class.getDeclaredField("sQLiteHelper");
            field.setAccessible(true);
            SQLiteOpenHelper helper = (SQLiteOpenHelper) field.get(null);
            if (helper != null)
                helper.close();
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void stopBackend(BackendServer backend) {
        if (backend != null)
            backend.stop();
    }

    /** Saves localhost and the stand-in's port as the Settings popup saves them. */
    public static void pointAppAt(BackendServer backend) {
        Config.setServerAddress("localhost", String.valueOf(backend.getPort()), RuntimeEnvironment.getApplication());
    }

    public static ActivityController<LoginActivity> startLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup();
    }

    /** Opens the Settings popup from the login screen and returns its content. */
    public static View openSettings(LoginActivity login) {
        login.findViewById(R.id.settings_btn).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("settings popup shown", popup);
        return popup.getContentView();
    }

    /** Fills address and port in the Settings popup and taps Save. */
    public static View saveSettings(LoginActivity login, String address, String port) {
        View settings = openSettings(login);
        ((EditText) settings.findViewById(R.id.server_address_txt)).setText(address);
        ((EditText) settings.findViewById(R.id.port_txt)).setText(port);
        settings.findViewById(R.id.save_btn).performClick();
        idle();
        return settings;
    }

    /** Types login and password and taps the login button; the answer is not awaited. */
    public static void typeLogin(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_edtx)).setText(user);
        ((EditText) login.findViewById(R.id.password_edtx)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    /** Waits for the next activity the given one starts, and returns its intent. */
    public static Intent waitForStarted(Activity activity) {
        final ShadowActivity shadow = shadowOf(activity);
        final Intent[] started = new Intent[1];
        waitUntil("an activity started by " + activity.getClass().getSimpleName(), new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                started[0] = shadow.getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Logs in on the given login screen and builds the MainActivity it starts, with permissions granted. */
    public static ActivityController<MainActivity> loginToMain(LoginActivity login, String user, String password) {
        typeLogin(login, user, password);
        Intent intent = waitForStarted(login);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        grantPermissions(main.get());
        return main;
    }

    /** Points the app at the backend, logs in from a new login screen and lands on MainActivity. */
    public static ActivityController<MainActivity> loginToMain(BackendServer backend, String user, String password) {
        pointAppAt(backend);
        return loginToMain(startLogin().get(), user, password);
    }

    /**
     * Grants every permission, runs the PermissionsManager that MainActivity started and hands its
     * result back to MainActivity.
     */
    public static void grantPermissions(MainActivity main) {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("PermissionsManager started", request);
        // The same start is also listed among the plain started activities.
        shadowOf(main).getNextStartedActivity();
        String[] permissions = request.intent.getStringArrayExtra(PermissionsManager.LIST);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
        PermissionsManager manager = Robolectric.buildActivity(PermissionsManager.class, request.intent).setup().get();
        shadowOf(main).receiveResult(request.intent, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
        idle();
    }

    /** Closes MainActivity as the system would, which stops its updaters. */
    public static void close(ActivityController<MainActivity> main) {
        if (main != null && !main.get().isDestroyed())
            main.pause().stop().destroy();
        idle();
    }

    /** Waits for the zone bookmarks, taps the one of the given number and returns the open slide. */
    public static View openZone(MainActivity main, String number) {
        final ViewGroup bookmarks = main.findViewById(R.id.bookmarks_list);
        waitUntil("the bookmarks", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return bookmarks.getChildCount() > 0;
            }
        });
        for (int i = 0; i < bookmarks.getChildCount(); i++) {
            View bookmark = bookmarks.getChildAt(i);
            if (number.equals(((TextView) bookmark.findViewById(R.id.bookmark_item_txtv)).getText().toString()))
                bookmark.performClick();
        }
        idle();
        View slide = main.findViewById(R.id.slide_layout);
        assertNotNull("slide of zone " + number, slide);
        return slide;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on, running the delayed posts that fall due. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Idles the main looper with short sleeps until the condition holds; fails after TIMEOUT_MS.
     * The looper's clock moves on with each sleep, so delayed posts run as they would on a device.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            advance(50);
        }
    }

    /**
     * Waits until spaces and dictionaries are stored, opens the zone's slide and waits for its first
     * status poll (the zone must have a parked car); returns the app's space controller.
     */
    public static ParkingSpaceController openZoneWithStatuses(final MainActivity main, String number) {
        waitUntil("spaces and dictionaries", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                boolean spaces = false;
                for (ParkingZone zone : new ParkingZonesTable(main).getAllItems())
                    spaces |= !new ParkingSpacesTable(main).getItemsByParkingZoneId(zone.id).isEmpty();
                DictionaryTable dictionaries = new DictionaryTable(main);
                return spaces && !dictionaries.getAllItems(DictionaryTable.VIOLATION_TABLE_NAME).isEmpty()
                        && !dictionaries.getAllItems(DictionaryTable.REGISTRATION_TABLE_NAME).isEmpty()
                        && !dictionaries.getAllItems(DictionaryTable.VEHICLE_TABLE_NAME).isEmpty();
            }
        });
        openZone(main, number);
        final ParkingSpaceController spaces = main.getParkingSpaceController();
        waitUntil("the statuses of zone " + number, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                for (ParkingSpace space : spaces.getItems())
                    if (space.status != ParkingSpace.EStatus.FREE)
                        return true;
                return false;
            }
        });
        return spaces;
    }

    /** Taps the tile of the open slide's grid whose number contains the text; returns the space popup. */
    public static View tapSpace(MainActivity main, final String number) {
        final ViewGroup grid = main.findViewById(R.id.parking_place_grdv);
        waitUntil("the tile " + number, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return findWithText(grid, R.id.number_space, number) != null;
            }
        });
        findWithText(grid, R.id.number_space, number).performClick();
        return waitForPopup("the space popup", R.id.ticket_btn);
    }

    /** Waits for the latest popup window to be showing with the given view; returns its content. */
    public static View waitForPopup(String what, final int viewId) {
        waitUntil(what, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return popup != null && popup.isShowing() && popup.getContentView().findViewById(viewId) != null;
            }
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The text of the parent's text view with the given id. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Answers Yes to the question the space popup asks and waits for the popup to close. */
    public static void answerYes() {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("a dialog asks", dialog != null && dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the space popup closed", () -> !ParkingSpacePopup.isActive());
    }

    /** Installs a camera app, which the add-photo buttons need. */
    public static void addCameraApp() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Taps an add-photo button and hands back what a camera app returns: a thumbnail in "data". */
    public static void takePhoto(MainActivity main, View button, int width) {
        button.performClick();
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(width, 48, Bitmap.Config.ARGB_8888);
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        idle();
    }

    /** Makes the GPS provider enabled with the given last known location. */
    public static void setLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The violation alert plays the default notification sound, which this host lacks. */
    public static void addNotificationSound() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** The child of the group whose text view (by id) contains the text, or null. */
    public static View findWithText(ViewGroup group, int textId, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView textView = group.getChildAt(i).findViewById(textId);
            if (textView != null && textView.getText().toString().contains(text))
                return group.getChildAt(i);
        }
        return null;
    }
}
