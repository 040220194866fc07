/*
 * Checks under Robolectric that FragmentTabHostInit puts a tab's fragment into one content
 * container when initFragmentTab picks the tab. The tab is picked first by index and then by tag,
 * after the host has been set up with the activity's fragment manager and given two tabs.
 */
package com.synerex.libs.ctrl.utils.gui;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentTabHostInitTest {

    /**
     * A generated id keeps the container's id from clashing with resource ids; the same value is
     * given to the FrameLayout and to setup, so both name one container.
     */
    private static final int CONTENT = View.generateViewId();

    public static class TabA extends Fragment {
    }

    public static class TabB extends Fragment {
    }

    @Test
    public void tabChosenByPositionOrByTagHasItsFragmentShown() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        content.setId(CONTENT);
        activity.setContentView(content);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Not attached to a window, so only initFragmentTab sets up the tab's fragment.
        FragmentTabHostInit tabHost = new FragmentTabHostInit(activity);
        tabHost.setup(activity, fragmentManager, CONTENT);
        tabHost.addTab(tabHost.newTabSpec("a").setIndicator("A"), TabA.class, null);
        tabHost.addTab(tabHost.newTabSpec("b").setIndicator("B"), TabB.class, null);

        // Index 1 is the second tab added, "b", so TabB must fill the container.
        tabHost.initFragmentTab(1);
        assertTrue(fragmentManager.findFragmentById(CONTENT) instanceof TabB);

        tabHost.initFragmentTab("a");
        assertTrue(fragmentManager.findFragmentById(CONTENT) instanceof TabA);
    }
}
