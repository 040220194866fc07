/*
 * Robolectric test that taps the Send log button in the Settings popup and checks the intent that
 * results. The started activity must be a multi-attachment send intent with exactly one
 * attachment, a content URI served by the app's troubleshooting log file provider. The test then
 * reads that URI back through the application's content resolver as a zip. The first entry must be
 * a text file that holds a line logged just before the tap, so the log has to be captured after
 * that line is written.
 */
package com.garrovik.mppsenforcementplus.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.garrovik.mppsenforcementplus.AppTestSupport;
import com.garrovik.mppsenforcementplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipInputStream;

/** Send log to support from the Settings popup. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = AppTestSupport.TABLET)
public class SendLogTest {

    @Test
    public void sendLogMailsAZipOfTheLogThroughTheFileProvider() throws Exception {
        LoginActivity login = AppTestSupport.startLogin().get();
        // System.nanoTime makes the marker unique, so finding it proves the zip holds lines logged
        // during this run and not an older log.
        String marker = "before send log " + System.nanoTime();
        Log.i("SendLogTest", marker);
        AppTestSupport.openSettings(login).findViewById(R.id.send_log_btn).performClick();

        // The click is expected to start the mail chooser at once; getNextStartedActivity returns
        // the first activity started since the last call, or null if none was started.
        Intent mail = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        List<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(1, attachments.size());
        Uri zip = attachments.get(0);
        assertEquals(ContentResolver.SCHEME_CONTENT, zip.getScheme());
        assertEquals("com.garrovik.mppsenforcementplus.troubleshootLogFileProvider", zip.getAuthority());

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Left open: closing the provider's stream needs java.io opened to Robolectric (--add-opens).
        ZipInputStream entries = new ZipInputStream(resolver.openInputStream(zip));
        // Only the first entry is checked, and its bytes are read to the end of that entry, so the
        // log is expected to be a single .txt entry.
        assertTrue(entries.getNextEntry().getName().endsWith(".txt"));
        String log = new String(entries.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(log.contains("I/SendLogTest: " + marker));
        assertTrue(log.contains("LoginActivity"));
    }
}
