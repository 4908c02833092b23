/*
 * Every request reaches the service as an intent to onStartCommand: the static show and sendData
 * methods start it with an action and a window id. The first intent for an id creates that id's
 * Window, and a send-data intent is then passed to onReceiveData. Creating a window asks the
 * subclass for the body content, then for the params and flags, adds the window to the window
 * manager, records it in the id map and puts the service in the foreground. The map is the only
 * record of open windows: updateViewLayout and close look ids up there, and closing the last
 * window leaves the foreground. A per-window Mover drags the window by its body and turns a still
 * touch into a tap.
 */
package com.zallerix.slider;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zallerix.slider.constants.StandOutFlags;
import com.zallerix.slider.ui.Window;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A service that shows floating windows over other apps. Each window has an id; subclasses fill
 * its body, give its layout params and flags, and are told about data, taps, moves and closes.
 */
public abstract class StandOutWindow extends Service {

	private static final String ACTION_SHOW = "com.zallerix.slider.SHOW";
	private static final String ACTION_SEND_DATA = "com.zallerix.slider.SEND_DATA";

	/**
	 * Holds the open windows by id, and only show and close change it. All access comes from
	 * service callbacks and touch events, which Android runs on the main thread.
	 */
	private final HashMap<Integer, Window> windows = new HashMap<Integer, Window>();

