// Stand-in for Firebase Cloud Messaging's receiving service (push service, not served by the
// registry): a start command whose intent carries extras (the manifest's MESSAGING_EVENT) is a
// push; onMessageReceived gets new RemoteMessage(extras) on the main thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Main thread here; real FCM uses a worker.
        if (intent != null && intent.getExtras() != null)
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
