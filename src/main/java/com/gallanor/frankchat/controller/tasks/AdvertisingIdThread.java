/*
 * Fetches the Google Play advertising ID on its own thread, stores it in UserDataPrefs and then
 * reinitializes the HTTP layer. The work is done in run(), so callers must use start() to keep the
 * blocking lookup off the calling thread.
 */
package com.gallanor.frankchat.controller.tasks;

import android.content.Context;
import android.util.Log;

import com.gallanor.frankchat.controller.FrankChatApp;
import com.gallanor.frankchat.model.shared_prefs.UserDataPrefs;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdThread extends Thread {

    private static final String TAG = "AdvertisingIdThread";

    private Context mContext;

    public AdvertisingIdThread(Context context) {
        // Holding the application context keeps this thread, which may outlive its caller, from
        // pinning an Activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public void run() {
        super.run();
        processAdvertisingId();
    }

    private void processAdvertisingId() {
        // getAdvertisingIdInfo blocks and must not run on the main thread, which is why this sits
        // inside run().
        String advertisingId = fetchAdvertisingId();
        if(advertisingId != null) {
            UserDataPrefs.setAdvertisingId(mContext, advertisingId);
            // This runs only after the ID is stored, so anything initHttpEasyDroid reads from
            // UserDataPrefs sees the new value. On failure the HTTP layer is left as it was.
            FrankChatApp.initHttpEasyDroid(mContext);
            Log.i(TAG, "AdvertisingId: " + advertisingId);
        } else {
            Log.e(TAG, "Couldn't fetch AdvertisingId (null)");
        }
    }

    private String fetchAdvertisingId() {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
            // A null Info is treated the same as a failed lookup.
            return adInfo != null ? adInfo.getId() : null;
        } catch (IOException e) {
            Log.e(TAG, "IOException");
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e(TAG, "GooglePlayServicesNotAvailableException");
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            Log.e(TAG, "GooglePlayServicesRepairableException");
            e.printStackTrace();
        }
        // The three caught failures end up here as null. Any other exception escapes run() and
        // ends the thread.
        return null;
    }

}
