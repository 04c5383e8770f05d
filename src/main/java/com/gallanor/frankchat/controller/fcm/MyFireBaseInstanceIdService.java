/*
 * Receives Firebase instance-ID token refreshes, logs the new token, and sends it through the
 * UPDATE_FIREBASE_TOKEN web service, but only when a user is logged in with notifications enabled.
 */
package com.gallanor.frankchat.controller.fcm;

import android.util.Log;

import com.gallanor.frankchat.controller.server.WebServices;
import com.gallanor.frankchat.model.vos.User;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.selbevik.easydriod.server.HttpEasyDroid;

public class MyFireBaseInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFireBaseInstanceIdService";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.i(TAG, refreshedToken);
        // isLoggedIn is checked first, so getUser is read only for a logged-in user; otherwise no
        // token is uploaded.
        if (!User.isLoggedIn(this) || !User.getUser(this).notifications)
            return;

        new HttpEasyDroid(WebServices.UPDATE_FIREBASE_TOKEN, null).call(new String[]{refreshedToken});
    }
}
