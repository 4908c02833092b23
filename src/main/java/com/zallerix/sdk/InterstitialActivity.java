/*
 * Sets up a full-screen activity whose content is a webview covering the screen, with an X text
 * control pinned over its top right corner. A single runnable that finishes the activity is given
 * to both the X control and the InterstitialTask that loads the webview. When the activity is
 * started with the unlock-ad extra set to true, it first stores the current minute under the
 * last-unlock-ad key, and UnlockAdService reads that value to space out unlock ads.
 */
package com.zallerix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

public class InterstitialActivity extends Activity {

	/**
	 * Runs the stamp step before building the layout, so the time is recorded even though the page
	 * loads later.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Record when an unlock ad was last shown
		if (getIntent().getBooleanExtra(Globals.PREF_UNLOCKADPOP, false)) {
			SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// The stamp is in whole minutes since the epoch: milliseconds divided by 60000 and
			// truncated, so 90,000 ms is stored as 1. UnlockAdService compares its own current
			// time in the same unit.
			editor.putLong(Globals.PREF_LASTUNLOCKAD, new Date().getTime() / 60000);
			editor.commit();
		}

		// The X control runs this same runnable, and the task is handed it too, so closing always
		// goes through finish().
		final Runnable close = new Runnable() { @Override public void run() { finish(); } };
		RelativeLayout layout = getInterstitialLayout(this, close);
		setContentView(layout);

		//Load the AppWall into the webview
		new InterstitialTask().execute(this, layout.findViewWithTag("webview"), close);
	}

	/**
	 * Builds a full-size layout holding the AppWall webview, tagged "webview", and a close control
	 * that runs close.
	 */
	static RelativeLayout getInterstitialLayout(Context context, final Runnable close) {
		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		// The webview is added before the close control, so in the RelativeLayout's child order
		// the X is drawn on top of the webview.
		WebView webView = new WebView(context);
		webView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		// onCreate finds the webview by this tag in order to hand it to the task, so renaming the
		// tag breaks that lookup.
		webView.setTag("webview");
		layout.addView(webView);

		TextView closeButton = new TextView(context);
		closeButton.setText("X");
		closeButton.setTextColor(Color.parseColor("#ffffff"));
		closeButton.setBackgroundColor(Color.parseColor("#000000"));
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
		// The padding is 8dp converted to pixels, so the X keeps the same physical width at every
		// screen density. Vertical padding is zero.
		int padding = Globals.dpToPx(8f, context);
		closeButton.setPadding(padding, 0, padding, 0);
		RelativeLayout.LayoutParams clayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// These two rules pin the control to the parent's top right corner, over the full-size
		// webview.
		clayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		clayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton.setLayoutParams(clayout);
		closeButton.setTag("close");
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click only delegates, so the caller decides what closing means; in onCreate
				// that is finish().
				close.run();
			}
		});
		layout.addView(closeButton);

		return layout;
	}
}
