/*
 * The body is final and is added in the constructor, so StandOutWindow can fill it and attach its
 * touch listener to it as soon as the window exists.
 */
package com.zallerix.slider.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A floating window: its only direct child is the body, which the window's service fills.
 */
public class Window extends FrameLayout {

	public final FrameLayout body;

	public Window(Context context) {
		super(context);
		body = new FrameLayout(context);
		addView(body);
	}
}
