/*
 * Passes the WebView's page-load progress on to the hosting activity's window progress indicator.
 */
package com.velnonex.userapp;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ChromeClient extends WebChromeClient {
	private Activity activity = null;

	public ChromeClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);

		// WebView reports progress from 0 to 100, but Activity.setProgress takes 0 to 10000, so a
		// progress of 50 becomes 5000.
		activity.setProgress((newProgress * 100));
	}
}
