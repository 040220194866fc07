/*
 * Drives the issue report popup from an open zone the way an officer would. It checks that the
 * zone spinner starts on the open zone and that picking another zone reloads the sub-zone spinner.
 * It then fills date, time, two photos and a comment, and expects Send to hand the mail app a
 * chooser carrying the text and both photos. A second test shows the popup, dismisses it and shows
 * it again, expecting the same window position both times.
 */
package com.garrovik.mppsenforcementplus.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.garrovik.mppsenforcementplus.AppTestSupport;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.ParkingZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

/** Report an issue from a slide. */
public class IssueReportTest extends AppTestSupport {

    @Test
    public void sendStartsTheMailChooserWithTheFormAndBothPhotos() throws Exception {
        main = AppTestSupport.loginToMain(backend, "officer1", "pass1");
        AppTestSupport.openZone(main.get(), "101").findViewById(R.id.report_issue_btn).performClick();
        AppTestSupport.idle();
        // The form lives in a popup window, so its views are reached through the latest popup's
        // content view rather than the activity.
        View form = shadowOf(app).getLatestPopupWindow().getContentView();

        Spinner zones = form.findViewById(R.id.zone_spin);
        Spinner subZones = form.findViewById(R.id.sub_zone_spin);
        // Spinner item ids are zone ids, so 101 here means the zone just opened was preselected.
        assertEquals(101, zones.getSelectedItemId());
        // Sub-zones load after the form shows, so their count is awaited; zone 101 has three.
        AppTestSupport.waitUntil("the sub-zones of zone 101", () -> subZones.getCount() == 3);
        // Picks zone 103 by item id, not position. If no item has that id, the selection stays on
        // 101 and the wait below is never met.
        for (int i = 0; i < zones.getCount(); i++)
            if (zones.getItemIdAtPosition(i) == 103)
                zones.setSelection(i);
        AppTestSupport.waitUntil("the sub-zones of zone 103", () -> subZones.getCount() == 1);

        form.findViewById(R.id.issued_date_txtv).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, so MARCH with day 5 is expected in the mail as
        // 03/05/2024.
        datePicker.updateDate(2024, Calendar.MARCH, 5);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        form.findViewById(R.id.issued_time_txtv).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 13:05 on the 24-hour picker is expected back as 01:05PM in the mail text.
        timePicker.updateTime(13, 5);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppTestSupport.addCameraApp();
        // The last argument is the photo's width in pixels. The two widths differ so that the
        // order of the attachments can be checked below.
        AppTestSupport.takePhoto(main.get(), form.findViewById(R.id.add_photo1_btn), 64);
        AppTestSupport.takePhoto(main.get(), form.findViewById(R.id.add_photo2_btn), 32);
        ((EditText) form.findViewById(R.id.comments_txtv)).setText("Meter of space 5 is broken");
        form.findViewById(R.id.send_btn).performClick();
        AppTestSupport.idle();

        // Send starts a chooser whose EXTRA_INTENT holds the actual multi-attachment mail.
        Intent chooser = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Meter of space 5 is broken"));
        assertTrue(text, text.contains("Date Time issued: 03/05/2024 01:05PM"));
        // Zone and sub-zone appear by name, taken from zone 103 and its single sub-zone picked
        // above.
        assertTrue(text, text.contains("Zone/Subzone: Park Avenue/Lot A"));
        List<Uri> photos = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(2, photos.size());
        assertEquals(64, photoWidth(photos.get(0)));
        assertEquals(32, photoWidth(photos.get(1)));
    }

    /**
     * Reads an attached photo back through the content resolver and decodes it, so its width shows
     * which photo a URI points to.
     */
    private int photoWidth(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in).getWidth();
        }
    }

    @Test
    public void popupShownAgainIsCentredAgain() {
        main = AppTestSupport.loginToMain(backend, "officer1", "pass1");
        View anchor = AppTestSupport.openZone(main.get(), "101").findViewById(R.id.report_issue_btn);
        ParkingZone zone = main.get().getParkingSpaceController().getCurrentParkingZone();
        // A popup of its own, not the one the button opens, so the same instance can be shown
        // twice.
        IssueReportPopup popup = new IssueReportPopup(main.get());
        popup.show(anchor, zone);
        String first = position();
        popup.dismiss();
        popup.show(anchor, zone);

        assertEquals(first, position());
    }

    /**
     * Idles first so the popup is laid out, then reads the x and y its root window was placed at.
     */
    private String position() {
        AppTestSupport.idle();
        WindowManager.LayoutParams window = (WindowManager.LayoutParams)
                shadowOf(app).getLatestPopupWindow().getContentView().getRootView().getLayoutParams();
        return window.x + "," + window.y;
    }
}
