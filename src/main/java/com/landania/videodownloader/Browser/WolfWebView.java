/*
 * Extends the WebView so that a vertical drag is shared with a nested scrolling parent. On each
 * move the parent may take part of the distance first, the page then scrolls by its own handling
 * of the touch, and whatever the page did not use is reported back to the parent. Every
 * NestedScrollingChild call goes to one NestedScrollingChildHelper, which tracks the parent for
 * the gesture that ACTION_DOWN starts and ACTION_UP or ACTION_CANCEL ends.
 */
package com.landania.videodownloader.Browser;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The browser's WebView. It takes part in nested scrolling, so that dragging the page lets the
 * CoordinatorLayout scroll the app bar away and back.
 */
public class WolfWebView extends WebView implements NestedScrollingChild {

    /**
     * Holds the nested scroll state; each interface method below only forwards to it.
     */
    private final NestedScrollingChildHelper mChildHelper = new NestedScrollingChildHelper(this);
    /**
     * Output of the pre-scroll, where index 1 receives the vertical distance the parent took. One
     * array is reused for every move event.
     */
    private final int[] mConsumed = new int[2];
    /**
     * Raw Y of the previous event; its difference to the current Y is the drag step, positive when
     * the finger moves up.
     */
    private int mLastY;

    public WolfWebView(Context context) {
        this(context, null);
    }

    public WolfWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Enabled from the start so that ACTION_DOWN can begin a nested scroll; while disabled,
        // the helper's start fails and the parent sees no scrolling.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw coordinates, as the view itself moves while the app bar scrolls.
        int y = (int) event.getRawY();
        // Computed for every action but used only on ACTION_MOVE. On ACTION_DOWN it spans back to
        // the previous gesture and is ignored, while mLastY still resets to the new touch point.
        int dy = mLastY - y;
        mLastY = y;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The gesture is claimed, so that its moves come here.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                super.onTouchEvent(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                // The app bar takes its share first; what the page then doesn't scroll goes back
                // to it.
                if (dispatchNestedPreScroll(0, dy, mConsumed, null)) {
                    // Example: the finger moves from raw Y 400 to 370, so dy is 30; if the parent
                    // took 20, then 10 remain for the page.
                    dy -= mConsumed[1];
                }
                int before = getScrollY();
                boolean handled = super.onTouchEvent(event);
                // Measured from the scroll position rather than taken from dy, because the WebView
                // scrolls by its own handling of the event and may stop at an edge.
                int scrolled = getScrollY() - before;
                // Continuing the example, if the page scrolled 10 the parent gets 0 unconsumed; if
                // the page was already at its end and scrolled 0, all 10 go to the parent.
                dispatchNestedScroll(0, scrolled, 0, dy - scrolled, null);
                return handled;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the nested scroll so the parent can settle; the event still reaches the
                // WebView through the call below.
                stopNestedScroll();
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        mChildHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return mChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return mChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        mChildHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return mChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
                dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
