/*
 * A horizontal scroll view that turns on smooth scrolling. Its constructor also registers a global
 * layout listener whose callback does nothing.
 */
package com.garriria.imaphotos;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

public class SelectedScrollBar extends HorizontalScrollView {

	public SelectedScrollBar(Context context) {
		// Passing null attributes sends both constructors through the same setup.
		this(context, null);
	}

	public SelectedScrollBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		setSmoothScrollingEnabled(true);

		final ViewTreeObserver vto = this.getViewTreeObserver();
		// Registering on an observer that is no longer alive throws IllegalStateException, so the
		// listener is added only while it is alive.
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
				}
			});
		}
	}

}
