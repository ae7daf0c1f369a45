/*
 * A ScrollView whose scrolling can be switched off at runtime. While the flag is false, it neither
 * intercepts touches from its children nor handles them itself, so gestures pass on to other
 * views.
 */
package com.velnonex.userapp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    /**
     * Starts true, so the view behaves as a plain ScrollView until setScrolling(false) is called.
     */
    private boolean enableScrolling = true;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomScrollView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The short-circuit keeps the superclass from seeing the event at all while scrolling is
        // disabled, so it never starts tracking a drag.
        return this.scrollingEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return this.scrollingEnabled() && super.onTouchEvent(ev);
    }

    private boolean scrollingEnabled() {
        return enableScrolling;
    }

    public void setScrolling(boolean scrolling) {
        this.enableScrolling = scrolling;
    }

}
