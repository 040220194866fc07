/*
 * Logs in against the backend stub through the login screen and checks the outcome. The session
 * must be filled with the user's details, and a login must survive a rotation. A wrong password
 * must bring the server's error. Remember me must keep or clear the saved login and password.
 * Local tables must be cleared for a different user but kept for the same one.
 */
package com.garrovik.mppsenforcementplus.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garrovik.mppsenforcementplus.AppTestSupport;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.DictionaryTable;
import com.garrovik.mppsenforcementplus.data.ParkingSpacesTable;
import com.garrovik.mppsenforcementplus.data.ParkingZonesTable;
import com.garrovik.mppsenforcementplus.data.SubZonesTable;
import com.garrovik.mppsenforcementplus.webservice.Session;
import com.garrovik.stubs.backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Log in, remember me and the local tables of another user. */
public class LoginTest extends AppTestSupport {

    @Before
    public void setUp() {
        // Runs before every test, so all logins reach the stub held in backend.
        AppTestSupport.pointAppAt(backend);
    }

    @Test
    public void goodLoginLandsOnMainWithTheSessionFilled() {
        main = AppTestSupport.loginToMain(AppTestSupport.startLogin().get(), "officer1", "pass1");

        // Session is a singleton, so it is read after login without going through the activity.
        Session session = Session.getInstance();
        assertNotNull(session.token);
        assertEquals("officer1", session.login);
        assertEquals("Anna", session.firstnameUser);
        assertEquals("Reyes", session.lastnameUser);
        assertEquals(1, session.organizationId);
        assertTrue(session.isEnableTicketing);
        assertTrue(session.sendBackTroubleshootingLogs);
        // Finding the bookmarks list shows that the main screen's layout is up.
        assertNotNull(main.get().findViewById(R.id.bookmarks_list));
    }

    @Test
    public void loginScreenRecreatedByARotationStillLogsIn() {
        // recreate() rebuilds the login activity, as a configuration change would, before the
        // login is typed.
        main = AppTestSupport.loginToMain(AppTestSupport.startLogin().recreate().get(), "officer1", "pass1");
        assertEquals("officer1", Session.getInstance().login);
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStaysOnLogin() {
        LoginActivity login = AppTestSupport.startLogin().get();
        AppTestSupport.typeLogin(login, "officer1", "wrong");

        AppTestSupport.waitUntil("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(BackendServer.WRONG_LOGIN_ERROR, ShadowToast.getTextOfLatestToast());
        // No activity was started, so the app stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        // The login button must be clickable again after the failure, so the user can retry.
        assertTrue(login.findViewById(R.id.login_btn).isClickable());
    }

    @Test
    public void rememberMeKeepsLoginAndPasswordForTheNextStart() {
        LoginActivity first = AppTestSupport.startLogin().get();
        // Remember me starts checked on a first start.
        assertTrue(((CheckBox) first.findViewById(R.id.remember_me_chck)).isChecked());
        main = AppTestSupport.loginToMain(first, "officer1", "pass1");
        // Closing main ends the first run, so the next login screen is a fresh start that must
        // read the saved values.
        AppTestSupport.close(main);

        LoginActivity second = AppTestSupport.startLogin().get();
        assertEquals("officer1", ((EditText) second.findViewById(R.id.login_edtx)).getText().toString());
        assertEquals("pass1", ((EditText) second.findViewById(R.id.password_edtx)).getText().toString());

        ((CheckBox) second.findViewById(R.id.remember_me_chck)).setChecked(false);
        main = AppTestSupport.loginToMain(second, "officer1", "pass1");

        LoginActivity third = AppTestSupport.startLogin().get();
        assertFalse(((CheckBox) third.findViewById(R.id.remember_me_chck)).isChecked());
        assertEquals("", ((EditText) third.findViewById(R.id.login_edtx)).getText().toString());
        assertEquals("", ((EditText) third.findViewById(R.id.password_edtx)).getText().toString());
    }

    @Test
    public void anotherUsersLoginClearsTheLocalTablesButTheSameUsersDoesNot() {
        main = AppTestSupport.loginToMain(AppTestSupport.startLogin().get(), "officer1", "pass1");
        // The tables fill after login, so they are awaited before main is closed. Otherwise the
        // same-user check below could see empty tables for another reason.
        AppTestSupport.waitUntil("zones, spaces and dictionaries stored", () -> tablesFilled(app));
        AppTestSupport.close(main);
        main = null;

        LoginActivity same = AppTestSupport.startLogin().get();
        AppTestSupport.typeLogin(same, "officer1", "pass1");
        // Only the start of the next activity is awaited; the tables are checked straight away.
        AppTestSupport.waitForStarted(same);
        assertTrue(tablesFilled(app));

        LoginActivity other = AppTestSupport.startLogin().get();
        AppTestSupport.typeLogin(other, "officer3", "pass3");
        // officer3 is a different user, so all four tables must be empty once its next screen
        // starts.
        AppTestSupport.waitForStarted(other);
        assertTrue(new ParkingZonesTable(app).getAllItems().isEmpty());
        assertTrue(new ParkingSpacesTable(app).getItemsByParkingZoneId(101).isEmpty());
        assertTrue(new SubZonesTable(app).getItemsByParentId(101).isEmpty());
        assertTrue(new DictionaryTable(app).getAllItems(DictionaryTable.VIOLATION_TABLE_NAME).isEmpty());
    }

    /**
     * True only when all four hold rows: zones, the spaces and sub-zones of zone 101, and the
     * violation dictionary.
     */
    private static boolean tablesFilled(Application app) {
        return !new ParkingZonesTable(app).getAllItems().isEmpty()
                && !new ParkingSpacesTable(app).getItemsByParkingZoneId(101).isEmpty()
                && !new SubZonesTable(app).getItemsByParentId(101).isEmpty()
                && !new DictionaryTable(app).getAllItems(DictionaryTable.VIOLATION_TABLE_NAME).isEmpty();
    }
}
