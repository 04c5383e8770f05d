package com.gallanor.frankchat.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gallanor.R;
import com.gallanor.backend.ChatBackend;
import com.gallanor.frankchat.controller.activities.LoginActivity;
import com.gallanor.frankchat.controller.activities.MainActivity;
import com.gallanor.frankchat.controller.activities.SplashScreenActivity;
import com.gallanor.frankchat.controller.fragments.VerificationFragment;
import com.gallanor.frankchat.controller.server.WebServices;
import com.gallanor.frankchat.model.responses.UserResponse;
import com.gallanor.frankchat.model.vos.User;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.selbevik.easydriod.utils.StringUtils;
import com.selbevik.easydriod.view.SimplePagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * What the end-to-end tests share: each starts with no user and the backend's replacement on
 * 127.0.0.1; another user's device, where one is needed, sends its own HTTP requests as the app
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Flows {

    /**
     * Robolectric gives each test a fresh application, so this is the context of the current test
     * only.
     */
    final Context context = RuntimeEnvironment.getApplication();
    ChatBackend backend;

    @Before
    public void setUp() {
        // Firebase's sign-in and the stored user would otherwise carry over from the previous
        // test.
        FirebaseAuth.getInstance().signOut();
        User.logout(context);
        // A fresh backend per test, so no chats, users or tokens are shared between tests.
        backend = ChatBackend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
        // A test may raise the minimum version; without this, every later test would show the
        // update dialog.
        System.clearProperty(ChatBackend.MIN_VERSION_PROPERTY);
    }

    /** Runs the main looper until the condition holds, giving the HTTP requests up to 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms is 10 s; idling after each sleep runs the callbacks the HTTP threads
        // posted.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the condition is still false after 10 s.
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the screen that {@code from} starts, checks it is a {@code type} and brings it up. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        // peek leaves the intent in place; get then removes it, so the next call sees the
        // following screen.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the started intent, so the new screen gets its extras.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T fromSplash(Class<T> type) throws InterruptedException {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // TIME_TO_LEAVE of looper time runs the splash's delayed move to the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreenActivity.TIME_TO_LEAVE));
        return next(splash, type);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A request as the app sends it: for a user, headers naming it and the params packed in a JWT
     * signed with its key; without one (login), the params as they are.
     */
    static <T> T post(Class<T> type, User user, String api, String... params) throws Exception {
        // Params come as name, value pairs in order; an odd count throws on the last name when i +
        // 1 is read.
        Map<String, Object> claims = new LinkedHashMap<>();
        for (int i = 0; i < params.length; i += 2)
            claims.put(params[i], params[i + 1]);
        FormBody.Builder form = new FormBody.Builder();
        // Login goes without a user, so its values are plain form fields; the cast holds because
        // every value is a String param.
        if (user == null)
            claims.forEach((name, value) -> form.add(name, (String) value));
        else
            form.add("needle", Jwts.builder().setClaims(claims)
                    .signWith(SignatureAlgorithm.HS256, StringUtils.toBase64(user.jwtToken)).compact());
        // The Version header is always 1 here, whatever the backend's minimum is set to.
        Request.Builder request = new Request.Builder().url(WebServices.BASE_URL + api).post(form.build()).header("Version", "1");
        if (user != null)
            request.header("User-Id", String.valueOf(user.id)).header("Access", user.accessToken);
        // try-with-resources closes the response; a body that is not JSON makes Gson throw.
        try (okhttp3.Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return new Gson().fromJson(response.body().string(), type);
        }
    }

    /** The JWT the backend wrote for a user at login. */
    static String jwtOf(User user) {
        // A one-element array lets the anonymous listener hand its value out.
        String[] jwt = new String[1];
        FirebaseDatabase.getInstance().getReference("users/" + user.firebaseUid + "/jwt_token")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        jwt[0] = (String) snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        // Returns null if the value has not been delivered by this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return jwt[0];
    }

    /** A guest on another device, signed in to Firebase and logged in to the backend. */
    static User guestElsewhere() throws Exception {
        // The sign-in is taken as done at once: the next line reads the current user straight
        // away.
        FirebaseAuth.getInstance().signInAnonymously();
        String idToken = FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).getResult().getToken();
        // A fixed push token stands for this device.
        User guest = post(UserResponse.class, null, "user/login",
                "id_token", idToken, "fcm_token", "fcm", "country_call_code", "+962").user;
        // The login response is not where the JWT is read from; it comes from the user's node in
        // the database.
        guest.jwtToken = jwtOf(guest);
        return guest;
    }

    /**
     * Depth first through the view tree; true only for a TextView whose text matches exactly.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView)
            return text.contentEquals(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    static View page(MainActivity main, int index) {
        ViewPager pager = main.findViewById(R.id.pager);
        // Null until the fragment at that index has created its view.
        return ((SimplePagerAdapter) pager.getAdapter()).getFragments().get(index).getView();
    }

    /** Taps a button of the dialog once its opening animation has ended. */
    static void answer(int button) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** A phone user on another device, logged in to the backend. */
    static User phoneUserElsewhere(String number) throws Exception {
        // Both callbacks do nothing: the id and the code are read from the log line instead.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(number, 60, TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                    }
                });
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("PhoneAuthProvider");
        // "SMS to <number>, verification id <id>, code <code>"
        String[] words = sms.get(sms.size() - 1).msg.split("[ ,]+");
        // This holds only for a number with no spaces, as every number passed here has.
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(words[5], words[7]));
        String idToken = FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).getResult().getToken();
        return post(UserResponse.class, null, "user/login", "id_token", idToken,
                "fcm_token", FirebaseInstanceId.getInstance().getToken(), "country_call_code", "+962").user;
    }

    /**
     * Logs in through the login form with a +962 number and the SMS code typed into the code
     * screen; returns the login screen once it has started the next one.
     */
    static LoginActivity phoneLogin(String localNumber) throws InterruptedException {
        LoginActivity login = fromSplash(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etxt_country_call_code)).setText("+962");
        ((EditText) login.findViewById(R.id.etxt_phone_number)).setText(localNumber);
        tap(login, R.id.txt_verify_number);
        // 15 s of looper time runs what the verify tap scheduled before the code screen is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VerificationFragment);
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("PhoneAuthProvider");
        String text = sms.get(sms.size() - 1).msg;
        ((EditText) login.findViewById(R.id.etxt_code)).setText(text.substring(text.length() - 6));
        tap(login, R.id.txt_verify);
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    /** Another device of the same user: its headers and the JWT the backend wrote for it. */
    static User otherDeviceOf(User user) {
        // Only the id and the two tokens are set; every other field keeps its default.
        User device = new User();
        device.id = user.id;
        device.accessToken = user.accessToken;
        device.jwtToken = jwtOf(user);
        return device;
    }
}
