/*
 * Returns a per-install identifier. It is cached in memory, persisted in UserDataPrefs, and
 * created only when neither copy exists.
 */
package com.gallanor.frankchat.controller.utils;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.gallanor.frankchat.model.shared_prefs.UserDataPrefs;

import java.util.UUID;

public class DeviceId {

    private static final String TAG = "DeviceId";
    private static String uuid;

    public static String getDeviceId(Context context) {

        if (uuid == null) {

            // Step 1: Check if already generated
            uuid = UserDataPrefs.getDeviceId(context);

            // Step 2: Generate new ID
            if (uuid == null) {
                // Appending nanoseconds since boot to a random UUID makes a new ID even less
                // likely to repeat.
                uuid = UUID.randomUUID().toString() + "-" + SystemClock.elapsedRealtimeNanos();
                UserDataPrefs.setDeviceId(context, uuid);
            }

            Log.i(TAG, uuid);
        }

        return uuid;
    }
}
