package com.garrovik.mppsenforcementplus.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrovik.mppsenforcementplus.AppTestSupport;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.LprScanned;
import com.garrovik.mppsenforcementplus.data.LprScannedTable;
import com.garrovik.mppsenforcementplus.data.ParkingSpace;
import com.garrovik.mppsenforcementplus.utils.Preferences;
import com.garrovik.mppsenforcementplus.utils.sockets.SocketClient;
import com.garrovik.mppsenforcementplus.webservice.ViolatedLPRListener;
import com.garrovik.stubs.lpr.LprCameraServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** LPR settings and Check connection, live plate reads and the radar, Clear and Acknowledge for scanned plates. */
@Config(shadows = LprTest.ShadowAlertRingtone.class)
public class LprTest extends AppTestSupport {

    /** Counts the alert sounds the app plays. */
    @Implements(Ringtone.class)
    public static class ShadowAlertRingtone {
        /**
         * The count is static, so every Ringtone instance adds to it; setUp sets it back to zero
         * so counts do not carry over between tests.
         */
        static final AtomicInteger plays = new AtomicInteger();

        /**
         * Replaces Ringtone.play for all Ringtone objects under this shadow, so no sound plays and
         * each call only adds one to the count.
         */
        @Implementation
        protected void play() {
            plays.incrementAndGet();
        }
    }

