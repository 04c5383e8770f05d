package com.gallanor.frankchat.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gallanor.R;
import com.gallanor.backend.ChatBackend;
import com.gallanor.frankchat.controller.activities.LoginActivity;
import com.gallanor.frankchat.controller.activities.MainActivity;
import com.gallanor.frankchat.controller.fragments.LoginFragment;
import com.gallanor.frankchat.controller.fragments.MainTabsFragment;
import com.gallanor.frankchat.controller.fragments.WebViewFragment;
import com.gallanor.frankchat.model.responses.ChatResponse;
import com.gallanor.frankchat.model.vos.User;
import com.google.firebase.auth.FirebaseAuth;
import com.selbevik.easydriod.activities.EasydroidFragmentActivity;
import com.selbevik.easydriod.model.WebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The jobs end to end from the splash, against the backend's replacement on 127.0.0.1. Another
 * user's device, where one is needed, sends its own HTTP requests as the app would.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest extends Flows {

    /**
     * Logged out in full: the login form shows, no stored user, no Firebase user and no JWT key
     * left.
     */
    private void assertLoggedOutOn(LoginActivity login) {
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof LoginFragment);
        assertNull(User.getUser(context, true));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // No request signs with the JWT of the user who left.
        assertNull(WebService.JWT_KEY);
    }

    @Test
    public void guestEntersBackFromTheTermsGetsItsJwtAndLogsOutThroughTheDrawerPrompt() throws Exception {
        LoginActivity login = fromSplash(LoginActivity.class);
        // The form back from the terms page: its view is made anew and must still sign in.
        tap(login, R.id.layout_by_login_1);
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WebViewFragment);
        // Back pops the terms page and brings back the form with a new view.
        login.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        tap(login, R.id.txt_enter_as_guest);
        MainActivity main = next(login, MainActivity.class);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainTabsFragment);
        assertTrue(User.getUser(context).isAnonymous());
        // A guest has the sent page alone, with no tab strip.
        assertEquals(View.GONE, main.findViewById(R.id.layout_tabs).getVisibility());
        // The JWT arrives after the main screen is up, so it is awaited and not read at once.
        await(() -> User.getUser(context).jwtToken != null);
        // The stored JWT has to match the one the backend wrote to the database.
        assertEquals(jwtOf(User.getUser(context)), User.getUser(context).jwtToken);

        tap(main, R.id.txt_here);
        answer(R.id.btn_positive);
        assertLoggedOutOn(next(main, LoginActivity.class));
    }

    @Test
    public void phoneLoginByTypedCodeLoadsBothChatListsWithItsJwtAndLogsOutInSettings() throws Exception {
        User guest = guestElsewhere();
        // guestElsewhere left Firebase signed in as the guest; the phone login must start signed
        // out.
        FirebaseAuth.getInstance().signOut();

        // Typed with spaces; the user is stored as "+962795550001", as checked below.
        LoginActivity login = phoneLogin("79 555 0001");

        // Before the main screen is up: the guest writes to the new number, and the user's own
        // other device to the guest's code.
        User me = User.getUser(context, true);
        assertEquals("+962795550001", me.mobileNumber);
        // Both chats exist before the lists first load, so that load alone has to show them.
        ChatResponse in = post(ChatResponse.class, guest, "chat/start",
                "with_mobile_number", "+962795550001", "title", "From the guest");
        post(ChatResponse.class, guest, "chat/new-message", "chat_id", in.chat.id, "message", "Hi", "message_id", "g1");
        // Shares this user's id and access token, and reads the same JWT from the database.
        User myOtherDevice = otherDeviceOf(me);
        ChatResponse out = post(ChatResponse.class, myOtherDevice, "chat/start",
                "with_user_code", guest.code, "title", "To the guest");
        post(ChatResponse.class, myOtherDevice, "chat/new-message", "chat_id", out.chat.id, "message", "Hey", "message_id", "m1");

        MainActivity main = next(login, MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_tabs).getVisibility());
        // The JWT comes from the database; the lists then ask with it and show the chats.
        await(() -> shows(page(main, 0), "To the guest") && shows(page(main, 1), "From the guest"));
        // Both devices hold the same JWT, read from the user's one node in the database.
        assertEquals(myOtherDevice.jwtToken, User.getUser(context).jwtToken);
        // The received chat must not show on the sent page.
        assertFalse(shows(page(main, 0), "From the guest"));

        tap(main, R.id.menu_settings);
        // FRAGMENT_DELAY lets the settings screen replace the tabs before the logout tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EasydroidFragmentActivity.FRAGMENT_DELAY));
        tap(main, R.id.txt_logout);
        assertLoggedOutOn(next(main, LoginActivity.class));
    }

    @Test
    public void belowTheMinimumVersionTheUpdateDialogOpensTheStoreOrEndsTheApp() throws Exception {
        // A minimum of 2 puts the app below it for this test; tearDown clears it.
        System.setProperty(ChatBackend.MIN_VERSION_PROPERTY, "2");
        // A guest who logged in earlier and is still signed in to Firebase.
        guestElsewhere().save(context);
        MainActivity main = fromSplash(MainActivity.class);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg);
        assertEquals(main.getString(R.string.msg_force_update_message), message.getText().toString());

        answer(R.id.btn_positive);
        // The positive button opens the store page for this package and leaves the app running.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        assertFalse(main.isFinishing());

        // The negative button ends the app.
        answer(R.id.btn_negative);
        assertTrue(main.isFinishing());
    }
}
