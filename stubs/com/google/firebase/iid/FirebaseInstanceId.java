// Stand-in for Firebase Instance ID (the push service's device registration, not served by the
// registry): one random token for the process, kept until deleteInstanceId.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private String mToken;

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public synchronized String getToken() {
        if (mToken == null)
            mToken = UUID.randomUUID().toString();
        return mToken;
    }

    /**
     * Never throws here, unlike the real call.
     */
    public synchronized void deleteInstanceId() throws IOException {
        mToken = null;
    }
}