	/**
	 * Starts the service cls to show its window id.
	 */
	public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
		context.startService(new Intent(context, cls).setAction(ACTION_SHOW).putExtra("id", id));
	}

	/**
	 * Starts the service toCls to hand data to its window toId, which is shown first if it is not.
	 */
	public static void sendData(Context context, Class<? extends StandOutWindow> toCls, int toId, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
		Intent intent = new Intent(context, toCls).setAction(ACTION_SEND_DATA).putExtra("id", toId);
		intent.putExtra("requestCode", requestCode).putExtra("data", data);
		// The sender's class travels as a Serializable extra and is cast back in onStartCommand.
		intent.putExtra("fromCls", fromCls).putExtra("fromId", fromId);
		context.startService(intent);
	}

	/**
	 * Used as the title of the foreground notification that show posts.
	 */
	public abstract String getAppName();

	/**
	 * Called once per new window, before getParams, to fill the window's empty body frame.
	 */
	public abstract void createAndAttachView(int id, FrameLayout frame);

	/**
	 * Called after the body is filled. The window manager flags chosen by getFlags are ORed into
	 * the returned params before they are passed to addView.
	 */
	public abstract StandOutLayoutParams getParams(int id, Window window);

	// The intent that a tap on the service's notification sends, or null for none
	public Intent getPersistentNotificationIntent(int id) {
		return null;
	}

	public void onStarted(Intent intent, int flags, int startId) {
	}

	public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
	}

	/**
	 * show calls this twice for each new window, once per flag it tests.
	 */
	public int getFlags(int id) {
		return 0;
	}

	// Returning true keeps the window open
	public boolean onClose(int id, Window window) {
		return false;
	}

	// Returning true keeps every window open
	public boolean onCloseAll() {
		return false;
	}

	public void onMoveFinished(int id, Window window, View view, MotionEvent event, boolean wasTap) {
	}

	public void onTap(int id, Window window, View view, MotionEvent event) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start, including repeats for a window that is already open, and runs
		// before the id is read.
		onStarted(intent, flags, startId);
		// A missing id extra means window 0.
		int id = intent.getIntExtra("id", 0);
		// A second show or send for an open id creates no new window and leaves the existing one
		// as it is.
		if (!windows.containsKey(id)) {
			show(id);
		}
		// Data is delivered only after the window exists, so for a first send createAndAttachView
		// and getParams have already run for that id.
		if (ACTION_SEND_DATA.equals(intent.getAction())) {
			onReceiveData(id, intent.getIntExtra("requestCode", 0), intent.getBundleExtra("data"),
					(Class<? extends StandOutWindow>) intent.getSerializableExtra("fromCls"), intent.getIntExtra("fromId", 0));
		}
		// START_NOT_STICKY means a killed service is not restarted until another intent arrives.
		return START_NOT_STICKY;
	}

	private void show(int id) {
		Window window = new Window(this);
		createAndAttachView(id, window.body);
		StandOutLayoutParams params = getParams(id, window);
		// FLAG_WINDOW_FOCUSABLE_DISABLE maps to the window manager's FLAG_NOT_FOCUSABLE. It is
		// ORed in so the flags set by getParams are kept.
		if ((getFlags(id) & StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE) != 0) {
			params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		}
		if ((getFlags(id) & StandOutFlags.FLAG_BODY_MOVE_ENABLE) != 0) {
			// The listener goes on the body, so touches that a child view of the body consumes
			// never reach the Mover.
			window.body.setOnTouchListener(new Mover(id, window));
		}
		windowManager().addView(window, params);
		// The window is recorded only after addView returns, so an addView that throws leaves the
		// id absent from the map.
		windows.put(id, window);

		// A shown window keeps the service in the foreground
		Notification.Builder notification = new Notification.Builder(this)
				.setContentTitle(getAppName())
				.setSmallIcon(android.R.drawable.ic_dialog_info);
		Intent tap = getPersistentNotificationIntent(id);
		if (tap != null) {
			// With request code 0 and FLAG_UPDATE_CURRENT, a later window's tap intent replaces
			// the extras of an earlier one when the two intents differ only in extras.
			notification.setContentIntent(PendingIntent.getService(this, 0, tap, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// The notification id comes from the class's hash, so every window of one service reuses
		// the same notification instead of adding another.
		startForeground(getClass().hashCode(), notification.build());
	}

	private WindowManager windowManager() {
		return (WindowManager) getSystemService(WINDOW_SERVICE);
	}

	public void updateViewLayout(int id, StandOutLayoutParams params) {
		Window window = windows.get(id);
		if (window != null) {
			windowManager().updateViewLayout(window, params);
		}
	}

	public void close(int id) {
		Window window = windows.get(id);
		// An unknown id does nothing. A true from onClose vetoes the close, and the window then
		// stays both in the map and on screen.
		if (window == null || onClose(id, window)) {
			return;
		}
		windows.remove(id);
		windowManager().removeView(window);
		// The foreground state ends only when no window is left, and passing true removes the
		// notification too.
		if (windows.isEmpty()) {
			stopForeground(true);
		}
	}

	public void closeAll() {
		// A true here keeps every window. Otherwise each window still passes through onClose and
		// may veto on its own.
		if (onCloseAll()) {
			return;
		}
		// The loop runs over a copy of the ids, because close removes entries from the map while
		// it runs.
		for (int id : new ArrayList<Integer>(windows.keySet())) {
			close(id);
		}
	}

	@Override
	public void onDestroy() {
		// Windows are closed before the service goes, but a window whose onClose returns true
		// stays attached even here.
		closeAll();
		super.onDestroy();
	}

	/**
	 * Window layout params at x, y from the top left, with the bounds that a moved window keeps to.
	 */
	public static class StandOutLayoutParams extends WindowManager.LayoutParams {
		/**
		 * There is no minX, so a window may be dragged past the left edge. The Mover caps x on the
		 * right and holds y between minY and maxY.
		 */
		public int maxX = Integer.MAX_VALUE;
		public int minY = Integer.MIN_VALUE;
		public int maxY = Integer.MAX_VALUE;

		@SuppressWarnings("deprecation")
		public StandOutLayoutParams(int id, int width, int height, int x, int y) {
			// TYPE_PHONE draws the window over other apps. FLAG_NOT_TOUCH_MODAL passes touches
			// outside the window to whatever is behind it, and TRANSLUCENT allows transparent
			// pixels.
			super(width, height, TYPE_PHONE, FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
			this.x = x;
			this.y = y;
			// Top-left gravity makes x and y offsets from the screen's top left corner, which the
			// Mover's bounds assume.
			gravity = Gravity.TOP | Gravity.LEFT;
		}
	}

	// Moves a window by its body; a touch that does not move is a tap
	private class Mover implements View.OnTouchListener {
		private final int id;
		private final Window window;
		/**
		 * A finger that stays within this many pixels of the touch-down point counts as a tap, not
		 * a drag.
		 */
		private final int slop = ViewConfiguration.get(StandOutWindow.this).getScaledTouchSlop();
		private float downX, downY;
		private int startX, startY;
		private boolean moved;

		Mover(int id, Window window) {
			this.id = id;
			this.window = window;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// The params are read at every event, so bounds that the subclass changes between
			// events apply to the next move.
			StandOutLayoutParams params = (StandOutLayoutParams) window.getLayoutParams();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					downY = event.getRawY();
					// The position is taken at touch-down, and each move adds the finger's total
					// offset to it rather than summing steps, so rounding does not build up.
					startX = params.x;
					startY = params.y;
					moved = false;
					break;
				case MotionEvent.ACTION_MOVE:
					int dx = (int) (event.getRawX() - downX);
					int dy = (int) (event.getRawY() - downY);
					// Once the drag passes the slop, it keeps following the finger even if the
					// finger comes back within the slop. For example, with a slop of 8, a touch
					// down at 200 that moves to 120 gives dx = -80, so x becomes startX - 80,
					// capped at maxX.
					if (moved || Math.abs(dx) > slop || Math.abs(dy) > slop) {
						moved = true;
						params.x = Math.min(startX + dx, params.maxX);
						// y is clamped at both ends. For example, a drag toward y 900 stops at
						// maxY.
						params.y = Math.max(params.minY, Math.min(startY + dy, params.maxY));
						updateViewLayout(id, params);
					}
					break;
				case MotionEvent.ACTION_UP:
					// For a tap, onTap runs before onMoveFinished, which then gets wasTap true.
					if (!moved) {
						onTap(id, window, view, event);
					}
					onMoveFinished(id, window, view, event, !moved);
					break;
			}
			// The listener always consumes the event, so the body's own onTouchEvent and click
			// handling never see these touches.
			return true;
		}
	}
}
