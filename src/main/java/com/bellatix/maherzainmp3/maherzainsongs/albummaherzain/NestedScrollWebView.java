/*
 * WebView that reports vertical drags to a nested-scrolling parent through
 * NestedScrollingChildHelper, so an enclosing container can take part of each drag before and
 * after the page scrolls. onTouchEvent tracks lastMotionY and a running nestedOffsetY. On each
 * move it offers the delta to the parent first, works out what the page can use, and passes the
 * rest back up. The NestedScrollingChild methods forward to the helper with touch type 0.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that can nest inside a RecyclerView or NestedScrollView
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

  public static final String TAG = NestedScrollWebView.class.getSimpleName();
  private final int[] scrollOffset = new int[2];
  private final int[] scrollConsumed = new int[2];
  private NestedScrollingChildHelper childHelper;
  private int lastMotionY;
  private int nestedOffsetY;

  public NestedScrollWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initScrolling();
  }

  public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initScrolling();
  }

  private void initScrolling() {
    childHelper = new NestedScrollingChildHelper(this);
    setNestedScrollingEnabled(true);
  }

  @Override
  public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
    return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
  }

  @Override
  public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
    return childHelper.dispatchNestedPreFling(velocityX, velocityY);
  }

  @Override
  public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
    return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
  }

  @Override
  public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                      int dyUnconsumed, int[] offsetInWindow) {
    return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
  }

  @Override
  public boolean hasNestedScrollingParent() {
    return childHelper.hasNestedScrollingParent(0);
  }

  @Override
  public boolean isNestedScrollingEnabled() {
    return childHelper.isNestedScrollingEnabled();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean returnValue = false;
    // Move events send this copy to WebView, shifted by how far the parent moved the view.
    MotionEvent motionEvent = MotionEvent.obtain(event);
    final int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      // A new gesture starts with no accumulated parent offset.
      nestedOffsetY = 0;
    }
    final int eventY = (int) event.getY();
    event.offsetLocation(0, nestedOffsetY);
    switch (action) {
      case MotionEvent.ACTION_MOVE:
        // A positive value means the finger moved up, so content should scroll down. Example:
        // lastMotionY 500 and eventY 470 give deltaY 30.
        int deltaY = lastMotionY - eventY;
        // The helper fills scrollOffset with what the parent consumed and scrollConsumed with how
        // far this view moved in the window. The consumed part is taken out of deltaY, and the
        // copied event is shifted by the window move.
        if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
          deltaY -= scrollOffset[1];
          motionEvent.offsetLocation(0, scrollConsumed[1]);
          nestedOffsetY += scrollConsumed[1];
        }
        final int oldY = getScrollY();
        // Subtracting the window shift keeps the next delta measured from where the view now sits.
        lastMotionY = eventY - scrollConsumed[1];
        // Clamped at 0 so the page is never counted as scrolling above its top; the part it can't
        // use goes to the parent. Example: scrollY 10 and deltaY -30 give newScrollY 0, dyConsumed
        // -10 and dyUnconsumed -20.
        final int newScrollY = Math.max(0, oldY + deltaY);
        final int dyConsumed = newScrollY - oldY;
        final int dyUnconsumed = deltaY - dyConsumed;

        // The leftover is offered to the parent after the page's own share. If the view moved in
        // the window, the reference point and the event offset are corrected again.
        if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollConsumed)) {
          lastMotionY -= scrollConsumed[1];
          motionEvent.offsetLocation(0, scrollConsumed[1]);
          nestedOffsetY += scrollConsumed[1];
        }
        returnValue = super.onTouchEvent(motionEvent);
        motionEvent.recycle();
        break;
      case MotionEvent.ACTION_DOWN:
        lastMotionY = eventY;
        // Starting a vertical nested scroll here lets the parent receive the pre-scroll and scroll
        // calls made by the moves that follow.
        startNestedScroll(SCROLL_AXIS_VERTICAL);
        returnValue = super.onTouchEvent(event);
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_UP:
        // A lift, a cancel, or an added or removed finger ends the nested scroll.
        stopNestedScroll();
        returnValue = super.onTouchEvent(event);
        break;
    }
    return returnValue;
  }

  @Override
  public void setNestedScrollingEnabled(boolean enabled) {
    childHelper.setNestedScrollingEnabled(enabled);
  }

  @Override
  public boolean startNestedScroll(int axes) {
    return childHelper.startNestedScroll(axes, 0);
  }

  @Override
  public void stopNestedScroll() {
    childHelper.stopNestedScroll(0);
  }
}
