/*
 * TextView that always reports itself focused and ignores any loss of view or window focus. As a
 * result, TextView behaviour that depends on focus keeps running as if the view never lost it.
 */
package com.mivorio.dev137436.app216071;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override 
	public boolean isFocused() {
		return true; 
	}
	
	@Override 
	protected void	onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Only focus gains are passed to TextView. A loss is dropped so that TextView's
		// focus-driven state is not reset.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}
	
	@Override 
	public void	onWindowFocusChanged(boolean hasWindowFocus) {
		// Window focus losses are swallowed as well, so switching windows does not stop the
		// focus-driven behaviour.
		if (hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}

}
