/*
 * Handles a tapped push notification by turning the link in its additional data into
 * MainActivity's start URL, then relaunching MainActivity in a fresh task.
 */
package com.velnonex.userapp;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.net.URLDecoder;

import org.json.JSONObject;

public class NotificationHandler implements OneSignal.NotificationOpenedHandler {

    private Application application;

    public NotificationHandler(Application a){
        application = a;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        OSNotificationAction.ActionType actionType = result.action.type;
        JSONObject data = result.notification.payload.additionalData;
        String link;

        try {
            link = URLDecoder.decode(data.getString("link"), "UTF-8");
            MainActivity.notifyURL = Uri.parse(link).buildUpon().appendQueryParameter("AppId", "1").build().toString();

            // An empty link, or one equal to the domain, clears notifyURL so the default start URL
            // is used.
            if (link.length() > 0 && !link.equals(application.getString(R.string.domain))) {
                startApp();
            } else {
                MainActivity.notifyURL = null;
                startApp();
            }

        } catch (Exception e) {
            // Missing data, a missing link key or a bad encoding also fall back to the default
            // page.
            e.printStackTrace();
            MainActivity.notifyURL = null;
            startApp();
        }
    }

    private void startApp() {
        // CLEAR_TASK with NEW_TASK discards the existing task, so MainActivity is created anew and
        // reads notifyURL in connectToServer; NEW_TASK is also required when starting from an
        // Application context.
        Intent intent = new Intent(application, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
    }
}
