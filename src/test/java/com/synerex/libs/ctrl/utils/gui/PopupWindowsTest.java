/*
 * Checks how PopupWindows turns requested sizes, in dp or in percent, into pixel width and height
 * fields on an hdpi configuration.
 */
package com.synerex.libs.ctrl.utils.gui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h600dp-hdpi")
public class PopupWindowsTest {

    // hdpi: density 1.5 on a 600 x 900 px display.
    private final PopupWindows popup = new PopupWindows(RuntimeEnvironment.getApplication());

    @Test
    public void sizesInDpBecomeRoundedPixels() {
        // 33 dp × 1.5 = 49.5, which rounds to 50; 10 dp × 1.5 = 15.
        popup.setWidth(33);
        popup.setHeight(10);

        assertEquals(50, popup.width);
        assertEquals(15, popup.height);
    }

    @Test
    public void sizesInPercentAreShareOfTheDisplayWithHalfForOutOfRange() {
        // 25% of the 600 px width is 150; 101% is out of range, so the height falls back to half
        // of 900 px, which is 450.
        popup.setWidthPercent(25);
        popup.setHeightPercent(101);

        assertEquals(150, popup.width);
        assertEquals(450, popup.height);
    }
}
