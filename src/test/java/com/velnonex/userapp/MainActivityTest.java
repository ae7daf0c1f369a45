/*
 * Drives MainActivity under Robolectric and checks what the WebView is told to load. It covers the
 * start page, the offline page, retry and refresh, back through history and popups, the page's
 * JavaScript bridge and links from tapped notifications. MainActivity keeps this state in static
 * fields that the tests read and reset, and taps reach it through OneSignal.openNotification and
 * the handler that UserApplication registers.
 */
package com.velnonex.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.onesignal.OneSignal;

import java.lang.reflect.Field;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * ProgressShadow replaces Activity's own shadow for every test here, so setProgress calls are
 * recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ProgressShadow.class)
public class MainActivityTest {
    private static final String SITE = "http://127.0.0.1:8080/";
    /**
     * The address the app loads at start: the site with the AppId query that the app appends.
     */
    private static final String HOME = SITE + "?AppId=1";

    private MainActivity activity;
    private WebView webView;

    /**
     * These statics outlive a single test in the same process, so each test starts with no
     * notification link and no open popup.
     */
    @Before
    public void reset() {
        MainActivity.notifyURL = null;
        MainActivity.isPopup = false;
    }

    private void start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    /**
     * With no active network the app treats itself as offline, as the offline start test shows.
     */
    private void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /**
     * This is the last URL handed to loadUrl, which history moves leave unchanged;
     * webView.getUrl() follows those moves instead.
     */
    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Entries are added in order, so the last one becomes the current page.
     */
    private void history(String... urls) {
        for (String url : urls) {
            shadowOf(webView).pushEntryToHistory(url);
        }
    }

    /**
     * The object the activity exposed to page scripts as MyJSClient.
     */
    private MainActivity.MyJavascriptInterface bridge() {
        return (MainActivity.MyJavascriptInterface) shadowOf(webView).getJavascriptInterface("MyJSClient");
    }

    @Test
    public void startsOnlineOnTheSite() {
        start(null);
        assertEquals(HOME, loaded());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("1", OneSignal.getTags().get("ResellerID"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgsplash).getVisibility());
    }

    @Test
    public void startsOfflineOnTheOfflinePage() {
        goOffline();
        start(null);
        assertEquals(MainActivity.noConnectionURL, loaded());
    }

    @Test
    public void pageLoadsReportProgressHideTheSplashAndAFailureOffersRetry() {
        start(null);
        // From here on, the shadow runs the client's onPageStarted and onPageFinished on each
        // loadUrl, so WebClient sees this load.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl(SITE + "p2");
        shadowOf(Looper.getMainLooper()).idle();
        // 10000 is the top of Activity.setProgress's range, so the load was reported as complete.
        assertEquals(10000, ProgressShadow.progress);
        assertEquals(View.GONE, activity.findViewById(R.id.imgsplash).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertFalse(MainActivity.swipe.isRefreshing());
        assertEquals(SITE + "p2", MainActivity.URL);

        // A load error loads the offline page but keeps MainActivity.URL on p2, because WebClient
        // does not record the offline URL.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "failed", SITE + "p2");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WebClient.hasError);
        assertEquals(MainActivity.noConnectionURL, loaded());
        assertEquals(SITE + "p2", MainActivity.URL);

        // The snackbar's action is the retry: it reloads the saved URL and clears
        // WebClient.hasError.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(SITE + "p2", loaded());
        assertFalse(WebClient.hasError);
    }

    @Test
    public void pullToRefreshReloadsThePage() throws Exception {
        start(null);
        // Another page is loaded first, so the later check can pass only if the refresh issued a
        // new load.
        webView.loadUrl("about:blank");
        // the listener that a pull gesture ends in
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private, hence the reflection, which ties the test to that support-library
        // field name.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(MainActivity.swipe)).onRefresh();
        assertEquals(HOME, loaded());
    }

    @Test
    public void backClosesAPopupThroughTheBridge() {
        start(null);
        // An open popup turns off pull-to-refresh. Back then runs the popup's close script as a
        // javascript: URL instead of navigating.
        bridge().sendPopup(true, "sheet", "closeSheet()");
        assertFalse(MainActivity.swipe.isEnabled());
        activity.onBackPressed();
        assertEquals("javascript:closeSheet()", loaded());
        assertFalse(MainActivity.isPopup);
        bridge().sendPopup(false, "sheet", "closeSheet()");
        assertTrue(MainActivity.swipe.isEnabled());
    }

    @Test
    public void backGoesToTheNearestEarlierPageThatIsNotOffline() {
        start(null);
        history(SITE + "a", SITE + "b", SITE + "c", SITE + "d");
        activity.onBackPressed();
        assertEquals(SITE + "c", webView.getUrl());

        // Back from e must skip the offline entry behind it and land on c, two steps back, and
        // update MainActivity.URL too.
        history(MainActivity.noConnectionURL, SITE + "e");
        activity.onBackPressed();
        assertEquals(SITE + "c", webView.getUrl());
        assertEquals(SITE + "c", MainActivity.URL);

        // When offline, back loads the offline page instead of moving through history.
        goOffline();
        activity.onBackPressed();
        assertEquals(MainActivity.noConnectionURL, loaded());
    }

    @Test
    public void backWithNoHistoryAsksTwiceThenLeaves() {
        start(null);
        activity.onBackPressed();
        assertEquals("Please click back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorDialogRetryRendersAgain() {
        start(null);
        webView.loadUrl("about:blank");
        activity.showMessage("Error connecting to server. Please try again later");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME, loaded());
    }

    /**
     * Records the last setProgress value in a static field that is never reset; only the page-load
     * test reads it.
     */
    @Implements(Activity.class)
    public static class ProgressShadow extends ShadowActivity {
        static int progress;

        @Implementation
        protected void setProgress(int value) {
            progress = value;
        }
    }

    @Test
    public void bridgeCallsFromThePage() {
        start(null);
        history(SITE + "a", SITE + "b");
        bridge().sendBack();
        assertEquals(SITE + "a", webView.getUrl());

        bridge().showLoading();
        // showLoading's toast uses a TextView as its custom view, hence the cast.
        assertEquals("Loading...", ((TextView) ShadowToast.getLatestToast().getView()).getText());

        bridge().sendOneSignalTags("City", "Pune");
        bridge().setUserIdTag("42");
        assertEquals("Pune", OneSignal.getTags().get("City"));
        assertEquals("42", OneSignal.getTags().get("UserId"));
    }

    @Test
    public void tappedNotificationOpensItsLink() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The link is sent URL-encoded; the handler must decode it and start MainActivity in a
        // new, cleared task.
        OneSignal.openNotification(new JSONObject().put("link", URLEncoder.encode(SITE + "p/7", "UTF-8")));
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        start(intent);
        assertEquals(SITE + "p/7?AppId=1", loaded());

        // A link equal to the site itself, or no link at all, leaves notifyURL null, and the page
        // opened next is the plain home page.
        OneSignal.openNotification(new JSONObject().put("link", SITE));
        assertNull(MainActivity.notifyURL);
        OneSignal.openNotification(new JSONObject());
        assertNull(MainActivity.notifyURL);
        start(shadowOf(application).getNextStartedActivity());
        assertEquals(HOME, loaded());
    }
}
