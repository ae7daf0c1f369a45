/*
 * Runs ForceUpdate through its lifecycle with a JSON array in the params extra, then checks the
 * texts and both buttons. The IsForceUpdate flag decides whether close shows. Close drops any
 * pending notification link and opens MainActivity. Update opens the store app's link, or the
 * store website when no activity can take that link.
 */
package com.velnonex.userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateTest {

    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * click listeners are set.
     */
    private ForceUpdate start(String params) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForceUpdate.class).putExtra("params", params);
        return Robolectric.buildActivity(ForceUpdate.class, intent).setup().get();
    }

    @Test
    public void showsItsTextsAndHidesCloseWhenTheUpdateIsForced() {
        ForceUpdate activity = start("[{\"IsForceUpdate\":1}]");
        TextView text = activity.findViewById(R.id.updatetxt);
        assertTrue(text.getText().toString().contains("to the Velnonex and other resellers"));
        Typeface font = text.getTypeface();
        // The texts use a loaded font, and one Typeface instance is shared by all three views.
        assertNotEquals(Typeface.DEFAULT, font);
        assertSame(font, ((TextView) activity.findViewById(R.id.upd_msg)).getTypeface());
        assertSame(font, ((TextView) activity.findViewById(R.id.upd_title)).getTypeface());
        assertEquals(View.GONE, activity.findViewById(R.id.cancel).getVisibility());

        // A flag of 0 and params that do not parse both leave close visible, so only a parsed 1
        // hides it.
        assertEquals(View.VISIBLE, start("[{\"IsForceUpdate\":0}]").findViewById(R.id.cancel).getVisibility());
        assertEquals(View.VISIBLE, start("not json").findViewById(R.id.cancel).getVisibility());
    }

    @Test
    public void closeOpensTheHomePage() {
        // A pending link is set so that the test can see close clear it.
        MainActivity.notifyURL = "http://127.0.0.1:8080/p/7?AppId=1";
        ForceUpdate activity = start("[{\"IsForceUpdate\":0}]");
        activity.findViewById(R.id.cancel).performClick();
        assertNull(MainActivity.notifyURL);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateOpensTheStoreOrElseTheWebStore() {
        ForceUpdate activity = start("[{\"IsForceUpdate\":1}]");
        // Robolectric does not check by default whether any activity handles an intent, so the
        // market link is simply recorded as started.
        activity.findViewById(R.id.update).performClick();
        assertEquals("market://details?id=com.velnonex.userapp",
                shadowOf(activity).getNextStartedActivity().getDataString());

        String web = "https://play.google.com/store/apps/details?id=com.velnonex.userapp";
        // A browser is registered for the store website only. With activity checks turned on,
        // starting the market link now throws ActivityNotFoundException, and the activity must
        // then fall back to the website.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.update).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
