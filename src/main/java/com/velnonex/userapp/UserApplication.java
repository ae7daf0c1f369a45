/*
 * Starts OneSignal when the process starts, registering a NotificationHandler that handles taps on
 * notifications.
 */
package com.velnonex.userapp;

import android.app.Application;

import com.onesignal.OneSignal;

public class UserApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new NotificationHandler(this))
                .init();
    }
}
