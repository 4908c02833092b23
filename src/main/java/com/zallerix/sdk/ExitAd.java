package com.zallerix.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallerix.slider.StandOutWindow;
import com.zallerix.slider.ui.Window;

public class ExitAd extends StandOutWindow {
    // container
    private LinearLayout myView;
    
    private StandOutLayoutParams myParams;
    
	// the return value of this method is used as the default notification
    // title for this window
	@Override
    public String getAppName() {
        return Globals.getAppName(getApplicationContext());
    }    

	// broadcast listener for device configuration (orientation) changes
	private BroadcastReceiver orientationHandler = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            Globals.debug("orientation change detected, repositioning interstitial");
            
    		// Get the current display size and apply it to the window
    		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
    		int dWidth = display.getWidth();
    		int dHeight = display.getHeight();
    		     
    		// Set new params, and try to update window's layout
			myParams = new StandOutLayoutParams(Globals.EXIT_AD_WINDOW_ID, dWidth, dHeight, 0, 0);
			// If the layout update throws, the whole service is stopped rather than leaving a
			// mis-sized overlay.
			try {
				updateViewLayout(Globals.EXIT_AD_WINDOW_ID, myParams);
			} catch (Exception ex) {
				Globals.debug("exit ad service failed orientation change");
				stopSelf();
			}
            
		}
	}; 	
	
	// method that gets invoked when the window starts up
	@Override
	public void onStarted(Intent intent, int flags, int startId) {
		IntentFilter f = new IntentFilter();
	    // The receiver is registered on the application context, so onClose must unregister it
	    // from the same context.
	    f.addAction(Intent.ACTION_CONFIGURATION_CHANGED);	    
	    
	    // Register the orientation handler
	    getApplicationContext().registerReceiver(orientationHandler, f);   
	}	
		
	// fill in any details dynamically at runtime
	@Override
	public void createAndAttachView(int id, FrameLayout frame) {
	    // Both the interstitial's close action and its task end by closing every window of this
	    // service.
	    final Runnable close = new Runnable() { @Override public void run() { closeAll(); } };
		
		myView = new LinearLayout(getApplicationContext());
	    myView.setOrientation(LinearLayout.VERTICAL);
        // Construct text bar
		TextView titleBar = new TextView(getApplicationContext());
		int padding = Globals.dpToPx(4, getApplicationContext());
		titleBar.setPadding(padding, padding/2, padding, padding/2);
		titleBar.setBackgroundColor(Color.parseColor("#000000"));
		titleBar.setTextColor(Color.parseColor("#ffffff"));
		titleBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		LinearLayout.LayoutParams tparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleBar.setLayoutParams(tparams);
		titleBar.setText("Ad by " + Globals.getAppName(getApplicationContext()));
        
        myView.addView(titleBar);
		
		// The cast requires getInterstitialLayout to supply RelativeLayout.LayoutParams, or a
		// ClassCastException is thrown.
		RelativeLayout interstitial = InterstitialActivity.getInterstitialLayout(getApplicationContext(), close); {
			RelativeLayout.LayoutParams ilayout = (RelativeLayout.LayoutParams)interstitial.getLayoutParams();
			
			// Leave a bottom margin the height of the status bar
	        int mbottom = 0;
	        // status_bar_height is looked up by name in the android package. If the lookup fails,
	        // the id is 0 and no margin is added.
	        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	        if (resourceId > 0) {
	            mbottom = getResources().getDimensionPixelSize(resourceId);
	        }			
			
			ilayout.setMargins(0, 0, 0, mbottom);
			interstitial.setLayoutParams(ilayout);
		}
		
		myView.addView(interstitial);
		
		frame.addView(myView);
		
        // Load SDK url using async task
		new InterstitialTask().execute(
				getApplicationContext(),
       			myView.findViewWithTag("webview"),
       			close);
		
		Globals.debug("created exit ad layout");
	}

	// window params covering the whole display
	@Override
	public StandOutLayoutParams getParams(int id, Window window) {	
		// Params are computed once from the display size and cached. Only the orientation receiver
		// replaces them.
		if (myParams == null) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
			int dWidth = display.getWidth();
			int dHeight = display.getHeight();		
			
			myParams = new StandOutLayoutParams(id, dWidth, dHeight, 0, 0);
		}
		
		return myParams;
	}
	
	// called when a close window intent gets sent
	@Override
	public boolean onClose(int id, Window window) {	
		// Unregister the orientation handler
	    try {
	    	// unregisterReceiver throws IllegalArgumentException when the receiver is not
	    	// registered. The catch keeps a repeated close from crashing.
	    	getApplicationContext().unregisterReceiver(orientationHandler);
	    } catch (Exception ex) {
	    	Globals.debug("oops, unregistered orientation handler more than once");
	    }  		
		
		stopSelf();
		return false;
	}	
	
	@Override
	public boolean onCloseAll() {
		stopSelf();
		return false;
	}
	
}
