package com.garrovik.mppsenforcementplus.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.garrovik.mppsenforcementplus.AppTestSupport;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.stubs.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

/** J20 report an issue from a slide. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = AppTestSupport.TABLET)
public class IssueReportTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        AppTestSupport.close(main);
        AppTestSupport.stopBackend(backend);
    }

    @Test
    public void sendStartsTheMailChooserWithTheFormAndBothPhotos() throws Exception {
        main = AppTestSupport.loginToMain(backend, "officer1", "pass1");
        AppTestSupport.openZone(main.get(), "101").findViewById(R.id.report_issue_btn).performClick();
        AppTestSupport.idle();
        View form = shadowOf(app).getLatestPopupWindow().getContentView();

        Spinner zones = form.findViewById(R.id.zone_spin);
        Spinner subZones = form.findViewById(R.id.sub_zone_spin);
        assertEquals(101, zones.getSelectedItemId());
        AppTestSupport.waitUntil("the sub-zones of zone 101", () -> subZones.getCount() == 3);
        for (int i = 0; i < zones.getCount(); i++)
            if (zones.getItemIdAtPosition(i) == 103)
                zones.setSelection(i);
        AppTestSupport.waitUntil("the sub-zones of zone 103", () -> subZones.getCount() == 1);

        form.findViewById(R.id.issued_date_txtv).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(2024, Calendar.MARCH, 5);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        form.findViewById(R.id.issued_time_txtv).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(13, 5);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        takePhoto(form.findViewById(R.id.add_photo1_btn), 64);
        takePhoto(form.findViewById(R.id.add_photo2_btn), 32);
        ((EditText) form.findViewById(R.id.comments_txtv)).setText("Meter of space 5 is broken");
        form.findViewById(R.id.send_btn).performClick();
        AppTestSupport.idle();

        Intent chooser = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Meter of space 5 is broken"));
        assertTrue(text, text.contains("Date Time issued: 03/05/2024 01:05PM"));
        assertTrue(text, text.contains("Zone/Subzone: Park Avenue/Lot A"));
        List<Uri> photos = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(2, photos.size());
        assertEquals(64, photoWidth(photos.get(0)));
        assertEquals(32, photoWidth(photos.get(1)));
    }

    /** Taps an add-photo button and hands back what a camera app returns: a thumbnail in "data". */
    private void takePhoto(View button, int width) {
        button.performClick();
        ShadowActivity.IntentForResult capture = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(width, 48, Bitmap.Config.ARGB_8888);
        shadowOf(main.get()).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
    }

    private int photoWidth(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in).getWidth();
        }
    }
}
