/*
 * Runs the phone-number login through to the code screen and checks how typed codes are handled.
 * The first form is torn down during the wait, and the second stays until the 15-second wait
 * passes and the code screen holds the container. The code that was sent is read from the
 * PhoneAuthProvider log and then entered three ways. Five digits start an animation and no
 * sign-in; a wrong last digit gives the not-authorized dialog; the right code signs in to
 * Firebase.
 */
package com.gallanor.frankchat.controller.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.gallanor.R;
import com.gallanor.frankchat.controller.activities.LoginActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.selbevik.easydriod.activities.EasydroidFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The code screen as the login form reaches it: the number is verified, no SMS is read
 * automatically, and after the wait the code is typed by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class VerificationFragmentTest {

    /**
     * Points at the live form; it is reassigned after the first one is destroyed, so the helpers
     * act on the current form.
     */
    private LoginActivity activity;

    /**
     * The message view of the latest dialog; usable only once some dialog has been shown.
     */
    private TextView dialogMessage() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg);
    }

    private void enterCode(String code) {
        ((EditText) activity.findViewById(R.id.etxt_code)).setText(code);
        activity.findViewById(R.id.txt_verify).performClick();
    }

    /**
     * Enters a country code and a local number with spaces, then presses verify; the log pattern
     * below expects the two joined without spaces.
     */
    private void verifyNumber() {
        ((EditText) activity.findViewById(R.id.etxt_country_call_code)).setText("+962");
        ((EditText) activity.findViewById(R.id.etxt_phone_number)).setText("79 123 4567");
        activity.findViewById(R.id.txt_verify_number).performClick();
    }

    @Test
    public void shortCodeShakesWrongCodeIsRefusedRightCodeSignsIn() {
        // Signs out so the null-user check below starts with no user.
        FirebaseAuth.getInstance().signOut();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra(EasydroidFragmentActivity.FRAGMENT_NAME, LoginFragment.class.getName());
        // A form closed within the wait is left alone when the wait ends.
        ActivityController<LoginActivity> closed = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        activity = closed.get();
        verifyNumber();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the full 15 s after destroy lets any leftover timer from the first form fire now,
        // before the second form's checks.
        closed.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        verifyNumber();
        // The code is sent; nothing reads it automatically within the 15 s the login form waits.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VerificationFragment);

        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("PhoneAuthProvider");
        // Takes the latest log line for the provider, since the first form's request also logged
        // one; the pattern needs the joined number and then six digits after "code".
        Matcher matcher = Pattern.compile("\\+962791234567.* code (\\d{6})").matcher(sms.get(sms.size() - 1).msg);
        assertTrue(matcher.find());
        String code = matcher.group(1);

        // Five digits is too short, so the field is given a shake animation.
        enterCode(code.substring(0, 5));
        assertNotNull(activity.findViewById(R.id.etxt_code).getAnimation());
        // Refused before any sign-in: no dialog has come up since the login form closed its own.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Replaces the last digit with the next one modulo 10, e.g. 4 becomes 5 and 9 becomes 0,
        // so the code is always wrong but still six digits long.
        enterCode(code.substring(0, 5) + (code.charAt(5) - '0' + 1) % 10);
        shadowOf(Looper.getMainLooper()).idle();
        // The wrong code goes on to sign-in and is refused with the not-authorized message, and no
        // Firebase user is left.
        assertEquals(activity.getString(R.string.msg_not_authorized), dialogMessage().getText().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        enterCode(code);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