    /**
     * restartCamera replaces this object, so it always refers to the server that is running now.
     */
    private LprCameraServer camera;
    /**
     * Recorded from the first start, so restarts use the same port that the app saved in its
     * settings.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        ShadowAlertRingtone.plays.set(0);
        AppTestSupport.addNotificationSound();
        camera = new LprCameraServer();
        // Port 0 asks the system for any free port, and getPort then reads back the one it chose.
        camera.start(0);
        port = camera.getPort();
        // Logs in only after the camera is up, so the main screen exists before any test touches
        // LPR.
        main = AppTestSupport.loginToMain(backend, "officer1", "pass1");
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    @Test
    public void settingsFromTheMenuCheckTheCameraAndReachTheSlide() throws Exception {
        View settings = lprSettings();
        // The camera stops after its port has been typed in, so the first Check fails at that
        // address and the second Check succeeds against the restarted server on the same port.
        camera.stop();
        assertEquals("Connect cannot be established", check(settings));
        restartCamera();
        assertEquals("Connected to server successfully", check(settings));
        settings.findViewById(R.id.save_btn).performClick();
        AppTestSupport.idle();

        // A fresh Preferences reads what Save persisted: the listener flag, the host and the port.
        Preferences preferences = new Preferences(app);
        assertTrue(preferences.getBoolean(Preferences.LPR_LISTENER_STATUS, false));
        assertEquals("127.0.0.1", preferences.getLprHost());
        assertEquals(port, preferences.getLprPort());
        // A green radar on the zone slide shows that saving also started the listener.
        waitForRadar(AppTestSupport.openZone(main.get(), "102"), R.drawable.radar_green);
    }

    @Test
    public void radarShowsOffDownAndUpAndTheListenerReconnectsAfterACheck() throws Exception {
        // Before LPR is switched on in settings, the radar shows gray.
        waitForRadar(AppTestSupport.openZone(main.get(), "102"), R.drawable.radar_gray);
        View settings = lprSettings();
        assertEquals("Connected to server successfully", check(settings));
        settings.findViewById(R.id.save_btn).performClick();
        View slide = AppTestSupport.openZone(main.get(), "102");
        waitForRadar(slide, R.drawable.radar_green);

        // Stopping the camera turns the radar red. After the restart it turns green again with no
        // new Check, so the listener reconnects by itself.
        camera.stop();
        waitForRadar(slide, R.drawable.radar_red);
        restartCamera();
        waitForRadar(slide, R.drawable.radar_green);
    }

    @Test
    public void platesReadBecomeStoredViolationsWithAnAlertAndComeBackOnReopen() {
        View slide = openZoneListening();
        // The mode toggle is clicked before the violations grid is read.
        slide.findViewById(R.id.toggle_mode_tgl).performClick();
        // The send is retried until it reports a positive count, because the listener may not have
        // connected yet.
        AppTestSupport.waitUntil("the read sent", () -> camera.send("C1", "AB12", "IL") > 0);
        // The violation carries the state and then the plate ("IL" + "AB12" = "ILAB12"), while the
        // live bar shows the device and then the plate ("C1AB12").
        AppTestSupport.waitUntil("the read among the violations", () -> violations(slide).contains("ILAB12"));
        assertEquals(Arrays.asList("C1AB12"), liveReads(slide));
        assertEquals(1, ShadowAlertRingtone.plays.get());
        // The stored row keeps the device, state and plate apart, as devName, ls and ln.
        LprScanned stored = new LprScannedTable(app).get(102).get(0);
        assertEquals("C1 IL AB12", stored.devName + " " + stored.ls + " " + stored.ln);

        // The same read sent twice adds a second entry to the live bar, but leaves one violation
        // tile and one stored row.
        camera.send("C1", "AB12", "IL");
        AppTestSupport.waitUntil("the second read in the bar", () -> liveReads(slide).size() == 2);
        assertEquals(1, Collections.frequency(violations(slide), "ILAB12"));
        assertEquals(1, new LprScannedTable(app).get(102).size());

        // Leaving zone 102 and coming back rebuilds the slide. The violation is still there once,
        // and the bar holds one entry where it held two before.
        switchTo("101");
        View again = switchTo("102");
        again.findViewById(R.id.toggle_mode_tgl).performClick();
        assertEquals(1, Collections.frequency(violations(again), "ILAB12"));
        assertEquals(Arrays.asList("C1AB12"), liveReads(again));
    }

    @Test
    public void scannedPlatesAreAcknowledgedAndClearedLocally() {
        openZoneListening();
        AppTestSupport.waitUntil("the read sent", () -> camera.send("C1", "AB12", "IL") > 0);
        camera.send("C1", "CD34", "IL");
        LprScannedTable table = new LprScannedTable(app);

        // Each tap finds the tile by its state+plate label and opens that space's actions;
        // answerYes confirms the dialog that follows.
        AppTestSupport.tapSpace(main.get(), "ILAB12").findViewById(R.id.acknowledge_btn).performClick();
        answerYes();
        // Acknowledge marks both the stored row and the in-memory space in the controller.
        assertTrue(stored(table, "AB12").isAcknowledged);
        assertTrue(main.get().getParkingSpaceController().getByNumber("ILAB12").isAcknowledged);

        AppTestSupport.tapSpace(main.get(), "ILCD34").findViewById(R.id.clear_btn).performClick();
        answerYes();
        // Clear deletes the stored row, so stored finds nothing, and the tile then leaves the main
        // grid.
        assertNull(stored(table, "CD34"));
        GridView grid = main.get().findViewById(R.id.parking_place_grdv);
        AppTestSupport.waitUntil("the cleared tile gone", () -> AppTestSupport.findWithText(grid, R.id.number_space, "ILCD34") == null);
    }

    /**
     * Native graphics mode gives real text measurement and layout widths, which the size checks
     * below depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tilesShowTheWholeLabelAndNumbersKeepTheirSize() {
        openZoneListening();
        AppTestSupport.waitUntil("the read sent", () -> camera.send("C7", "ZZ9001", "OH") > 0);
        // An LPR tile's label joins device, state and plate: "C7" + "OH" + "ZZ9001".
        TextView label = laidOutLabel("C7OHZZ9001");
        // The measured text must fit in the view's width minus its left and right padding.
        assertTrue("the whole label fits", label.getPaint().measureText("C7OHZZ9001")
                <= label.getWidth() - label.getTotalPaddingLeft() - label.getTotalPaddingRight());

        switchTo("101");
        // A plain space number in zone 101 must stay at 18sp, converted to pixels with the display
        // metrics: 18 × 2.0 = 36px on a density-2.0 screen.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, app.getResources().getDisplayMetrics()),
                laidOutLabel("5").getTextSize(), 0.01f);
    }

    @Test
    public void typingThreeDigitsMovesOnToTheNextIpField() {
        // Stored before the popup opens, so the first field starts out filled.
        new Preferences(app).putString(Preferences.LPR_IP1, "192");
        View settings = openLprSettings();
        EditText ip1 = settings.findViewById(R.id.ip1_edtx);
        ip1.requestFocus();
        // Two digits keep the focus in the first field; a third digit, as in "127", moves it to
        // the second.
        ip1.setText("12");
        assertTrue(ip1.hasFocus());
        ip1.setText("127");
        assertTrue(settings.findViewById(R.id.ip2_edtx).hasFocus());
    }

    /** Waits for the tile with the label in the shown zone's grid and for its layout. */
    private TextView laidOutLabel(String text) {
        GridView grid = main.get().findViewById(R.id.parking_place_grdv);
        AppTestSupport.waitUntil("the tile " + text, () -> {
            View tile = AppTestSupport.findWithText(grid, R.id.number_space, text);
            // A width above zero and no pending layout request mean the tile has been laid out, so
            // its width can be measured.
            return tile != null && tile.findViewById(R.id.number_space).getWidth() > 0 && !tile.isLayoutRequested();
        });
        // The tile is looked up again because the wait condition does not hand back what it found.
        return AppTestSupport.findWithText(grid, R.id.number_space, text).findViewById(R.id.number_space);
    }

