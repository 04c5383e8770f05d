/*
 * Robolectric tests of MainActivity's drawer. Each test first saves a user with User.save, and
 * only then builds MainActivity, which shows a phone user's number and code in the drawer header
 * or, for a guest, a prompt to get an account. The phone-user test moves between screens through
 * the private tap helper, which reads the activity field, so that field must be set before tap is
 * called. It also pauses and stops the activity in the middle of a move, to check that the move
 * waits until the activity is started and resumed again.
 */
package com.gallanor.frankchat.controller.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.gallanor.R;
import com.gallanor.frankchat.controller.fragments.BlockListFragment;
import com.gallanor.frankchat.controller.fragments.ContactListFragment;
import com.gallanor.frankchat.controller.fragments.MainTabsFragment;
import com.gallanor.frankchat.controller.fragments.SettingsFragment;
import com.gallanor.frankchat.model.vos.User;
import com.selbevik.easydriod.activities.EasydroidFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by each test right after the activity is built; tap uses it and has no activity of its
     * own.
     */
    private MainActivity activity;

    private Fragment tap(int menuEntry) {
        activity.findViewById(menuEntry).performClick();
        // A drawer move takes effect only once FRAGMENT_DELAY has passed on the main looper, so
        // the container is read after that much looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EasydroidFragmentActivity.FRAGMENT_DELAY));
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** A phone user as LOGIN stores it, with the JWT already there and the code image saved. */
    public static User storePhoneUser() {
        User user = new User();
        user.id = 3;
        user.signInProvider = User.PROVIDER_PHONE;
        user.mobileNumber = "+962790000000";
        user.code = "AB12CD";
        user.accessToken = "access";
        user.jwtToken = "jwt";
        user.localCodeImagePath = "/";
        // MainActivity reads the stored user while it is being set up, so the save must come
        // before buildActivity.
        user.save(RuntimeEnvironment.getApplication());
        return user;
    }

    @Test
    public void drawerMovesBetweenContactsMessagesSettingsAndBlocked() {
        storePhoneUser();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the work that setup left on the main looper before the container and header are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainTabsFragment);
        assertEquals("+962790000000", ((TextView) activity.findViewById(R.id.txt_phone)).getText().toString());
        assertEquals("User Code : AB12CD", ((TextView) activity.findViewById(R.id.txt_user_id)).getText().toString());

        assertTrue(tap(R.id.menu_contacts) instanceof ContactListFragment);
        assertEquals(activity.getString(R.string.title_contacts), activity.getSupportActionBar().getTitle().toString());
        // Left within the delay, the move waits until the screen is back.
        activity.findViewById(R.id.menu_settings).performClick();
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EasydroidFragmentActivity.FRAGMENT_DELAY));
        controller.start().resume();
        // A second FRAGMENT_DELAY after resume gives the held move its time. The idle while
        // stopped did not replace the contacts screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EasydroidFragmentActivity.FRAGMENT_DELAY));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        assertEquals(activity.getString(R.string.title_settings), activity.getSupportActionBar().getTitle().toString());
        assertTrue(tap(R.id.menu_blocked) instanceof BlockListFragment);
        assertEquals(activity.getString(R.string.blocked), activity.getSupportActionBar().getTitle().toString());
        assertTrue(tap(R.id.menu_messages) instanceof MainTabsFragment);
        assertEquals(activity.getString(R.string.title_messaging), activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void guestSeesTheGetYourAccountPromptInsteadOfNumberAndCode() {
        User user = new User();
        user.id = 4;
        user.signInProvider = User.PROVIDER_ANONYMOUS;
        user.accessToken = "access";
        user.jwtToken = "jwt";
        // With no mobile number or code saved, the drawer keeps the code views hidden.
        user.save(RuntimeEnvironment.getApplication());
        activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_get_your_account).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_share_code).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_user_id).getVisibility());
        // No looper idle follows the click, so the confirmation dialog is already showing when the
        // click returns.
        activity.findViewById(R.id.txt_here).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg);
        assertEquals(activity.getString(R.string.msg_logout_confirmation), message.getText().toString());
    }
}
