/*
 * Checks that with scrolling off the view passes a down-touch on, neither intercepting nor
 * handling it, and that with scrolling back on the view takes the touch again.
 */
package com.velnonex.userapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomScrollViewTest {

    @Test
    public void scrollingOffTakesNoTouchesAndOnGivesThemBack() {
        CustomScrollView scroll = new CustomScrollView(RuntimeEnvironment.getApplication());
        // Gives the view content, so that with scrolling on the touch has something to scroll.
        scroll.addView(new View(RuntimeEnvironment.getApplication()));
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);

        scroll.setScrolling(false);
        assertFalse(scroll.onInterceptTouchEvent(down));
        assertFalse(scroll.onTouchEvent(down));

        scroll.setScrolling(true);
        assertTrue(scroll.onTouchEvent(down));
    }
}
