/*
 * Robolectric test of the troubleshooting log pusher and the screenshots that go into the log. It
 * rewrites the default backend data so the first user has screenshots turned on, and restarts the
 * stub backend on that data. After logging in it checks the updater's 60 s period and the delay
 * before its first push. It opens a zone and decodes the JPEG screenshot that MainActivity logged.
 * It then pauses the activity and runs two pushes by hand. It checks that each push holds the
 * lines logged since the push before it.
 */
package com.garrovik.mppsenforcementplus.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.garrovik.mppsenforcementplus.AppTestSupport;
import com.garrovik.mppsenforcementplus.webservice.RequestSender;
import com.garrovik.mppsenforcementplus.webservice.TroubleshootingLogsUpdater;
import com.garrovik.stubs.backend.BackendData;
import com.garrovik.stubs.backend.BackendServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Troubleshooting logs pushed every 60 s, screenshots logged. */
public class TroubleshootingLogsTest extends AppTestSupport {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void newLinesArePushedEveryMinuteWithTheSlidesScreenshot() throws Exception {
        // SlideView takes screenshots only while logs are pushed, so officer1 gets both here.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(BackendServer.DEFAULT_DATA_FILE)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // The flag is set on the first user of the data file, assumed here to be officer1.
        data.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("send_troubleshooting_screen_shots", true);
        File dataFile = folder.newFile("backend-data.json");
        Files.write(dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // In place of the default backend, one serving that data.
        backend.stop();
        // The replacement is assigned to the inherited backend field, so the login and the later
        // checks use it.
        backend = new BackendServer(dataFile.getPath());
        backend.start(0);
        main = AppTestSupport.loginToMain(backend, "officer1", "pass1");

        // The updater is a private field of MainActivity, so it is read by reflection.
        TroubleshootingLogsUpdater updater = ReflectionHelpers.getField(main.get(), "troubleshootingLogsUpdater");
        assertEquals(60, updater.periodSchedule);
        long delay = updater.scheduleFuture.getDelay(TimeUnit.SECONDS);
        // The upper bound is the full 60 s period; the lower bound leaves time for the login to
        // have used up part of the delay.
        assertTrue("first push in " + delay + " s", delay > 50 && delay <= 60);

        AppTestSupport.openZone(main.get(), "101");
        String screenShot = null;
        // If several screenshots were logged, the last one wins.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity"))
            if (item.msg.startsWith("ScreenShot: "))
                screenShot = item.msg.substring("ScreenShot: ".length());
        assertNotNull("screenshot logged", screenShot);
        // The MIME decoder accepts the line breaks that may wrap long Base64 text.
        byte[] jpeg = Base64.getMimeDecoder().decode(screenShot);
        // A JPEG stream ends with the marker bytes FF D9, so a complete image ends in 0xD9.
        assertEquals("JPEG ends", (byte) 0xD9, jpeg[jpeg.length - 1]);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(main.get().getWindow().getDecorView().getWidth(), image.getWidth());

        // The pushes are run here, one after another, instead of every 60 s.
        main.pause();
        String first = "before the first push " + System.nanoTime();
        Log.d("TroubleshootingLogsTest", first);
        push(updater, 1);
        String second = "before the second push " + System.nanoTime();
        Log.d("TroubleshootingLogsTest", second);
        push(updater, 2);

        List<BackendData.PushedLog> pushed = backend.getPushedLogs();
        assertEquals("officer1", pushed.get(0).login);
        assertTrue(pushed.get(0).text.contains(first));
        assertTrue(pushed.get(0).text.contains("D/MainActivity: ScreenShot: "));
        assertTrue(pushed.get(1).text.contains(second));
        // The second push must not repeat lines that the first push already sent.
        assertFalse(pushed.get(1).text.contains(first));
    }

    /**
     * Runs one push on this thread, then waits until the backend has count logs and the sender has
     * finished its request, so pushes do not overlap.
     */
    private void push(TroubleshootingLogsUpdater updater, int count) {
        updater.run();
        RequestSender sender = ReflectionHelpers.getField(updater, "requestSender");
        AppTestSupport.waitUntil("push " + count, () -> backend.getPushedLogs().size() == count && !sender.isBusy());
    }
}
