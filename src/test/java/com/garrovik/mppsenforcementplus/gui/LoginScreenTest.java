/*
 * Covers the login screen's side paths: the settings popup that shows the app version and saves
 * the server address and port, its refusal of an empty address, the About button and the toll-free
 * number. The first test then logs in, so the saved server must be the one the next login uses.
 */
package com.garrovik.mppsenforcementplus.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.garrovik.mppsenforcementplus.AppTestSupport;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.utils.Config;
import com.garrovik.mppsenforcementplus.webservice.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Server settings popup, About screen, toll-free number. */
public class LoginScreenTest extends AppTestSupport {

    @Test
    public void settingsPopupShowsTheVersionAndSavesTheServerTheNextLoginUses() {
        LoginActivity login = AppTestSupport.startLogin().get();
        // The stub backend's port, so saving localhost with it keeps the app pointed at the
        // running stub.
        String port = String.valueOf(backend.getPort());

        View settings = AppTestSupport.openSettings(login);
        assertEquals("App version: " + login.getString(R.string.app_version_radical),
                ((TextView) settings.findViewById(R.id.app_version_text)).getText().toString());
        ((TextView) settings.findViewById(R.id.server_address_txt)).setText("localhost");
        ((TextView) settings.findViewById(R.id.port_txt)).setText(port);
        settings.findViewById(R.id.save_btn).performClick();

        assertEquals("Settings saved successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("https://localhost:" + port + "/mp2pgapi/front-end/", Config.getServerUrl(login));
        // A session login of officer2 shows that the login went through with the saved server.
        main = AppTestSupport.loginToMain(login, "officer2", "pass2");
        assertEquals("officer2", Session.getInstance().login);
    }

    @Test
    public void settingsPopupWithAnEmptyAddressAsksForOneAndSavesNothing() {
        LoginActivity login = AppTestSupport.startLogin().get();
        // Recorded before the attempt so that any change to the URL would be detected.
        String before = Config.getServerUrl(login);

        AppTestSupport.saveSettings(login, "", "8443");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Please enter address", shadowOf(dialog).getMessage().toString());
        // The URL is unchanged, so the empty address was rejected before anything was stored.
        assertEquals(before, Config.getServerUrl(login));
    }

    @Test
    public void aboutButtonOpensTheAboutScreen() {
        LoginActivity login = AppTestSupport.startLogin().get();
        login.findViewById(R.id.about_btn).performClick();

        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is only recorded, not run, so the About screen is built from it by
        // hand.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        TextView content = about.findViewById(R.id.content_txtv);
        assertTrue(content.getText().toString().contains("Parking enforcement"));
        // The content text must scroll, which needs a ScrollingMovementMethod on it.
        assertTrue(content.getMovementMethod() instanceof ScrollingMovementMethod);
    }

    @Test
    public void tollFreeNumberOpensTheDialer() {
        LoginActivity login = AppTestSupport.startLogin().get();
        login.findViewById(R.id.toll_free_txtv).performClick();

        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        // The number comes from the toll_free_phone string and is passed as a tel: URI with
        // ACTION_DIAL, which opens the dialer without placing a call.
        assertEquals(Uri.parse("tel:" + app.getString(R.string.toll_free_phone)), intent.getData());
    }
}
