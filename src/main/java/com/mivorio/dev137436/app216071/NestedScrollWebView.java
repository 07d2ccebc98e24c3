/*
 * Makes a WebView a nested-scrolling child, and delegates every NestedScrollingChild method to a
 * single NestedScrollingChildHelper. A down event starts a vertical nested scroll. Each move
 * offers the drag to the parent before and after the view takes its own share. Up, cancel or a
 * pointer change stops the nested scroll.
 */
package com.mivorio.dev137436.app216071;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild
{
	public static final String TAG = NestedScrollWebView.class.getSimpleName();
	
	/**
	 * Total window shift the parent caused during the current gesture. It is reset on each down
	 * and added to incoming events, so the WebView sees coordinates that stay steady while the
	 * view itself moves.
	 */
	private int nestedOffsetY;
	private NestedScrollingChildHelper childHelper;
	/**
	 * Y of the previous event, corrected for parent shifts, used to compute each move's delta.
	 */
	private int lastMotionY;
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];
	
	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initChildHelper();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initChildHelper();
	}
	
	private void initChildHelper() {
		this.childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean result = false;
		// A copy, so move events can be shifted by the parent's offsets without altering the
		// caller's event.
		MotionEvent vtev = MotionEvent.obtain(event);

	    final int action = event.getActionMasked();
	    if (action == MotionEvent.ACTION_DOWN) {
	        nestedOffsetY = 0;
	    }
	    int eventY = (int) event.getY();
	    event.offsetLocation(0, nestedOffsetY);

	    switch (action) {
	        case MotionEvent.ACTION_DOWN:
	            lastMotionY = eventY;
	            startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
	        	result = super.onTouchEvent(event);
	            break;
	        case MotionEvent.ACTION_MOVE:
	            // Positive when the finger moves up. For example, last 300 and now 280 gives
	            // deltaY 20, which scrolls the page down.
	            int deltaY = lastMotionY - eventY;
	            // The parent gets first claim on the drag. What it consumes is removed from
	            // deltaY, and its window shift is applied to the copied event.
	            if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
	                deltaY -= scrollConsumed[1];
	                vtev.offsetLocation(0, scrollOffset[1]);
	                nestedOffsetY += scrollOffset[1];
	            }
	            int oldY = getScrollY();
	            lastMotionY = eventY - scrollOffset[1];
	            // The view's own share stops at the top. With oldY 10 and deltaY -30 the scroll
	            // clamps to 0, so dyConsumed is -10 and the remaining -20 goes to the parent as
	            // unconsumed.
	            int newScrollY = Math.max(0, oldY + deltaY);
	            int dyConsumed = newScrollY - oldY;
	            int dyUnconsumed = deltaY - dyConsumed;
	            if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
	                lastMotionY -= scrollOffset[1];
	                vtev.offsetLocation(0, scrollOffset[1]);
	                nestedOffsetY += scrollOffset[1];
	            }
	        	result = super.onTouchEvent(vtev);
	            vtev.recycle();
	            break;
	        case MotionEvent.ACTION_POINTER_DOWN:
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_POINTER_UP:
	        case MotionEvent.ACTION_CANCEL:
	            stopNestedScroll();
	        	result = super.onTouchEvent(event);
	            break;
	    }
		return result;
	}
	
	// NestedScrollingChild

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
	    childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
	    return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean startNestedScroll(int axes) {
	    return childHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
	    childHelper.stopNestedScroll();
	}

	@Override
	public boolean hasNestedScrollingParent() {
	    return childHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
	    return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed,
	            dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
	    return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
	    return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
	    return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}
}
