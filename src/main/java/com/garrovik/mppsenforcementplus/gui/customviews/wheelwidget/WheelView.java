package com.garrovik.mppsenforcementplus.gui.customviews.wheelwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garrovik.mppsenforcementplus.gui.customviews.wheelwidget.adapters.WheelViewAdapter;

/**
 * Shows the items of a WheelViewAdapter in a column of five rows with the current item in the
 * middle row, between two lines. A vertical drag moves the items; on release the item nearest the
 * middle becomes current. A cyclic wheel wraps from the last item to the first and back, any
 * other stops at both ends.
 */
public class WheelView extends View
{
  private static final int VISIBLE_ITEMS = 5;

  private WheelViewAdapter viewAdapter;
  private int currentItem = 0;
  private boolean isCyclic = false;

  // Pixels the items are dragged down from their rest position, less than one item height.
  private int scrollingOffset = 0;
  private float lastTouchY;

  // Item views handed back to the adapter for reuse, one per drawn row from the top.
  private View[] itemViews = new View[VISIBLE_ITEMS + 2];
  private Paint linePaint;

  public WheelView(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    this.linePaint = new Paint();
    this.linePaint.setColor(0x80808080);
    this.linePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
  }

  public void setCyclic(boolean isCyclic)
  {
    this.isCyclic = isCyclic;
    invalidate();
  }

  public void setViewAdapter(WheelViewAdapter viewAdapter)
  {
    this.viewAdapter = viewAdapter;
    this.itemViews = new View[VISIBLE_ITEMS + 2];
    this.scrollingOffset = 0;
    if (this.currentItem >= getItemsCount()) {
      this.currentItem = 0;
    }
    requestLayout();
    invalidate();
  }

  /**
   * The index of the item in the middle row.
   */
  public int getCurrentItem()
  {
    return this.currentItem;
  }

  private int getItemsCount()
  {
    return (this.viewAdapter != null) ? Math.max(this.viewAdapter.getItemsCount(), 0) : 0;
  }

  private int getItemHeight()
  {
    return (getHeight() - getPaddingTop() - getPaddingBottom()) / VISIBLE_ITEMS;
  }

  /**
   * The view for the item at index, wrapped on a cyclic wheel; outside the items of any other
   * wheel the adapter's empty item.
   */
  private View getItemView(int index, int slot)
  {
    int count = getItemsCount();
    View view;
    if (this.isCyclic) {
      view = this.viewAdapter.getItem(((index % count) + count) % count, this.itemViews[slot], null);
    }
    else if ((index >= 0) && (index < count)) {
      view = this.viewAdapter.getItem(index, this.itemViews[slot], null);
    }
    else {
      view = this.viewAdapter.getEmptyItem(this.itemViews[slot], null);
    }
    // The views are never added to a parent, but a TextView whose text changes after a layout
    // needs layout params.
    if ((view != null) && (view.getLayoutParams() == null)) {
      view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    this.itemViews[slot] = view;
    return view;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // The natural size fits the widest item, and five rows of the tallest.
    int width = 0;
    int height = 0;
    int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    for (int i = 0; i < getItemsCount(); i++) {
      View item = getItemView(i, 0);
      if (item != null) {
        item.measure(unspecified, unspecified);
        width = Math.max(width, item.getMeasuredWidth());
        height = Math.max(height, item.getMeasuredHeight());
      }
    }
    width += getPaddingLeft() + getPaddingRight();
    height = height * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();

    setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
        resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    int itemHeight = getItemHeight();
    if ((getItemsCount() == 0) || (itemHeight <= 0)) {
      return;
    }
    int left = getPaddingLeft();
    int right = getWidth() - getPaddingRight();
    int middleTop = getPaddingTop() + (VISIBLE_ITEMS / 2) * itemHeight;
    int widthSpec = MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY);
    int heightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);

    canvas.save();
    canvas.clipRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom());
    // One row more on each side, for the part that a drag brings into sight.
    int rows = VISIBLE_ITEMS / 2 + 1;
    for (int row = -rows; row <= rows; row++) {
      View item = getItemView(this.currentItem + row, row + rows);
      if (item != null) {
        item.measure(widthSpec, heightSpec);
        item.layout(0, 0, right - left, itemHeight);
        canvas.save();
        canvas.translate(left, middleTop + row * itemHeight + this.scrollingOffset);
        item.draw(canvas);
        canvas.restore();
      }
    }
    canvas.restore();

    canvas.drawLine(left, middleTop, right, middleTop, this.linePaint);
    canvas.drawLine(left, middleTop + itemHeight, right, middleTop + itemHeight, this.linePaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if (!isEnabled() || (getItemsCount() == 0) || (getItemHeight() <= 0)) {
      return false;
    }
    switch (event.getAction())
    {
      case MotionEvent.ACTION_DOWN:
        this.lastTouchY = event.getY();
        // A scrolling parent must not take the drag over.
        if (getParent() != null) {
          getParent().requestDisallowInterceptTouchEvent(true);
        }
        break;
      case MotionEvent.ACTION_MOVE:
        dragBy(event.getY());
        break;
      case MotionEvent.ACTION_UP:
        dragBy(event.getY());
        settle();
        break;
      case MotionEvent.ACTION_CANCEL:
        settle();
        break;
    }
    return true;
  }

  private void dragBy(float touchY)
  {
    int delta = (int)(touchY - this.lastTouchY);
    // The fraction of a pixel not used is kept for the next move.
    this.lastTouchY += delta;
    scroll(delta);
  }

  /**
   * Moves the items down by delta pixels (up when negative). Each whole item height passed
   * changes the current item: down shows earlier items, up later ones.
   */
  private void scroll(int delta)
  {
    int itemHeight = getItemHeight();
    int count = getItemsCount();

    int offset = this.scrollingOffset + delta;
    int itemsPassed = offset / itemHeight;
    int item = this.currentItem - itemsPassed;
    offset -= itemsPassed * itemHeight;

    if (this.isCyclic) {
      item = ((item % count) + count) % count;
    }
    else {
      // At the first and the last item the drag goes no further.
      if (item <= 0) {
        if ((item < 0) || (offset > 0)) {
          offset = 0;
        }
        item = 0;
      }
      if (item >= count - 1) {
        if ((item > count - 1) || (offset < 0)) {
          offset = 0;
        }
        item = count - 1;
      }
    }
    this.currentItem = item;
    this.scrollingOffset = offset;
    invalidate();
  }

  /**
   * Ends a drag on whole items: past half an item height the next item becomes current.
   */
  private void settle()
  {
    int itemHeight = getItemHeight();
    if (Math.abs(this.scrollingOffset) > itemHeight / 2) {
      scroll(((this.scrollingOffset > 0) ? itemHeight : -itemHeight) - this.scrollingOffset);
    }
    this.scrollingOffset = 0;
    invalidate();
  }
}
