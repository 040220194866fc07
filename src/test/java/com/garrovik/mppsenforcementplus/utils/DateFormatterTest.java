/*
 * Checks DateFormatter in two ways: the duration labels of an instance built on the Robolectric
 * application, and the static parse and format helpers, which give null for bad input rather than
 * throwing. The last test passes UTC text through PlateInfo and StallInfo convertFields to check
 * that their parsed fields keep a 12 o'clock hour.
 */
package com.garrovik.mppsenforcementplus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garrovik.mppsenforcementplus.data.xml.PlateInfo;
import com.garrovik.mppsenforcementplus.data.xml.StallInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DateFormatterTest {

    @Test
    public void durationReadsAsFreeMinutesHoursOrDays() {
        DateFormatter formatter = new DateFormatter(RuntimeEnvironment.getApplication());

        // Input is in seconds: 3600 gives "1h" and 5400 (1 h 30 min) gives "1h 30m", while zero
        // reads as "Free".
        assertEquals("Free", formatter.getFormattedTimeDurection(0));
        assertEquals("10 min", formatter.getFormattedTimeDurection(600));
        assertEquals("1h", formatter.getFormattedTimeDurection(3600));
        assertEquals("1h 30m", formatter.getFormattedTimeDurection(5400));
        // 90060 s is 1 day, 1 hour and 1 minute, so once a day count is shown the minutes are
        // dropped.
        assertEquals("1d 1h", formatter.getFormattedTimeDurection(90060));
        assertEquals("2d", formatter.getFormattedTimeDurection(172800));
    }

    @Test
    public void negativeDurationIsMarkedAsOverdue() {
        DateFormatter formatter = new DateFormatter(RuntimeEnvironment.getApplication());

        // An overdue time prints the positive label with a separate "- " in front.
        assertEquals("- 2 min", formatter.getFormattedTimeDurection(-120));
        assertEquals("- 1h 30m", formatter.getFormattedTimeDurection(-5400));
    }

    @Test
    public void timesParseInTheGivenZoneAndFormatBack() {
        assertEquals(1709652000000L, DateFormatter.getTime("2024-03-05T15:20:00Z",
                DateFormatter.DATE_FORMAT_GUI_10, DateFormatter.INTELLAPAY_TIME_ZONE).getTime());
        // Text that does not fit the pattern gives null, and so do null text and, below, a null
        // pattern.
        assertNull(DateFormatter.getTime("05.03.2024", DateFormatter.DATE_FORMAT_GUI_3));
        assertNull(DateFormatter.getTime(null, DateFormatter.DATE_FORMAT_GUI_3));

        // No zone is passed here, so parsing and formatting must agree on one zone for 10:20PM to
        // come back as 22:20:00 below.
        Date local = DateFormatter.getTime("03/05/2024 10:20PM", DateFormatter.DATE_FORMAT_GUI_1);
        assertEquals("03/05/2024 10:20 PM", DateFormatter.getTime(local.getTime(), DateFormatter.DATE_FORMAT_GUI_5));
        assertEquals("2024-03-05 22:20:00", DateFormatter.getTime(local.getTime(), DateFormatter.DATE_FORMAT_GUI_2));
        assertNull(DateFormatter.getTime(0L, null));
    }

    @Test
    public void t2TimesAtNoonReadAsNoon() {
        PlateInfo plate = new PlateInfo();
        plate.expiryDate = "2024-03-05T12:30:00Z";
        plate.convertFields();
        StallInfo stall = new StallInfo();
        stall.purchaseDate = "2024-03-05T12:30:00Z";
        stall.convertFields();

        // This value is 10,200,000 ms (2 h 50 min) before the 15:20 value above, so 12:30 is read
        // as past noon, not as half past midnight.
        assertEquals(1709641800000L, plate.expiryDateLong);
        assertEquals(1709641800000L, stall.purchaseDateLong);
    }
}
