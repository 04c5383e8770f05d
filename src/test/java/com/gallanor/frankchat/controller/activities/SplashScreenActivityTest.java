/*
 * Drives the splash screen through Robolectric in three cases. With no stored user it waits
 * TIME_TO_LEAVE on the main looper, then starts the login screen and finishes. With a stored user
 * and a Firebase sign-in it starts MainActivity and names MainTabsFragment in the fragment extra.
 * With an emulator hardware value it finishes at create and shows a toast. Each test sets the
 * stored user or the Build state before the activity is built.
 */
package com.gallanor.frankchat.controller.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.gallanor.R;
import com.gallanor.frankchat.controller.fragments.LoginFragment;
import com.gallanor.frankchat.controller.fragments.MainTabsFragment;
import com.gallanor.frankchat.model.vos.User;
import com.google.firebase.auth.FirebaseAuth;
import com.selbevik.easydriod.activities.EasydroidFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void withNoUserTheSplashLeavesForLoginAfterItsTime() {
        // Clears any stored user, so the splash has nobody to hand to the main screen.
        User.logout(RuntimeEnvironment.getApplication());
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // Robolectric's device shows no emulator sign, so the splash stays for its time.
        assertFalse(splash.isFinishing());

        // Advancing the main looper by TIME_TO_LEAVE lets the splash's timed step run, so the
        // intent it started can be read next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreenActivity.TIME_TO_LEAVE));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Starts the login screen from the very intent the splash sent, so the check covers what
        // that intent opens: the login form with its verify-number label.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        assertEquals(login.getString(R.string.verify_number),
                ((TextView) login.findViewById(R.id.txt_verify_number)).getText().toString());
    }

    @Test
    public void withStoredAndFirebaseUserTheSplashLeavesForMain() {
        MainActivityTest.storePhoneUser();
        // Signs in to Firebase as well as storing a user, since this test expects both together to
        // lead to the main screen.
        FirebaseAuth.getInstance().signInAnonymously();
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreenActivity.TIME_TO_LEAVE));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MainTabsFragment.class.getName(), next.getStringExtra(EasydroidFragmentActivity.FRAGMENT_NAME));
    }

    @Test
    public void onAnEmulatorTheAppClosesBeforeLeaving() {
        // Only create runs here, and the activity is already finishing and has shown its toast,
        // before any timed step could run.
        ShadowBuild.setHardware("goldfish");
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).create();

        assertTrue(controller.get().isFinishing());
        assertEquals("Virtual devices are not supported!", ShadowToast.getTextOfLatestToast());
    }
}
