package com.velnonex.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.onesignal.OneSignal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = "http://127.0.0.1:8080/?AppId=1";

    @Before
    public void reset() {
        MainActivity.notifyURL = null;
        MainActivity.isPopup = false;
    }

    @Test
    public void startsOnlineOnTheSite() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("1", OneSignal.getTags().get("ResellerID"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgsplash).getVisibility());
    }
}
