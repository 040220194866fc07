/*
 * Checks BitmapTools with a 3×2 bitmap under native graphics. One test does a base64 round trip;
 * the other downloads over HTTP from a LocalHttpServer that answers with the same bitmap as PNG
 * and records the Authorization header.
 */
package com.synerex.libs.sys.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapToolsTest {

    private final Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
    private LocalHttpServer server;

    @Before
    public void setUp() throws Exception {
        // One red pixel makes the image non-uniform, so a wrong decode shows up in sameAs.
        bitmap.setPixel(1, 1, Color.RED);
        server = new LocalHttpServer();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // PNG at quality 100 is lossless, so the downloaded image can be compared pixel for pixel.
        server.answer = png.toByteArray();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bitmapComesBackFromBase64() {
        String base64 = BitmapTools.encodeTobase64(bitmap, Bitmap.CompressFormat.PNG, 100);

        assertTrue(bitmap.sameAs(BitmapTools.decodeBase64(base64, null)));
    }

    @Test
    public void bitmapIsDownloadedWithTheBasicAuthHeader() throws Exception {
        assertTrue(bitmap.sameAs(BitmapTools.bitmapFromUrl(server.url("/photo.png"), "user", "pw", null)));
        assertEquals("Basic dXNlcjpwdw==", server.authorization);
    }
}
