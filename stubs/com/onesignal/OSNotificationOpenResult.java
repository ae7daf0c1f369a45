// Stand-in for the OneSignal push SDK: what a tapped notification hands to the app.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification = new OSNotification();
    public OSNotificationAction action = new OSNotificationAction();
}
