/*
 * Robolectric tests of the slide that opens over the main screen when a zone bookmark is tapped or
 * swiped down. Each test logs in as officer1 against the stub backend, and shared helpers open a
 * zone's slide and wait for its polled statuses. The tests then read the counters, the coloured
 * grid cells, the three plate lists of a zone without spaces, and the grid after number search,
 * the status filter and the sub-zone spinner. Every check waits on the UI with
 * AppTestSupport.waitUntil, because polls and filtering finish asynchronously on the looper. One
 * test drives MultipleSlidingDrawer directly, without the activity's bookmarks.
 */
package com.garrovik.mppsenforcementplus.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.garrovik.mppsenforcementplus.AppTestSupport;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.ParkingZone;
import com.garrovik.mppsenforcementplus.utils.MultipleSlidingDrawer;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A zone's slide with its polled statuses, search and filters over its spaces. */
public class SlideTest extends AppTestSupport {

    /**
     * Space numbers of zone 101 in the order the unfiltered grid shows them; assertCell uses an
     * index into this list as the grid child index.
     */
    private static final List<String> ALL = Arrays.asList("1", "2", "3", "4", "5", "6");

    private MainActivity activity;

    @Before
    public void setUp() {
        // main and backend are inherited from AppTestSupport; the resolved activity is kept so
        // that each helper can find views in it.
        main = AppTestSupport.loginToMain(backend, "officer1", "pass1");
        activity = main.get();
    }

    @Test
    public void tappedZoneShowsItsAddressCountsAndColouredGridAndClosesOnSwipeUp() {
        // Zone 101 has six spaces in the stub data: one occupied, one expiring, two in violation,
        // and the rest free.
        View slide = openZone("101", false);
        View bookmark = bookmark("101");

        assertEquals("100 Main St, Springfield, IL 62701", text(slide, R.id.address_txtv));
        assertEquals("1", text(slide, R.id.occuiped_txtv));
        assertEquals("1", text(slide, R.id.expiring_txtv));
        assertEquals("2", text(slide, R.id.violation_txtv));
        assertEquals("6", text(slide, R.id.total_txtv));
        // While a zone's slide is open its bookmark is hidden, and the filter button is enabled
        // only while a slide with a grid is showing.
        assertEquals(View.INVISIBLE, bookmark.getVisibility());
        assertTrue(activity.findViewById(R.id.filter_btn).isEnabled());

        // The time patterns allow for a minute passing between the poll and the check, for example
        // 1h 29m or 1h 30m for space 1.
        assertCell(slide, "1", R.drawable.kvadrat_green, "1h (29|30)m");
        assertCell(slide, "2", R.drawable.kvadrat_red, "- 1[45] min");
        assertCell(slide, "3", R.drawable.kvadrat_yellow, "[34] min");
        assertCell(slide, "4", R.drawable.kvadrat_white, activity.getString(R.string.free));
        assertCell(slide, "5", R.drawable.kvadrat_red, "- [45] min");

        // Dragging up from y=200 to y=100 on the slide's own bookmark strip closes the slide; the
        // panel is empty once it has finished closing.
        swipe(slide.findViewById(R.id.bookmark_item_layout), 200, 100);
        ViewGroup panel = activity.findViewById(R.id.slide_panel_layout);
        AppTestSupport.waitUntil("the slide closed", () -> panel.getChildCount() == 0);
        assertEquals(View.VISIBLE, bookmark.getVisibility());
        assertFalse(activity.findViewById(R.id.filter_btn).isEnabled());
    }