    /** Opens LPR settings from the menu, switches LPR on and types 127.0.0.1 and the camera's port. */
    private View lprSettings() {
        View settings = openLprSettings();
        String[] ip = {"127", "0", "0", "1"};
        int[] fields = {R.id.ip1_edtx, R.id.ip2_edtx, R.id.ip3_edtx, R.id.ip4_edtx};
        // The two arrays line up by index: field i gets octet i.
        for (int i = 0; i < fields.length; i++)
            ((EditText) settings.findViewById(fields[i])).setText(ip[i]);
        ((EditText) settings.findViewById(R.id.port_edtx)).setText(Integer.toString(port));
        return settings;
    }

    /** Opens LPR settings from the menu and switches LPR on. */
    private View openLprSettings() {
        main.get().findViewById(R.id.menu_btn).performClick();
        AppTestSupport.idle();
        // Clicking the menu button opens a popup, and the LPR settings button is found in the
        // latest popup window.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lpr_settings_btn).performClick();
        View settings = AppTestSupport.waitForPopup("the LPR settings", R.id.lpr_enable_tgl);
        // Opening the settings closes any open zone slide, so the wait lasts until no slide_layout
        // is left.
        AppTestSupport.waitUntil("the slide closed", () -> main.get().findViewById(R.id.slide_layout) == null);
        // A single click switches LPR on from the state the popup opens in.
        settings.findViewById(R.id.lpr_enable_tgl).performClick();
        return settings;
    }

