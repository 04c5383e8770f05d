/*
 * Sets up process-wide client state when the app starts. The Firebase client gets the application
 * context, and the HttpEasyDroid client gets default headers and a JWT. initHttpEasyDroid is
 * public and static, so it can be called again with any Context, and each call rebuilds the header
 * map from whatever user is saved at that moment.
 */
package com.gallanor.frankchat.controller;

import android.app.Application;
import android.content.Context;

import com.gallanor.frankchat.controller.utils.DeviceId;
import com.gallanor.frankchat.model.shared_prefs.UserDataPrefs;
import com.gallanor.frankchat.model.vos.User;
import com.firebase.client.Firebase;
import com.selbevik.easydriod.server.HttpEasyDroid;
import com.selbevik.easydriod.utils.AppUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class FrankChatApp extends Application {
    private static final String TAG = "FrankChatApp";

    @Override
    public void onCreate() {
        super.onCreate();
        Firebase.setAndroidContext(this);
        initHttpEasyDroid(this);
    }

    public static void initHttpEasyDroid(final Context ctx) {
        String id = DeviceId.getDeviceId(ctx);
        String advertisingId = UserDataPrefs.getAdvertisingId(ctx);
        // The saved advertising id takes priority, and the device id is used only while
        // getAdvertisingId returns null.
        final String did = advertisingId != null ? advertisingId : id;

        // LinkedHashMap keeps the headers in insertion order, so the device headers come first and
        // any user headers follow them.
        Map<String, String> headers = new LinkedHashMap<String, String>() {
            {
                put("Device-Id", did);
                put("Device-Type", "android");
                put("Version", String.valueOf(AppUtils.getVersionCode(ctx)));
            }
        };
        User user = User.getUser(ctx);
        // With no saved user, only the device headers are sent and an earlier user's JWT is
        // cleared.
        if (user != null) {
            // Once a user is saved, the user id and access token go out as headers next to that
            // user's JWT.
            headers.put("User-Id", String.valueOf(user.id));
            headers.put("Access", user.accessToken);
            HttpEasyDroid.setJWT(user.jwtToken, "needle");
        } else {
            HttpEasyDroid.setJWT(null, "needle");
        }
        HttpEasyDroid.setDefaultHeaders(headers);
    }
}
