/*
 * Shows one dialog whose title, message and button labels come from the intent extras title,
 * message, declineButton and acceptButton, with web URLs in the message turned into tappable
 * links. Either button stores the user's ad setting, sets PREF_OPTED so the prompt counts as
 * answered, and reports an opt_out or opt_in impression. Any dismissal of the dialog finishes the
 * activity.
 */
package com.zallerix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Window;
import android.widget.TextView;

public class OptInActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		// requestWindowFeature must come before any content is set; this activity sets none of its
		// own.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		String title = getIntent().getStringExtra("title");
		String message = getIntent().getStringExtra("message");
		String declineButton = getIntent().getStringExtra("declineButton");
		String acceptButton = getIntent().getStringExtra("acceptButton");
		
		// The message extra is required here, because SpannableString needs non-null text.
		SpannableString messageLinks = new SpannableString(message);
		Linkify.addLinks(messageLinks, Linkify.WEB_URLS);
		
		//Opt out dialog setup
		final AlertDialog optOutDlg = new AlertDialog.Builder(this).create();
		optOutDlg.setTitle(title);
		optOutDlg.setMessage(messageLinks);
		
		optOutDlg.setButton(DialogInterface.BUTTON_NEGATIVE, declineButton, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dlg, int which) {  
				//Opt out users from ads
				ZalleRixAPI.setAdsEnabledForUser(OptInActivity.this, false);
				
				//Set opt message as shown
				SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(Globals.PREF_OPTED, true);
				// commit writes synchronously, so PREF_OPTED is saved before the dialog dismisses
				// and the activity finishes.
				editor.commit();
				
				//Reporting impression
				Globals.impression(OptInActivity.this, "opt_out", null);
			}
		});
		
		optOutDlg.setButton(DialogInterface.BUTTON_POSITIVE, acceptButton, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dlg, int which) {  
				//Opt users in to ads
				ZalleRixAPI.setAdsEnabledForUser(OptInActivity.this, true);
				
				//Set opt message as shown
				SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(Globals.PREF_OPTED, true);
				editor.commit();
				
				//Reporting impression
				Globals.impression(OptInActivity.this, "opt_in", null);
			}
		});
		
		// This only disables dismissal by outside touches; the back key can still cancel the
		// dialog, which finishes the activity without storing a choice or PREF_OPTED.
		optOutDlg.setCanceledOnTouchOutside(false);
		optOutDlg.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				finish();
			}
		});
		optOutDlg.show();
		
		// The message view exists only after show() has built the dialog; LinkMovementMethod makes
		// the Linkify spans respond to taps.
		TextView messageText = (TextView)optOutDlg.findViewById(android.R.id.message);
		messageText.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
