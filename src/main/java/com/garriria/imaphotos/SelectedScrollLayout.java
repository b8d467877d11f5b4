/*
 * A LinearLayout subclass that only passes its context to the parent constructor.
 */
package com.garriria.imaphotos;

import android.content.Context;
import android.widget.LinearLayout;

public class SelectedScrollLayout extends LinearLayout {

	public SelectedScrollLayout(Context context) {
		super(context);

	}
}
