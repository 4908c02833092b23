package com.zallerix.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Provides handling for banner ads. 
 */

public class ZalleRixBanner extends RelativeLayout {

	// context used to create the webview
	private Context _context;
	
	public ZalleRixBanner(Context context) {
		super(context);
		_context = context;
	}

	public ZalleRixBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
	}

	public ZalleRixBanner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_context = context;
	}	
	
    // *****************************************************************************************************
    // PUBLIC METHODS
    // *****************************************************************************************************		
	
	/**
	 * Makes the banner ad visible and clickable. 
	 */
	public void showAd() {
		// Each call adds another WebView, so calling showAd twice stacks two ads in the banner.
		final WebView wv = new WebView(_context);
		
		// Create relative layout params so that we can write the ad within the banner frame
        RelativeLayout.LayoutParams webviewLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        // Make sure the webview stretches to fill the parent frame
        wv.setLayoutParams(webviewLP);
        wv.setPadding(0, 0, 0, 0);
        
        // Enable javascript
        wv.getSettings().setJavaScriptEnabled(true);
        
        // Handle link override
        wv.setWebViewClient(new WebViewClient() {
        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        		Globals.debug("error in webview - setting view visibility to GONE");
        		view.setVisibility(View.GONE);
        	}	        	
        	
        	@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
        		Globals.debug("url override");
        		// If this is the ad server URL, load as usual
        		String host = Uri.parse(url).getHost();
        		// Only pages on the ad server domain load inside the banner, and returning false
        		// lets the WebView load them. Such a page is hidden when its title contains
        		// "error" in any case.
        		if (host != null && host.equals(Globals.getAdServerDomain())) {
        			String title = view.getTitle();
        			if (title != null && title.toLowerCase().contains("error")) {
            			Globals.debug("error in title - setting view visibility to GONE");
        				view.setVisibility(View.GONE);
        			}
        			return false;
        		}
        		// Reloading keeps the banner on the ad page while the clicked URL opens
        		// externally. Returning true cancels the in-view navigation.
        		view.reload();
        		// Open URL using an intent so the user goes to an external browser
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The banner may have been made with a non-activity context
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                	view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                	Globals.debug("no app opens " + url);
                }
                return true;
            }
        });     
        
        // Use the ViewTreeObserver to get the webview's size before loadUrl
        wv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener () {
			@Override
			public void onGlobalLayout() {
                // Remove this OnGlobalLayoutListener after we get the size
                // of wv so that no further layout changes trigger this event
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    wv.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
                }
                else {
                    wv.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
                }
                DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
                
                // Convert the Width and Height of wv from pixel to dp
                int widthInDp = Globals.pxToDp(wv.getWidth(), _context);
                int heightInDp = Globals.pxToDp(wv.getHeight(), _context);
                // xdpi is physical pixels per inch along the x axis, sent as the dp parameter
                // rather than a density scale factor.
                float dp = metrics.xdpi;
                                
                // Load query string (URL) in the webview
                wv.loadUrl(getQueryString(heightInDp, widthInDp, dp));
                
                Globals.debug("height dp " + String.valueOf(heightInDp));
	        	Globals.debug("width dp " + String.valueOf(widthInDp));
	        	Globals.debug("xdpi " + String.valueOf(metrics.xdpi));
			}
        });

        wv.setBackgroundColor(Color.TRANSPARENT);
        
        // Set Layer Type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        // And finally, add webview to main view (RelativeLayout). This triggers the ViewTreeObserver's onGlobalLayout()
        addView(wv);
        
        Globals.debug("after adding the webview");
	}
	
	// *****************************************************************************************************
    // PRIVATE METHODS
    // *****************************************************************************************************	
	
	/**
	 * Builds the query string for passing parameters to the ad server
	 */
	private String getQueryString(int height, int width, float dpi) {
		StringBuilder sb = new StringBuilder();
		
		// No time zone is set, so dt is device local time with no offset, unlike UserClass, which
		// uses GMT.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String time = sdf.format(new Date());
        
		// Base request query
		sb.append("https://").append(Globals.getAdServerDomain()).append("/ad/banner?")
		  .append(Globals.getRequestQuery(_context))
		  .append("&opt=1")
		  .append("&ad_d=1")
		  .append("&dt=").append(time)
		  .append("&hp=" + String.valueOf(height))
		  .append("&wp=" + String.valueOf(width))
		  .append("&dp=" + String.valueOf(dpi));
		
		Globals.debug(sb.toString());
		
		return sb.toString();
	}
	
	private int getWidthInDips() {
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// Integer truncation applies, e.g. 1080 px / 3.0 density gives 360.
		return (int) (metrics.widthPixels / metrics.density);
	}
	
	private int getHeightInDips() {
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		return (int) (metrics.heightPixels / metrics.density);
	}	
}