    /** Taps Check connection and returns the answer's message, closing it. */
    private String check(View settings) {
        settings.findViewById(R.id.check_connection_btn).performClick();
        // The test waits for a shown dialog that is not a ProgressDialog. A ProgressDialog is also
        // an AlertDialog and can be the latest one while the check is still running.
        AppTestSupport.waitUntil("the answer of the check", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        });
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button closes the answer, and the shadow still holds its message
        // afterwards.
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return shadowOf(answer).getMessage().toString();
    }

    @Test
    public void listenerStoppedWhileWaitingToReconnectStaysStopped() throws Exception {
        ViolatedLPRListener listener = main.get().getViolatedLPRListener();
        // The camera is down when the listener starts, so the listener's first connect fails and
        // it goes into waiting to reconnect.
        camera.stop();
        listener.start("127.0.0.1", port);
        Thread.sleep(300);
        restartCamera();
        Thread.sleep(200);
        // The stop comes after the camera is back but while the listener may still be waiting. The
        // long sleep gives any pending reconnect time to run.
        listener.stop();
        Thread.sleep(5000);

        // A send count of zero and isConnected false show that the stopped listener never
        // connected.
        assertEquals(0, camera.send("C1", "AB12", "IL"));
        assertFalse(listener.isConnected());
    }

    @Test
    public void aCameraThatHangsUpIsReportedOnceAndNoReadComesTwice() throws Exception {
        // Synchronized because the client's callbacks may add events from a thread other than the
        // test's.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        SocketClient client = new SocketClient();
        client.setCallback(new SocketClient.Callback() {
            public void onConnected() { events.add("connected"); }
            public void onReceive(String msg) { events.add("read"); }
            public void onError(SocketClient.ESocketError eError) { events.add(eError.name()); }
        });
        client.connect("127.0.0.1", port);
        AppTestSupport.waitUntil("the read sent", () -> camera.send("C1", "AB12", "IL") > 0);
        AppTestSupport.waitUntil("the read", () -> events.contains("read"));
        camera.stop();
        AppTestSupport.waitUntil("the hang-up reported", () -> events.contains("CLOSE"));
        // The pause after CLOSE lets any late duplicate callback arrive before the exact
        // comparison below.
        Thread.sleep(300);
        client.close();

        // The exact list checks both order and count: one connect, one read and a single CLOSE for
        // the hang-up.
        assertEquals(Arrays.asList("connected", "read", "CLOSE"), events);
    }

    /**
     * Runs the whole setup path: settings, save, zone 102, then a green radar, and returns the
     * slide that is listening.
     */
    private View openZoneListening() {
        View settings = lprSettings();
        settings.findViewById(R.id.save_btn).performClick();
        View slide = AppTestSupport.openZone(main.get(), "102");
        waitForRadar(slide, R.drawable.radar_green);
        return slide;
    }

    /**
     * The new server binds the recorded port, because the saved settings and the listener point
     * there.
     */
    private void restartCamera() throws Exception {
        camera = new LprCameraServer();
        camera.start(port);
    }

    /** Opens another zone's slide from an open one and waits for it. */
    private View switchTo(String number) {
        AppTestSupport.openZone(main.get(), number);
        // The wait lasts until the slide's bookmark text equals the requested number, because the
        // previous zone's slide can still be found at first.
        AppTestSupport.waitUntil("the slide of " + number, () -> {
            View slide = main.get().findViewById(R.id.slide_layout);
            return slide != null && number.equals(((TextView) slide.findViewById(R.id.bookmark_item_txtv)).getText().toString());
        });
        return main.get().findViewById(R.id.slide_layout);
    }

    private void waitForRadar(View slide, int drawableId) {
        ImageView radar = slide.findViewById(R.id.status_lpr_imgv);
        // The radar is compared by the resource id its drawable was created from. The resource's
        // entry name serves as the wait description.
        AppTestSupport.waitUntil(app.getResources().getResourceEntryName(drawableId),
                () -> shadowOf(radar.getDrawable()).getCreatedFromResId() == drawableId);
    }

    private static List<String> violations(View slide) {
        Adapter adapter = ((GridView) slide.findViewById(R.id.violations_spaces_grdv)).getAdapter();
        List<String> numbers = new ArrayList<>();
        // While the grid has no adapter, the result is an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            numbers.add(((ParkingSpace) adapter.getItem(i)).getNumberVar());
        return numbers;
    }

    private static List<String> liveReads(View slide) {
        ViewGroup bar = slide.findViewById(R.id.live_read_bar_lyt);
        List<String> reads = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++)
            reads.add(((TextView) bar.getChildAt(i)).getText().toString());
        return reads;
    }

    /**
     * Searches zone 102's stored rows for the one whose plate (ln) matches, and returns null when
     * there are no rows or no match.
     */
    private static LprScanned stored(LprScannedTable table, String plate) {
        List<LprScanned> rows = table.get(102);
        for (int i = 0; rows != null && i < rows.size(); i++)
            if (plate.equals(rows.get(i).ln))
                return rows.get(i);
        return null;
    }
}
