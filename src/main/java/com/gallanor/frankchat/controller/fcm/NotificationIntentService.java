/*
 * Handles incoming Firebase push messages. A message without a notification payload, or one whose
 * chat_id equals sCurrentChatId, is dropped. Otherwise the data fields are copied both into
 * launch-Intent extras and into a NotificationVO. The VO is posted on the EventBus so open chat
 * lists can update. Unless the stored user has notifications off, a system notification that opens
 * MainActivity is shown on channel "0". onMessageReceived wraps the work so that any exception is
 * printed rather than thrown out of the service.
 */
package com.gallanor.frankchat.controller.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.gallanor.R;
import com.gallanor.frankchat.controller.activities.MainActivity;
import com.gallanor.frankchat.controller.events.NotificationEvent;
import com.gallanor.frankchat.model.vos.NotificationVO;
import com.gallanor.frankchat.model.vos.User;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;

public class NotificationIntentService extends FirebaseMessagingService {
    private static final String TAG = "NotificationIntentService";
    /**
     * Pushes whose chat_id equals this are dropped before the event post or any notification;
     * while it is null no message matches.
     */
    public static String sCurrentChatId;

    private Context mContext = this;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("TAG", "notification received");
        try {
            // Any exception thrown while handling is printed and swallowed, so one bad message
            // does not end the service.
            handleMessageReceived(remoteMessage);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleMessageReceived(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Data-only messages are ignored entirely, including the EventBus post.
        if (notification == null) {
            return;
        }

        Intent intent = new Intent(this, MainActivity.class);
        // ACTION_MAIN with CATEGORY_LAUNCHER makes the tap open MainActivity like a launcher
        // start.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        String chatId = remoteMessage.getData().get("chat_id");
        // Checked before the event post, so the open chat gets neither a list update nor a
        // notification; a null chat_id never matches and carries on.
        if (chatId != null && chatId.equals(sCurrentChatId)) {
            return;
        }
        // Keys absent from the data map give null extras.
        intent.putExtra(NotificationVO.EXTRA_MESSAGE, remoteMessage.getData().get("message"));
        intent.putExtra(NotificationVO.EXTRA_CHAT_ID, chatId);
        intent.putExtra(NotificationVO.EXTRA_CHAT_TOKEN, remoteMessage.getData().get("chat_token"));
        intent.putExtra(NotificationVO.EXTRA_CREATOR_USER_ID, remoteMessage.getData().get("creator_user_id"));
        intent.putExtra(NotificationVO.EXTRA_CODE, remoteMessage.getData().get("code"));
        intent.putExtra(NotificationVO.EXTRA_MOBILE_NUMBER, remoteMessage.getData().get("mobile_number"));

        NotificationVO notificationVO = new NotificationVO();
        notificationVO.message = remoteMessage.getData().get("message");
        notificationVO.chatId = chatId;
        notificationVO.chatToken = remoteMessage.getData().get("chat_token");
        notificationVO.creatorUserId = remoteMessage.getData().get("creator_user_id");
        notificationVO.code = remoteMessage.getData().get("code");
        notificationVO.mobileNumber = remoteMessage.getData().get("mobile_number");


        // Posted before the notifications setting is checked; with EventBus's default posting
        // mode, subscribers run on this service thread and must switch to the main thread
        // themselves.
        EventBus.getDefault().post(new NotificationEvent(NotificationIntentService.class,
                notificationVO));

        // With notifications switched off in Settings the event still updates open lists, but no
        // system notification is shown.
        User user = User.getUser(this);
        // A null user, with nobody stored, does not stop the notification.
        if (user != null && !user.notifications)
            return;

        // One PendingIntent a chat: FLAG_UPDATE_CURRENT replaces the extras with that chat's newest
        // message only.
        PendingIntent pendingIntent = PendingIntent.
                getActivity(this, chatId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Channel id "0" matches the channel created just before notify.
        Notification myNotification = new NotificationCompat.Builder(this, "0")
                .setSmallIcon(R.drawable.logo_large)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setContentIntent(pendingIntent)
                .build();

        // Auto-cancel removes the notification once it is tapped.
        myNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Android 8+ shows a notification only in a channel that exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                notificationManager.createNotificationChannel(new NotificationChannel("0",
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            // A missing chat_id throws at the PendingIntent and a non-numeric one here, and either
            // is caught above, so no notification is shown. The id is folded like Long.hashCode: 5
            // gives 5, and 2^32+1 gives 0 here, so each chat keeps one notification slot.
            long id = Long.parseLong(chatId);
            notificationManager.notify((int) (id ^ (id >>> 32)), myNotification);
        }
    }
}
