package com.zallerix.slider.constants;

/**
 * Flags that a StandOutWindow returns from getFlags(id) to set how a window behaves.
 */
public class StandOutFlags {

	// Dragging the window's body moves the window
	public static final int FLAG_BODY_MOVE_ENABLE = 1;

	// The window never takes the input focus
	public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 1 << 1;
}
