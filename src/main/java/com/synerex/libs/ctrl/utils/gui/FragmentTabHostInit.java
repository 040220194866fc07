package com.synerex.libs.ctrl.utils.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentTabHost;

/**
* Public implementation {@link FragmentTabHost}
*/
public class FragmentTabHostInit extends FragmentTabHost {
    public FragmentTabHostInit(Context context) {
        super(context);
    }

    public FragmentTabHostInit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Method in charge of initialize tabHost making it selected by default according the position passed on param
     *
     * @param position The tab index to be set as default tab selected
     */
    public void initFragmentTab(int position) {
        setCurrentTab(position);
        // Runs the attach step again so FragmentTabHost sets up the fragment for the tab just
        // selected.
        onAttachedToWindow();
    }

    /**
     * Method in charge of initialize tabHost making it selected by default according the tag passed on param
     *
     * @param tagName The tab tag to be set as default tab selected
     */
    public void initFragmentTab(String tagName) {
        setCurrentTabByTag(tagName);
        onAttachedToWindow();
    }
}
