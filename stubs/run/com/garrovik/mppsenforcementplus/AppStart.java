// The app's start command under Robolectric: starts the manifest's launcher activity with the
// backend stand-in running, points the app at it through the Settings popup, logs in as officer1,
// opens the first zone's slide, and leaves target/app-start.png (the screen) and
// target/app-start.txt (the texts on it). Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package com.garrovik.mppsenforcementplus;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrovik.mppsenforcementplus.data.ParkingSpacesTable;
import com.garrovik.mppsenforcementplus.gui.LoginActivity;
import com.garrovik.mppsenforcementplus.gui.MainActivity;
import com.garrovik.stubs.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppTestSupport.TABLET)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer backend = AppTestSupport.startBackend();
        ActivityController<MainActivity> main = null;
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            LoginActivity login = (LoginActivity) Robolectric.buildActivity(launcher, launch).setup().get();

            AppTestSupport.saveSettings(login, "localhost", String.valueOf(backend.getPort()));
            main = AppTestSupport.loginToMain(login, "officer1", "pass1");
            MainActivity activity = main.get();

            ViewGroup bookmarks = activity.findViewById(R.id.bookmarks_list);
            AppTestSupport.waitUntil("the zones and their spaces", () -> bookmarks.getChildCount() > 0
                    && !new ParkingSpacesTable(app).getItemsByParkingZoneId(101).isEmpty());
            bookmarks.getChildAt(0).performClick();
            ViewGroup panel = activity.findViewById(R.id.slide_panel_layout);
            AppTestSupport.waitUntil("the zone's statuses", () -> panel.findViewById(R.id.occuiped_txtv) != null
                    && !"0".equals(((TextView) panel.findViewById(R.id.occuiped_txtv)).getText().toString()));
            AppTestSupport.advance(1000);

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/app-start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            try (PrintWriter out = new PrintWriter("target/app-start.txt", "UTF-8")) {
                writeTexts(screen, out);
            }
        } finally {
            AppTestSupport.close(main);
            AppTestSupport.stopBackend(backend);
        }
    }

    private static void writeTexts(View view, PrintWriter out) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                out.println(text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                writeTexts(group.getChildAt(i), out);
        }
    }
}
