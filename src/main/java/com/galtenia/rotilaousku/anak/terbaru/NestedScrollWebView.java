package com.galtenia.rotilaousku.anak.terbaru;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/*
 * WebView that takes part in nested scrolling as a scrolling child.
 */
public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild
{
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private android.support.v4.view.NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initScrollHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initScrollHelper();
    }

    // NestedScrollView glue //////////

    /**
     * Creates the nested scrolling helper and enables nested scrolling.
     */
    private void initScrollHelper()
    {
        childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
    {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY)
    {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
    {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
    {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent()
    {
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled()
    {
        return childHelper.isNestedScrollingEnabled();
    }

    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    private int nestedOffsetY;
    private int lastMotionY;

    /**
     * Offers vertical drags to the nested scrolling parent before and after
     * the page itself scrolls.
     *
     * @param event The touch event.
     * @return Whether the event was handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean scrolledHandled = false;
        // A copy that is shifted by parent movement and handed to the WebView on moves; it is
        // recycled after every action.
        MotionEvent motionEvent = MotionEvent.obtain(event);
        final int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture starts with no accumulated parent offset.
            nestedOffsetY = 0;
        }

        // Read before the offset below is applied, so lastMotionY deltas follow the raw finger
        // position.
        final int eventY = (int)event.getY();
        // Shifts the event by the total parent movement this gesture, so the WebView sees
        // coordinates as if the view had not moved.
        event.offsetLocation(0f, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = eventY;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                scrolledHandled = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up, which scrolls the content down.
                int deltaY = lastMotionY - eventY;
                // The parent may take part of the drag first. Only the rest is left for the page.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    motionEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                int oldY = getScrollY();
                // save the difference in scrollY and scrollOffset[1] for the next
                // touched y coordinate
                lastMotionY = eventY - scrollOffset[1];
                // The page cannot scroll above its top. For example, oldY 10 and deltaY -30 give
                // newScrollY 0, dyConsumed -10 and dyUnconsumed -20: the parent is told both, and
                // may take the -20.
                final int newScrollY = Math.max(0, oldY + deltaY);
                final int dyConsumed = newScrollY - oldY;
                final int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastMotionY -= scrollOffset[1];
                    motionEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                scrolledHandled = super.onTouchEvent(motionEvent);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // A second finger going down or up also ends the nested scroll.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                scrolledHandled = super.onTouchEvent(event);
                break;
        }
        motionEvent.recycle();
        return scrolledHandled;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled)
    {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes)
    {
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll()
    {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
