package com.brileno.sns.app.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ScrollView whose scrolling can be switched off, so that a pager inside it can be swiped.
 */
public class ScrollView extends android.widget.ScrollView {
	private boolean scrollable = true;

	public ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When off, touches are neither intercepted nor handled, so they are left to the children,
		// such as a pager.
		return scrollable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollable && super.onTouchEvent(ev);
	}
}
