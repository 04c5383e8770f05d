package com.gallanor.frankchat.controller;

import static com.gallanor.frankchat.controller.LoginFlowTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.gallanor.R;
import com.gallanor.frankchat.controller.activities.LoginActivity;
import com.gallanor.frankchat.controller.activities.MainActivity;
import com.gallanor.frankchat.controller.fcm.MyFireBaseInstanceIdService;
import com.gallanor.frankchat.controller.fcm.NotificationIntentService;
import com.gallanor.frankchat.model.responses.ChatResponse;
import com.gallanor.frankchat.model.shared_prefs.UserDataPrefs;
import com.gallanor.frankchat.model.vos.User;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Pushes, the push token, the user's code and the advertising id, against the backend's replacement.
 * Native graphics, so Glide decodes the code image and the app saves a real PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceFlowTest extends Flows {

    /** This device's user as the phone login leaves it: signed in by the SMS code, logged in to the backend. */
    private User phoneUser(String number) throws Exception {
        // Saving makes this user the one the app finds on start, so MainActivity opens as a phone
        // user and not as a guest.
        User user = phoneUserElsewhere(number);
        user.save(context);
        return user;
    }

    /** The push a message brings, as the service is started with it. */
    private void push(User from, ChatResponse chat, String text) {
        // The "gcm.notification" extras carry the title and body; the rest are the message's data:
        // text, chat, chat token and sender.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", chat.chat.title).putExtra("gcm.notification.body", text)
                .putExtra("message", text).putExtra("chat_id", chat.chat.id).putExtra("chat_token", chat.chat.token)
                .putExtra("creator_user_id", String.valueOf(from.id));
        // Flags 0 and start id 1, as for a first start; the idle after it runs what the service
        // posted to the main thread.
        Robolectric.buildService(NotificationIntentService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPushRefreshesTheListsAndNotifiesItsTapTurnsToReceivedAndTheOpenChatGetsNone() throws Exception {
        User guest = guestElsewhere();
        phoneUser("+962795550002");
        // The controller is kept so the notification's tap can later reach this same activity as a
        // new intent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // An empty received list has no rows yet; the push for a new chat loads it all the same.
        await(() -> shows(page(main, 1), main.getString(R.string.error_no_data)));
        // Only the push tells this device about the chat; nothing else reloads the list here.
        ChatResponse first = post(ChatResponse.class, guest, "chat/start", "with_mobile_number", "+962795550002", "title", "First");
        push(guest, first, "Hello");
        await(() -> shows(page(main, 1), "First"));

        ChatResponse second = post(ChatResponse.class, guest, "chat/start", "with_mobile_number", "+962795550002", "title", "Second");
        push(guest, second, "Hi");
        // The event: the received list, not knowing the chat, loads again.
        await(() -> shows(page(main, 1), "Second"));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the chat id parsed as an int, so the chat ids here must
        // be numeric.
        Notification shown = shadowOf(manager).getNotification(Integer.parseInt(second.chat.id));
        assertEquals("Second", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi", shown.extras.getString(Notification.EXTRA_TEXT));
        // Android 8+ shows it only in a channel that exists; 12+ takes its tap only if immutable.
        assertNotNull(manager.getNotificationChannel(shown.getChannelId()));
        assertTrue(shadowOf(shown.contentIntent).isImmutable());
        // Page 0 is the sent list and page 1 the received one; the tap has to move the pager from
        // 0 to 1.
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Delivered to the running activity as a new intent, not as a new activity; a second of
        // looper time lets the page change finish.
        controller.newIntent(tap);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pager.getCurrentItem());
        // Cleared so that the last check counts only what the later push brings.
        manager.cancelAll();

        // The chat opened on screen: its pushes bring no notification.
        RecyclerView rows = page(main, 1).findViewById(R.id.rv);
        // Clicks the laid-out row that shows "Second"; a row not laid out is not among the
        // children and is never clicked.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (shows(rows.getChildAt(i), "Second"))
                rows.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Opening the chat sets the static open-chat id; the push below is for that same chat.
        assertEquals(second.chat.id, NotificationIntentService.sCurrentChatId);
        push(guest, second, "Again");
        assertEquals(0, shadowOf(manager).size());
    }

    /** A new push token, with the service started as Firebase starts it on a refresh. */
    private static String refreshToken() throws IOException {
        // Dropping the instance id makes the next getToken return a different token from the one
        // sent before.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        Robolectric.buildService(MyFireBaseInstanceIdService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        return FirebaseInstanceId.getInstance().getToken();
    }

    @Test
    public void aTokenRefreshIsSentForALoggedInUserWithNotificationsOnOnly() throws Exception {
        User me = guestElsewhere();
        me.save(context);
        // A guest with notifications on: the new token must reach the backend under this user's
        // id.
        String token = refreshToken();
        await(() -> token.equals(backend.pushTokenOf(me.id)));

        // Notifications off, then logged out: neither of the next two refreshes may change what
        // the backend holds.
        me.notifications = false;
        me.save(context);
        refreshToken();
        User.logout(context);
        refreshToken();
        // Nothing can be awaited when the check is that no request comes; the fixed pause lets a
        // stray request arrive first.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(token, backend.pushTokenOf(me.id));
    }

    @Test
    public void theDrawerShowsTheCodeALongPressCopiesItAndShareOffersTheDownloadedImage() throws Exception {
        User me = phoneUser("+962795550003");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("+962795550003", ((TextView) main.findViewById(R.id.txt_phone)).getText().toString());
        assertEquals("User Code : " + me.code, ((TextView) main.findViewById(R.id.txt_user_id)).getText().toString());
        // A long press on the code copies it as plain text into the first item of the clip.
        main.findViewById(R.id.layout_user_code).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(me.code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The image cached at the start is gone: share downloads it again.
        await(() -> User.getUser(context).localCodeImagePath != null);
        assertTrue(new File(User.getUser(context).localCodeImagePath).delete());
        // FileProvider keeps the roots it found in a static map, while each test has its own files dir.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        tap(main, R.id.txt_share_code);
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File saved = new File(User.getUser(context).localCodeImagePath);
        assertEquals("content://" + context.getPackageName() + "/pictures/" + saved.getName(), uri.toString());
        // The backend's 400 x 112 px image, which Glide scales to cover the 1024 px target.
        assertEquals(400 * 1024 / 112, ImageIO.read(saved).getWidth());
    }

    @Test
    public void theAdvertisingIdStoredAtTheStartIsTheDeviceIdOfEveryRequest() throws Exception {
        // The splash stores the advertising id before the login screen comes up.
        LoginActivity login = fromSplash(LoginActivity.class);
        String advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        await(() -> advertisingId.equals(UserDataPrefs.getAdvertisingId(context)));
        tap(login, R.id.txt_enter_as_guest);
        next(login, MainActivity.class);
        // Only the sent list's request is awaited; the login and config requests are expected to
        // be recorded by then.
        await(() -> backend.deviceIdAt("chat/get-sent") != null);
        assertEquals(advertisingId, backend.deviceIdAt("user/login"));
        assertEquals(advertisingId, backend.deviceIdAt("user/config"));
        assertEquals(advertisingId, backend.deviceIdAt("chat/get-sent"));
    }
}
