/*
 * Feeds WebView load events into MainActivity's static state: the started URL, loading indicators
 * cleared when a load finishes, and the offline state on errors.
 */
package com.velnonex.userapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebClient extends WebViewClient {
    /**
     * Set by any load error and never cleared in this class; while it is true, a finished load
     * does not leave the offline state.
     */
    public static boolean hasError = false;
    private Activity activity = null;

    public WebClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The offline page is skipped so that MainActivity.URL keeps the last real page for a
        // retry to reload.
        if (!MainActivity.noConnectionURL.equals(url)) {
            MainActivity.URL = url;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        MainActivity.imgSplash.setVisibility(View.GONE);
        MainActivity.progressBar.setVisibility(View.GONE);
        MainActivity.swipe.setRefreshing(false);
        if (!hasError) {
            MainActivity.handleInternet(false);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        hasError = true;
        MainActivity.handleInternet(true);
        MainActivity.showSnackBar("Unable to load the page");
    }
}
