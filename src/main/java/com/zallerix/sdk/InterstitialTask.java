/*
 * Loads app wall HTML off the UI thread and displays it in a WebView supplied by the caller.
 * doInBackground takes the context, WebView and close callback, in that order, from its arguments
 * and then downloads the page. onPostExecute runs on the UI thread and either loads the page and
 * reports a shown impression, or reports a failure and runs the close callback.
 */
package com.zallerix.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;

class InterstitialTask extends AsyncTask<Object, Void, String> {

	/**
	 * These fields are set in doInBackground and read in onPostExecute; AsyncTask makes the
	 * background thread's writes visible to the UI thread.
	 */
	private Context context;
	private WebView webView;
	private Runnable close;

	// args: Context c, WebView webView, Runnable close
	protected String doInBackground(Object... args) {
		context = (Context) args[0];
		webView = (WebView) args[1];
		close = (Runnable) args[2];

		return downloadAppListHtml();
	}

	protected void onPostExecute(String appListHtml) {
		// Null covers every download failure: a non-200 status, a network error or a read error.
		// Each of these has already sent a detailed impression, and this adds a summary event.
		if (appListHtml == null) {
			Globals.impression(context, "SdkAppWallFailure", "0.4");

			close.run();
		} else {
			// The app wall host is used as the base URL, so relative links and resources in the
			// HTML resolve against it.
			webView.loadDataWithBaseURL("https://" + Globals.getAppWallDomain(),
										appListHtml, "text/html", null, null);
			Globals.impression(context, "SdkAppWallShown", "0.4");
		}
	}

	private String appListUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append("https://").append(Globals.getAppWallDomain()).append("/AppWall?")
				.append(Globals.getRequestQuery(context));
		return sb.toString();
	}

	private String downloadAppListHtml() {
		InputStream is = null;

		String result = null;
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
			// Sends the system's default http.agent string as the User-Agent, instead of the
			// client library's own.
			httpclient.getParams().setParameter(
					CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));
			HttpGet httpget = new HttpGet(appListUrl());
			HttpResponse response = httpclient.execute(httpget);

			// A non-200 status is thrown so that it takes the same catch path, which reports
			// html-AppWall-failed with the status code in the message.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new Exception(
						"Response from AppWall URL returned status code "
								+ response.getStatusLine().getStatusCode());
			}

			is = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// readLine strips line endings, so each line is terminated again with a newline.
				sb.append(line).append("\n");
			}
			result = sb.toString();
		} catch (Exception e) {
			Globals.impression(context, "html-AppWall-failed", e.getMessage());
			Globals.debug(e.toString());
		} finally {
			try {if (is != null) is.close();} catch (IOException ce) {}
		}

		return result;
	}
}
