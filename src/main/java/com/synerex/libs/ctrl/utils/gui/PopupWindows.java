package com.synerex.libs.ctrl.utils.gui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base implementation for common popup windows.
 */
public class PopupWindows {

    private static final int SIZE_PERCENT_DEF = 50;
    /**
     * Placeholder text shown for a null or empty value.
     */
    public static final String EMPTY_STRING = "N/A";

    protected Context context;
    protected PopupWindow popup;
    protected View rootView;
    protected WindowManager windowManager;
    protected LayoutInflater inflater;
    protected int xPos, yPos;
    protected int width;
    protected int height;
    protected float density;
    private Point displaySize;

    public PopupWindows(Context context) {
        this.context = context;
        popup = new PopupWindow(context);
        // Touches outside the popup dismiss it and are consumed.
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popup.dismiss();
                    return true;
                }
                return false;
            }
        });

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Read once. The percentage sizes keep using this size even if the display changes later.
        displaySize = DisplayUtil.getSize(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    protected void setContentView(View root) {
        rootView = root;
        popup.setContentView(rootView);
    }

    protected void setContentView(int layoutResID) {
        setContentView(inflater.inflate(layoutResID, null));
    }

    /**
     * Width, height and position stay 0 unless they are set before show is called.
     */
    protected void show(View anchor) {
        if (rootView == null) {
            throw new IllegalStateException(
                    "setContentView was not called with a view to display.");
        }

        popup.setTouchable(true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setWidth(width);
        popup.setHeight(height);
        popup.setContentView(rootView);
        // A non-null background lets outside touches and the back key dismiss the popup on older
        // platform versions.
        popup.setBackgroundDrawable(new BitmapDrawable());
        // With NO_GRAVITY, xPos and yPos are pixel offsets from the top-left of the window. The
        // anchor only supplies the window to attach to.
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    /**
     * Useful method to check the param passed and return something default string if it is null or empty.
     *
     * @param value Text to be checked.
     * @return The own value if it is ok, the {@link #EMPTY_STRING} otherwise.
     */
    protected String checkEpty(String value) {
        // Returns the same result as checkEmpty.
        String result;

        if (value == null || value.length() <= 0) {
            result = EMPTY_STRING;
        } else {
            result = value;
        }

        return result;
    }

    /**
     * Useful method to check the param passed and return something default string if it is null or empty.
     *
     * @param value Text to be checked.
     * @return The own value if it is ok, the {@link #EMPTY_STRING} otherwise.
     */
    protected String checkEmpty(String value) {
        String result;

        if (value != null && !value.isEmpty()) {
            result = value;
        } else {
            result = EMPTY_STRING;
        }

        return result;
    }

    public void setWidth(int widthInDP) {
        // Converts dp to px with rounding. For example, 33 dp at density 1.5 gives 49.5 + 0.5,
        // which is 50 px.
        this.width = (int) (widthInDP * density + 0.5f);
    }

    public void setHeight(int heightInDP) {
        this.height = (int) (heightInDP * density + 0.5f);
    }

    public void setWidthPercent(int widthPercentage) {
        // A value outside 0..100 falls back to 50 percent.
        if (widthPercentage < 0 || widthPercentage > 100) {
            widthPercentage = SIZE_PERCENT_DEF;
        }

        // Integer math. For example, 33 percent of 1080 px is 35640 / 100, which is 356 px.
        this.width = (displaySize.x * widthPercentage / 100);
    }

    public void setHeightPercent(int heightPercent) {
        if (heightPercent < 0 || heightPercent > 100) {
            heightPercent = SIZE_PERCENT_DEF;
        }

        this.height = (displaySize.y * heightPercent / 100);
    }

    /**
     * Set the left offset of this popup window.
     *
     * @param x Xpos in pixels.
     */
    public void setXPos(int x) {
        this.xPos = x;
    }

    /**
     * Set the top offset of this popup window.
     *
     * @param y Ypos in pixels.
     */
    public void setYPos(int y) {
        this.yPos = y;
    }

    /**
     * Set a callback to be called when this popup window is dismissed.
     *
     * @param onDismissListener The dismiss listener.
     */
    protected void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        popup.setOnDismissListener(onDismissListener);
    }

    /**
     * Dismiss the popup window.
     */
    public void dismiss() {
        popup.dismiss();
    }
}
