/*
 * Opens SettingsFragment in MainActivity through the fragment-name extra and walks through the
 * notifications switch, the terms link and logout in one test. The switch is checked by reading
 * the stored user back and by starting NotificationIntentService with a fake push, then counting
 * posted notifications: none while the switch is off, one once it is back on. The terms link swaps
 * a WebViewFragment into the container, and back returns to settings. Logout shows a progress
 * dialog; after its network call fails it starts the login screen, finishes, and clears the stored
 * user.
 */
package com.gallanor.frankchat.controller.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.webkit.WebView;
import android.widget.TextView;

import com.gallanor.R;
import com.gallanor.frankchat.controller.activities.LoginActivity;
import com.gallanor.frankchat.controller.activities.MainActivity;
import com.gallanor.frankchat.controller.activities.MainActivityTest;
import com.gallanor.frankchat.controller.fcm.NotificationIntentService;
import com.gallanor.frankchat.model.vos.User;
import com.selbevik.easydriod.activities.EasydroidFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings as the drawer opens it, with a stored phone user. No backend answers here: the LOGOUT
 * call fails, and the local logout must follow all the same.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /** A new message's push, with the service started as Firebase starts it. */
    private static void push() {
        // Carries a title and body as notification extras, plus chat and creator ids.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.notification.title", "Chat")
                .putExtra("gcm.notification.body", "Hi").putExtra("chat_id", "7").putExtra("creator_user_id", "2");
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        Robolectric.buildService(NotificationIntentService.class, push).create().startCommand(0, 1);
    }

    @Test
    public void switchIsSavedAndSilencesPushesTermsOpenAndLogOutEndsOnLogin() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        MainActivityTest.storePhoneUser();
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra(EasydroidFragmentActivity.FRAGMENT_NAME, SettingsFragment.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Drains work the fragment posted during setup before its views are read.
        shadowOf(Looper.getMainLooper()).idle();

        SwitchCompat notifications = activity.findViewById(R.id.switch_notifications);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A stored phone user starts with notifications on.
        assertTrue(notifications.isChecked());
        // Each click toggles the switch and is expected to save the new value to the stored user
        // at once, as read back through getUser.
        notifications.performClick();
        assertFalse(User.getUser(context, true).notifications);
        push();
        // With the switch off the push posts nothing; the count is cumulative, so after switching
        // back on it reaches exactly one.
        assertEquals(0, shadowOf(manager).size());
        notifications.performClick();
        assertTrue(User.getUser(context, true).notifications);
        push();
        assertEquals(1, shadowOf(manager).size());

        // The terms link swaps in the web page; back is then pressed so the logout row is on
        // screen again.
        activity.findViewById(R.id.txt_terms).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WebViewFragment);
        WebView page = activity.findViewById(R.id.web_view);
        assertEquals("http://app-site.example/terms/", shadowOf(page).getLastLoadedUrl());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.txt_logout).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg);
        assertEquals(activity.getString(R.string.msg_logging_out), message.getText().toString());
        // The user stays until the LOGOUT call has ended, here by failing.
        assertNotNull(User.getUser(context, true));

        // Polls up to 400 times, 50 ms apart (about 20 seconds), for the failed call to end and
        // the login screen to start; peek leaves the intent in place for the get below.
        for (int i = 0; i < 400 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LoginFragment.class.getName(), next.getStringExtra(EasydroidFragmentActivity.FRAGMENT_NAME));
        assertTrue(activity.isFinishing());
        // The stored user is gone only after the call has ended.
        assertNull(User.getUser(context, true));
    }
}
