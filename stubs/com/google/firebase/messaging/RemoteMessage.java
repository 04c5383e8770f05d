// Stand-in for a Firebase Cloud Messaging push (push service, not served by the registry), made
// from the Bundle the push arrives with: "gcm.notification.title" and "gcm.notification.body" are
// the notification (none when both are absent); every other String entry is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String TITLE = "gcm.notification.title";
    private static final String BODY = "gcm.notification.body";

    private final Map<String, String> mData = new HashMap<>();
    private final Notification mNotification;

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Only title and body are left out here; FCM also drops its other reserved keys.
            if (value instanceof String && !key.equals(TITLE) && !key.equals(BODY))
                mData.put(key, (String) value);
        }
        String title = bundle.getString(TITLE);
        String body = bundle.getString(BODY);
        mNotification = title == null && body == null ? null : new Notification(title, body);
    }

    public Notification getNotification() {
        return mNotification;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
