// Stand-in for the OneSignal push SDK, a cloud service that needs Google's push servers and Play
// services: it keeps the tags that were sent and hands a tapped notification to the registered handler.
package com.onesignal;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class OneSignal {

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static class Builder {
        private NotificationOpenedHandler handler;

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public void init() {
            openedHandler = handler;
        }
    }

    private static NotificationOpenedHandler openedHandler;
    private static final Map<String, String> tags = new HashMap<>();

    public static Builder startInit(Context context) {
        // The context is ignored; the SDK uses it to start push registration.
        return new Builder();
    }

    public static void sendTags(JSONObject keyValues) {
        Iterator<String> keys = keyValues.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            sendTag(key, keyValues.optString(key));
        }
    }

    public static void sendTag(String key, String value) {
        tags.put(key, value);
    }

    // The tags that the push service holds for this device.
    public static Map<String, String> getTags() {
        // Returns the local map at once, whereas the SDK's getTags delivers the server's tags to a
        // callback.
        return tags;
    }

    // What the push service does when the user taps a notification that carries this data.
    public static void openNotification(JSONObject additionalData) {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification.payload.additionalData = additionalData;
        result.action.type = OSNotificationAction.ActionType.Opened;
        openedHandler.notificationOpened(result);
    }
}
