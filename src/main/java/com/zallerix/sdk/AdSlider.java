/*
 * Shows each ad as a floating window that sits over other apps. getParams sizes the window to the
 * shorter display side at the top left. createAndAttachView builds the empty layout, and
 * onReceiveData fills it with a bitmap creative or two text lines, sets its height and vertical
 * limit, and arms a repeating alarm. Per-window state lives in five maps keyed by window id; they
 * are filled by those methods and cleared together in onClose. Dragging or tapping moves a window
 * between full view and a minimized tab at the left edge. A tap elsewhere opens the ad URL, or
 * closes the window if it lands in the top-right corner. onStarted registers two receivers and
 * onCloseAll unregisters them.
 */
package com.zallerix.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.zallerix.slider.StandOutWindow;
import com.zallerix.slider.constants.StandOutFlags;
import com.zallerix.slider.ui.Window;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.HashMap;

public class AdSlider extends StandOutWindow {

	/**
	 * Width in dp that stays visible when a slider is minimized.
	 */
	private static final int _tabSizeDp = 15;
	/**
	 * Distance in dp a drag must pass before onMoveFinished switches between minimized and
	 * expanded.
	 */
	private static final int _toggleStateThresholdDp = 50;
	/**
	 * Side in dp of the top-right square that onTap treats as the close button.
	 */
	private static final int _closeButtonAreaDp = 25;
	/**
	 * Broadcast action shared by the alarm's PendingIntent and the unfriendlyHandler filter, so
	 * each alarm lands in that receiver.
	 */
	private static final String _unfriendlyAction = "com.zallerix.slider.check";
	/**
	 * Fixed request code, so every setUnfriendlyAlarm call yields the same PendingIntent and
	 * replaces any alarm already set instead of adding another.
	 */
	private static final int _unfriendlyAlarmId = 1;
	/**
	 * Root slider layout per window id, stored by createAndAttachView; onClose stops the service
	 * once this map is empty.
	 */
	private HashMap<Integer, View> myView = new HashMap<Integer, View>();
	private HashMap<Integer, StandOutLayoutParams> myParams = new HashMap<Integer, StandOutLayoutParams>();
	/**
	 * Set to false by getParams and to true only after a minimize animation ends, so it can lag
	 * the on-screen state while an animation runs.
	 */
	private HashMap<Integer, Boolean> minimized = new HashMap<Integer, Boolean>();
	/**
	 * True once the user has dragged the window; onReceiveData resets it to false for each new ad.
	 * Only ids with an entry here are visited by unfriendlyHandler.
	 */
	private HashMap<Integer, Boolean> interacted = new HashMap<Integer, Boolean>();
	private HashMap<Integer, String> urls = new HashMap<Integer, String>();
	// minimizes untouched sliders while an unfriendly app is on top, otherwise checks again later
	private BroadcastReceiver unfriendlyHandler = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Minimizes only sliders that are expanded and untouched. This branch does not re-arm
			// the alarm, so checks stop until the next onReceiveData.
			if(!Globals.topAppIsFriendly(context)) {
				for(int id : interacted.keySet()) {
					if(!minimized.get(id) && !interacted.get(id))
						setMinimized(id, (Window)myView.get(id).getParent().getParent(), myView.get(id), null, true);
				}
			} else {
				// The alarm is re-armed once if any slider is still eligible; break stops more
				// calls, though a repeat would only replace the same alarm.
				for(int id : interacted.keySet()) {
					if(!minimized.get(id) && !interacted.get(id)) {
						setUnfriendlyAlarm();
						break;
					}
				}
			}
		};
	};
	/**
	 * Recomputes each slider's lowest allowed y after a configuration change, because the display
	 * height differs between orientations.
	 */
	private BroadcastReceiver orientationHandler = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Globals.debug("orientation change detected, repositioning sliders");
			for(int id : myParams.keySet()) {
				if(myParams.containsKey(id) && myView.containsKey(id)) {
					StandOutLayoutParams params = myParams.get(id);
					WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					int dHeight = display.getHeight();
					// Example: display height 1280, window height 200, status bar 50 gives maxY
					// 1030, and a window at y 1100 is pulled up to 1030.
					int maxY = dHeight - params.height;
					int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
					if (resourceId > 0)
						maxY -= getResources().getDimensionPixelSize(resourceId);
					params.maxY = maxY;
					if(params.y > maxY) params.y = maxY;
					updateViewLayout(id, params);
				}
			}
		};
	};

	@Override
	public String getAppName() {
		return Globals.getAppName(getApplicationContext());
	}

	@Override
	public void createAndAttachView(int id, FrameLayout frame) {

		// Builds the slider with the views stacked by id: title (1), subtitle below 1, banner (3)
		// below 2, and disclaimer below 3. onReceiveData finds them by tag and decides which ones
		// show.
		RelativeLayout adSliderLayout = new RelativeLayout(getApplicationContext());
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#050506"), Color.parseColor("#272d33")});
		// setBackground only exists from API 16, so older devices use the older setter.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {		
			adSliderLayout.setBackgroundDrawable(gd);
		} else {
			adSliderLayout.setBackground(gd);
		}
		int padding = Globals.dpToPx(5f, getApplicationContext());
		Globals.debug("setting slider padding to "+padding+" px");
		adSliderLayout.setPadding(padding, padding, padding, padding);
		RelativeLayout.LayoutParams slayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		adSliderLayout.setLayoutParams(slayout);

		TextView textTitle = new TextView(getApplicationContext());
		textTitle.setTextColor(Color.parseColor("#33b5e5"));
		textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
		textTitle.setMaxLines(1);
		RelativeLayout.LayoutParams t1layout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		t1layout.setMargins(0, 0, Globals.dpToPx(2f, getApplicationContext()), 0);
		textTitle.setLayoutParams(t1layout);
		textTitle.setTag("line1");
		textTitle.setId(1);
		adSliderLayout.addView(textTitle);

		TextView textSubtitle = new TextView(getApplicationContext());
		textSubtitle.setTextColor(Color.parseColor("#ffffff"));
		textSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
		textSubtitle.setMaxLines(3);
		RelativeLayout.LayoutParams t2layout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		t2layout.setMargins(0, 0, Globals.dpToPx(2f, getApplicationContext()), 0);
		// Stacking depends on the ids set with setId; changing an id breaks these BELOW rules.
		t2layout.addRule(RelativeLayout.BELOW, 1);
		textSubtitle.setLayoutParams(t2layout);
		textSubtitle.setTag("line2");
		textSubtitle.setId(2);
		adSliderLayout.addView(textSubtitle);
		
		ImageView banner = new ImageView(getApplicationContext());
		RelativeLayout.LayoutParams blayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		blayout.setMargins(0, 0, Globals.dpToPx(8f, getApplicationContext()), 0);
		blayout.addRule(RelativeLayout.BELOW, 2);
		banner.setLayoutParams(blayout);
		banner.setTag("banner");
		banner.setId(3);
		// Stays hidden until onReceiveData gets a bitmap creative.
		banner.setVisibility(View.GONE);
		adSliderLayout.addView(banner);

		TextView disclaimer = new TextView(getApplicationContext());
		disclaimer.setTextColor(Color.parseColor("#FF999999"));
		disclaimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
		RelativeLayout.LayoutParams dlayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		dlayout.addRule(RelativeLayout.BELOW, 3);
		disclaimer.setLayoutParams(dlayout);
		disclaimer.setTag("line3");
		adSliderLayout.addView(disclaimer);

		// Two thin vertical rules at the right edge, the second drawn 3dp inside the first.
		View vtLine1 = new View(getApplicationContext());
		vtLine1.setId(99);
		vtLine1.setBackgroundColor(Color.parseColor("#999999"));
		RelativeLayout.LayoutParams v1layout = new RelativeLayout.LayoutParams(
				Globals.dpToPx(0.5f, getApplicationContext()),
				RelativeLayout.LayoutParams.MATCH_PARENT);
		v1layout.addRule(RelativeLayout.ALIGN_TOP, 1);
		v1layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		vtLine1.setLayoutParams(v1layout);
		adSliderLayout.addView(vtLine1);
		
		View vtLine2 = new View(getApplicationContext());
		vtLine2.setBackgroundColor(Color.parseColor("#999999"));
		RelativeLayout.LayoutParams v2layout = new RelativeLayout.LayoutParams(
				Globals.dpToPx(0.5f, getApplicationContext()),
				RelativeLayout.LayoutParams.MATCH_PARENT);
		v2layout.addRule(RelativeLayout.ALIGN_TOP, 1);
		v2layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		v2layout.setMargins(0, 0, Globals.dpToPx(3f, getApplicationContext()), 0);
		vtLine2.setLayoutParams(v2layout);
		adSliderLayout.addView(vtLine2);
		
		// A plain label with no click listener. Closing is done by the coordinate check in onTap,
		// which must keep matching where this label sits.
		TextView closeButton = new TextView(getApplicationContext());
		closeButton.setBackgroundColor(Color.parseColor("#000000"));
		closeButton.setGravity(Gravity.TOP | Gravity.RIGHT);
		closeButton.setText("X");
		closeButton.setTextColor(Color.parseColor("#FF999999"));
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8f);
		closeButton.setTypeface(Typeface.DEFAULT_BOLD);
		RelativeLayout.LayoutParams clayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Negative margins push the X slightly past the top-right corner.
		clayout.rightMargin = Globals.dpToPx(-1f, getApplicationContext());
		clayout.topMargin = Globals.dpToPx(-2f, getApplicationContext());
		clayout.addRule(RelativeLayout.ALIGN_TOP, 1);
		clayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton.setLayoutParams(clayout);
		adSliderLayout.addView(closeButton);

		adSliderLayout.setTag("slider");

		frame.addView(adSliderLayout);
		myView.put(id, adSliderLayout);

		Globals.debug("created ad slider layout");		
	}

	@Override
	public StandOutLayoutParams getParams(int id, Window window) {
		// Params are created once per id and then reused, so later changes to x, y, height and
		// maxY persist across calls.
		if(!myParams.containsKey(id)) {
			minimized.put(id, false);
			WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int dWidth = display.getWidth();
			int dHeight = display.getHeight();
			// Width is the shorter display side, so the window also fits after rotation. On a
			// 720x1280 display it is 720. Height starts at 0 until onReceiveData measures the
			// content.
			int bWidth = dWidth < dHeight ? dWidth : dHeight;
			StandOutLayoutParams params = new StandOutLayoutParams(id, bWidth, 0, 0, 0);
			params.maxX = 0;
			params.minY = 0;
			myParams.put(id, params);
		}
		return myParams.get(id);
	}

	@Override
	public void onStarted(Intent intent, int flags, int startId) {
		// register the unfriendly checker
		IntentFilter filter = new IntentFilter();
		filter.addAction(_unfriendlyAction);
		getApplicationContext().registerReceiver(unfriendlyHandler, filter);
		// register the orientation change listener
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		getApplicationContext().registerReceiver(orientationHandler, filter2);
	}
	
	private void setUnfriendlyAlarm() {
		AlarmManager amgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		Globals.debug("creating alarm to check for unfriendly apps in 3secs");
		Intent intent = new Intent(_unfriendlyAction);
		PendingIntent pi  = PendingIntent.getBroadcast(getApplicationContext(), _unfriendlyAlarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		long curElapsed = SystemClock.elapsedRealtime();
		// The frequency constant is scaled by 1000, so it is read as seconds. ELAPSED_REALTIME
		// counts time since boot and does not wake the device.
		long setDelay = curElapsed + (1000 * Globals.SLIDER_UNFRIENDLY_APP_CHECK_FREQ);
		amgr.set(AlarmManager.ELAPSED_REALTIME, setDelay, pi);
	}

	@Override
	public void onReceiveData(final int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {

		// Data for an id with no view is ignored.
		if(myView.containsKey(id)) {
			TextView line1 = (TextView)myView.get(id).findViewWithTag("line1");
			TextView line2 = (TextView)myView.get(id).findViewWithTag("line2");
			TextView line3 = (TextView)myView.get(id).findViewWithTag("line3");
			ImageView banner = (ImageView)myView.get(id).findViewWithTag("banner");
			Bitmap creative = (Bitmap)data.getParcelable("creative");
			int height = 0;
			// Content width is the window width minus the banner's 8dp right margin. AT_MOST with
			// an UNSPECIFIED height makes measure return each view's natural height.
			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((myParams.get(id).width-Globals.dpToPx(8f, getApplicationContext())), View.MeasureSpec.AT_MOST);
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

			line3.setText("Ad by " + Globals.getAppName(getApplicationContext()));
			
			boolean useText = creative == null;

			if(!useText) {
				try {
					line1.setVisibility(View.GONE);
					line2.setVisibility(View.GONE);
					banner.setVisibility(View.VISIBLE);
					int cwidth = creative.getWidth();
					int cheight = creative.getHeight();
					int bwidth = (myParams.get(id).width-Globals.dpToPx(8f, getApplicationContext()));					
					// Example: a 320x50 creative with bwidth 712 gives ratio 0.15625, bheight
					// round(111.25) = 111 and scale 2.225. The bitmap is scaled to keep its aspect
					// ratio.
					float ratio = (float)cheight/cwidth;
					int bheight = Math.round(ratio * bwidth);
					float scale = (float)bwidth/cwidth;
					// create a matrix for the manipulation
					Matrix matrix = new Matrix();
					// resize the bitmap
					matrix.postScale(scale, scale);
					Globals.debug("creative width: "+cwidth+", height: "+cheight+", ratio: "+ratio);
					Globals.debug("banner width: "+bwidth+", height: "+bheight);
					Bitmap scaled = Bitmap.createBitmap(creative, 0, 0, cwidth, cheight, matrix, true);
					RelativeLayout.LayoutParams blayout = (RelativeLayout.LayoutParams)banner.getLayoutParams();
					blayout.height = bheight;
					banner.setLayoutParams(blayout);
					banner.setImageBitmap(scaled);
					line3.measure(widthMeasureSpec, heightMeasureSpec);
					// Title and subtitle are hidden here, so the height is only the banner, the
					// disclaimer and the vertical padding.
					height = bheight + line3.getMeasuredHeight() + myView.get(id).getPaddingTop() + myView.get(id).getPaddingBottom();
				} catch(Exception ex) {
					Globals.debug(ex.toString());
					useText = true;
				}
			}
			
			if(useText) {
				line1.setVisibility(View.VISIBLE);
				line2.setVisibility(View.VISIBLE);
				banner.setVisibility(View.GONE);
	
				line1.setText(data.getString("line1"));
				line2.setText(data.getString("line2"));
	
				line1.measure(widthMeasureSpec, heightMeasureSpec);
				line2.measure(widthMeasureSpec, heightMeasureSpec);
				line3.measure(widthMeasureSpec, heightMeasureSpec);
				// The window height is the sum of the three measured text heights plus padding, so
				// the window fits its content.
				height = line1.getMeasuredHeight() + line2.getMeasuredHeight() + line3.getMeasuredHeight() + myView.get(id).getPaddingTop() + myView.get(id).getPaddingBottom();
			}

			urls.put(id, data.getString("url"));
			myParams.get(id).height = height;
			WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
			// Same lower bound as in orientationHandler: display height minus window height minus
			// the status bar height, when that resource exists.
			int maxY = wm.getDefaultDisplay().getHeight() - height;
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0)
				maxY -= getResources().getDimensionPixelSize(resourceId);			
			myParams.get(id).maxY = maxY;
			updateViewLayout(id, myParams.get(id));
			// Each new ad counts as untouched again, so the alarm check may minimize it.
			interacted.put(id, false);
			setUnfriendlyAlarm();
			// A minimized window is expanded again to show the new ad.
			if(minimized.get(id))
				setMinimized(id, (Window)myView.get(id).getParent().getParent(), myView.get(id), null, false);
			Globals.impression(getApplicationContext(), "slider_shown", null);
		}
	}

	@Override
	public int getFlags(int id) {
		// Adds the body-move and focus-disable flags to the base flags.
		return super.getFlags(id) | StandOutFlags.FLAG_BODY_MOVE_ENABLE | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE;
	}

	/**
	 * Animates the view first, then moves the window, so the content never jumps on screen. The
	 * view's x inside the window offsets the window's position while the window is moved.
	 */
	private void setMinimized(final int id, final Window window, final View view, MotionEvent event, boolean minimize) {
		StandOutLayoutParams params = myParams.get(id);
		if(minimize) {
			// Minimized window x leaves only the tab visible. Example at 3 px per dp: width 720,
			// tab 45 px, newX -675.
			final int newX = -1 * (params.width - Globals.dpToPx(_tabSizeDp, getApplicationContext()));
			Globals.debug("minimizing slider from x:"+params.x+" to x:"+newX);
			// Animates the view to the screen spot it will have once the window is moved to newX.
			// Window x plus view x = -width + tab = newX.
			ViewPropertyAnimator.animate(myView.get(id)).x(-1 * (params.width + params.x) + Globals.dpToPx(_tabSizeDp, getApplicationContext())).setDuration(200).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					try {
						Globals.debug("minimize animation complete");
						myParams.get(id).x = newX;
						// Registered before updateViewLayout so it sees the layout pass after the
						// window move; it then resets the view offset to 0 so the move is not
						// applied twice.
						window.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
									window.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								} else {
									window.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								}
								ViewPropertyAnimator.animate(myView.get(id)).x(0).setDuration(0).setListener(null);
								Globals.debug("repositioned view");
							}
						});
						updateViewLayout(id, myParams.get(id));
						// The flag is set only after the animation ends. The catch covers a window
						// closed mid-animation, when the map lookups return null.
						minimized.put(id, true);
					} catch(Exception ex) {
						Globals.debug(ex.toString());
					}
				}
			});
		} else {
			Globals.debug("maximizing slider from x:"+params.x+" to x:0");
			// First offsets the view instantly to params.x, so that after the window moves to x 0
			// the content still appears where the tab was.
			ViewPropertyAnimator.animate(myView.get(id)).x(params.x).setDuration(0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					Globals.debug("repositioned view");					
					myView.get(id).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							Globals.debug("maximize animation starting");
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								window.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							} else {
								window.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
							myParams.get(id).x = 0;
							updateViewLayout(id, myParams.get(id));							
							// Slides the content from the tab position to fully visible over 200
							// ms, and only then clears the minimized flag.
							ViewPropertyAnimator.animate(myView.get(id)).x(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									Globals.debug("maximize animation complete");
									minimized.put(id, false);
								}
							});
						}
					});
					// Setting the same layout params requests a layout pass, which fires the
					// listener above.
					myView.get(id).setLayoutParams(myView.get(id).getLayoutParams());
				}
			});
		}
	}

	@Override
	public void onMoveFinished(int id, Window window, View view, MotionEvent event, boolean wasTap) {
		// Taps are handled by onTap; only real drags count as interaction and can change state.
		if(!wasTap) {
			Globals.debug("move finished");
			interacted.put(id, true);
			try {
				StandOutLayoutParams params = myParams.get(id);
				int newX = -1 * (params.width - Globals.dpToPx(_tabSizeDp, getApplicationContext()));
				// Expanded: minimize once x drops below -threshold. Minimized: stay minimized
				// unless dragged right past newX + threshold. Example at 3 px per dp: width 720,
				// newX -675, threshold 150. An expanded window dropped at -200 minimizes, and a
				// minimized one dropped at -400 expands.
				if((!minimized.get(id) && params.x < -1 * Globals.dpToPx(_toggleStateThresholdDp, getApplicationContext())) || (minimized.get(id) && params.x < newX + Globals.dpToPx(_toggleStateThresholdDp, getApplicationContext()))) {
					// Impressions are logged only when the state actually changes. Either way
					// setMinimized snaps the window to its rest position.
					if(!minimized.get(id))
						Globals.impression(getApplicationContext(), "slider_minimized", null);
					setMinimized(id, window, view, event, true);
				} else {
					if(minimized.get(id))
						Globals.impression(getApplicationContext(), "slider_maximized", null);
					setMinimized(id, window, view, event, false);					
				}
			} catch(NullPointerException ex) {
				// the ad may have been closed while the view is still being manipulated
				// just ignore
			}
		}
	}

	@Override
	public Intent getPersistentNotificationIntent(int id) {
		return new Intent();
	}

	@Override
	public boolean onClose(int id, Window window) {
		// All per-id entries are dropped together, so later lookups for this id return null. The
		// NullPointerException handlers in the touch methods rely on that.
		myView.remove(id);
		myParams.remove(id);
		minimized.remove(id);
		interacted.remove(id);
		urls.remove(id);
		if(myView.isEmpty()) stopSelf();
		return false;
	}

	@Override
	public boolean onCloseAll() {
		// unregister broadcast receivers
		getApplicationContext().unregisterReceiver(unfriendlyHandler);
		getApplicationContext().unregisterReceiver(orientationHandler);
		return false;
	}

	@Override
	public void onTap(int id, Window window, View view, MotionEvent event) {
		Globals.debug("got tap at x:"+event.getX()+" y:"+event.getY());
		try {
			StandOutLayoutParams params = myParams.get(id);
			// Event coordinates are taken relative to the window. Example with width 720 and 75 px
			// for 25dp: a tap at x above 645 and y below 75 closes an expanded slider.
			if(!minimized.get(id) && event.getX() > params.width-Globals.dpToPx(_closeButtonAreaDp, getApplicationContext()) && event.getY() < Globals.dpToPx(_closeButtonAreaDp, getApplicationContext())) {
				Globals.impression(getApplicationContext(), "slider_closed", null);
				close(id);
			} else if(minimized.get(id)) {
				setMinimized(id, window, view, event, false);
			} else {
				try {
					Globals.debug("clicked url "+urls.get(id));
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// A new task is needed because the activity is started from a non-activity
					// context.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(urls.get(id)));
					getApplicationContext().startActivity(intent);
					// close for every click
					close(id);
				} catch(Exception ex) {
					// Any launch failure, such as no app handling the URL, is logged with its
					// message and the window stays open.
					Globals.impression(getApplicationContext(), "slider_click_error", ex.getMessage());
				}
			}
		} catch(NullPointerException ex) {
			// the ad may have been closed while the view is still being manipulated
			// just ignore
		}
	}
}