    @Test
    public void swipedZoneWithoutSpacesShowsThreeListsAndNoFilter() {
        // Zone 102 has no spaces, so it is opened by the downward swipe, and its counts come from
        // plates rather than from a grid.
        View slide = openZone("102", true);
        AppTestSupport.waitUntil("plates of the zone", () -> "1".equals(text(slide, R.id.violation_txtv)));
        assertEquals("1", text(slide, R.id.occuiped_txtv));
        // The total counter is hidden for a zone without spaces, since there is no fixed number of
        // spaces to show.
        assertEquals(View.GONE, slide.findViewById(R.id.total_txtv).getVisibility());

        View toggle = slide.findViewById(R.id.toggle_mode_tgl);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        // The toggle switches from the grid to three lists (valid, violation and expiring plates),
        // and the filter stays disabled in that mode.
        toggle.performClick();
        AppTestSupport.idle();

        assertEquals(View.GONE, slide.findViewById(R.id.parking_place_grdv).getVisibility());
        assertEquals(View.VISIBLE, slide.findViewById(R.id.parking_place_lyt).getVisibility());
        assertFalse(activity.findViewById(R.id.filter_btn).isEnabled());
        assertEquals(Collections.singletonList("ILLPR2200"), listTexts(slide.findViewById(R.id.valid_spaces_grdv)));
        assertEquals(Collections.singletonList("ILLPR4411"), listTexts(slide.findViewById(R.id.violations_spaces_grdv)));
        assertEquals(Collections.emptyList(), listTexts(slide.findViewById(R.id.expiring_spaces_grdv)));
    }

    @Test
    public void numberSearchStatusFilterAndSubZoneFilterNarrowTheGrid() {
        View slide = openZone("101", false);
        EditText search = activity.findViewById(R.id.search_number_edtx);
        // Typing a number narrows the grid to matching spaces; clearing the field must bring back
        // all six.
        search.setText("5");
        waitForGrid(slide, Collections.singletonList("5"));
        search.setText("");
        waitForGrid(slide, ALL);

        activity.findViewById(R.id.filter_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filter_lyt).getVisibility());
        View violation = activity.findViewById(R.id.violation_rbtn);
        // The violation radio button keeps the red cells 2 and 5; a second click on it turns the
        // filter off again.
        violation.performClick();
        waitForGrid(slide, Arrays.asList("2", "5"));
        violation.performClick();
        waitForGrid(slide, ALL);

        Spinner subZones = activity.findViewById(R.id.subzone_filter_spin);
        // Sub-zone names come from the stub data: North side holds spaces 1 to 4, and Loading bay
        // holds none, which shows the empty-sub-zone message.
        selectByText(subZones, "North side");
        waitForGrid(slide, Arrays.asList("1", "2", "3", "4"));
        assertEquals(View.GONE, slide.findViewById(R.id.subzone_is_empty_txtv).getVisibility());
        selectByText(subZones, "Loading bay");
        waitForGrid(slide, Collections.<String>emptyList());
        assertEquals(View.VISIBLE, slide.findViewById(R.id.subzone_is_empty_txtv).getVisibility());
        selectByText(subZones, activity.getString(R.string.main_all_subzones));
        waitForGrid(slide, ALL);
    }

    /** Opens a zone's slide by a tap or a downward swipe on its bookmark and waits for its statuses. */
    @Test
    public void bookmarksGivenAgainStayAndEmptiedOnesOpenNoSlideOfAnEarlierZone() {
        ParkingZone zone = new ParkingZone();
        zone.id = 101;
        zone.number = "101";
        List<ParkingZone> opened = new ArrayList<>();
        MultipleSlidingDrawer drawer = new MultipleSlidingDrawer(activity);
        drawer.setOnSlideListener(new MultipleSlidingDrawer.OnSlideListener() {
            public void onSlideOpen(ParkingZone pz, View parentView) { opened.add(pz); }
            public void onSlideClose(ParkingZone pz) { }
        });
        List<ParkingZone> zones = new ArrayList<>(Arrays.asList(zone));
        // The same list is given twice; the assertion checks that the drawer has not changed the
        // caller's list, which still holds just the one zone.
        drawer.setBookmarksList(zones);
        drawer.setBookmarksList(zones);
        assertEquals(Arrays.asList(zone), zones);
        // After the bookmarks are emptied, opening a zone that was bookmarked earlier must not
        // call onSlideOpen.
        drawer.setBookmarksList(new ArrayList<ParkingZone>());
        drawer.openSlide(zone);

        assertTrue(opened.isEmpty());
    }

    @Test
    public void slideBuiltWithoutAControllerStillStarts() {
        // A null controller must not make the SlideView constructor throw; the test passes if
        // construction completes.
        new SlideView(activity, openZone("101", false), null);
    }

    /**
     * Opens by a tap, or by a 200 px downward swipe when bySwipe is true, then waits first for the
     * slide view and then for statuses. An occupied count other than "0" is taken as the sign that
     * the first poll has landed, so this helper only works for zones with at least one occupied
     * space or plate.
     */
    private View openZone(String number, boolean bySwipe) {
        View bookmark = bookmark(number);
        if (bySwipe)
            swipe(bookmark, 0, 200);
        else
            bookmark.performClick();
        ViewGroup panel = activity.findViewById(R.id.slide_panel_layout);
        AppTestSupport.waitUntil("the slide of " + number, () -> panel.findViewById(R.id.slide_layout) != null);
        View slide = panel.findViewById(R.id.slide_layout);
        AppTestSupport.waitUntil("statuses of " + number, () -> !"0".equals(text(slide, R.id.occuiped_txtv)));
        return slide;
    }

    /**
     * Waits until the three bookmarks are laid out, the space controller exists, and zone 101's
     * six spaces are in the local table. Only then is the grid content stable. The bookmark is
     * then found by its text's position among the bookmark labels.
     */
    private View bookmark(String number) {
        ViewGroup bookmarks = activity.findViewById(R.id.bookmarks_list);
        AppTestSupport.waitUntil("the bookmarks and spaces",
                () -> bookmarks.getChildCount() == 3 && activity.getParkingSpaceController() != null
                        && new com.garrovik.mppsenforcementplus.data.ParkingSpacesTable(activity).getItemsByParkingZoneId(101).size() == 6);
        return bookmarks.getChildAt(MainScreenTest.bookmarkTexts(bookmarks).indexOf(number));
    }

    /**
     * Waits for the full unfiltered grid first, so the child index taken from ALL matches the
     * cell's number. The background is compared by the drawable resource it was inflated from, and
     * the time text against a regular expression.
     */
    private void assertCell(View slide, String number, int backgroundId, String timeRegex) {
        waitForGrid(slide, ALL);
        GridView grid = slide.findViewById(R.id.parking_place_grdv);
        View cell = grid.getChildAt(ALL.indexOf(number));
        assertEquals(number, text(cell, R.id.number_space));
        assertEquals("background of " + number, backgroundId, shadowOf(cell.getBackground()).getCreatedFromResId());
        String time = text(cell, R.id.time_space);
        assertTrue("time of " + number + ": " + time, time.matches(timeRegex));
    }

    /**
     * Both the drawn children and the adapter count must match. Drawn children alone could lag
     * behind the adapter or show only part of it, so an emptied grid is proven only when the
     * adapter count is zero too.
     */
    private void waitForGrid(View slide, List<String> numbers) {
        GridView grid = slide.findViewById(R.id.parking_place_grdv);
        AppTestSupport.waitUntil("grid " + numbers, () -> {
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < grid.getChildCount(); i++)
                shown.add(text(grid.getChildAt(i), R.id.number_space));
            return shown.equals(numbers) && grid.getAdapter().getCount() == numbers.size();
        });
    }

    /**
     * Rows are built through getView with no recycled view, so the texts can be read even when the
     * list has not laid out its children.
     */
    private static List<String> listTexts(GridView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(text(list.getAdapter().getView(i, null, list), R.id.number_txtv));
        return texts;
    }

    /**
     * Every item equal to the text is selected in turn, so the last match wins; when nothing
     * matches, the selection stays as it was. Idling lets the selection listener run the filter.
     */
    private static void selectByText(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (text.equals(spinner.getAdapter().getItem(i)))
                spinner.setSelection(i);
        AppTestSupport.idle();
    }

    /**
     * Sends only a down and an up event, 100 ms apart at x=10 with no moves in between, which the
     * views treat as a fling from fromY to toY.
     */
    private static void swipe(View view, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, fromY, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, toY, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        AppTestSupport.idle();
    }
}
