package com.gallanor.frankchat.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import com.gallanor.frankchat.controller.fragments.LoginFragment;
import com.gallanor.frankchat.controller.fragments.MainTabsFragment;
import com.gallanor.frankchat.controller.fragments.VerificationFragment;
import com.gallanor.frankchat.controller.server.WebServices;
import com.gallanor.frankchat.model.responses.ChatResponse;
import com.gallanor.frankchat.model.responses.UserResponse;
import com.gallanor.frankchat.model.vos.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.selbevik.easydriod.activities.EasydroidFragmentActivity;
import com.selbevik.easydriod.utils.StringUtils;
import com.selbevik.easydriod.view.SimplePagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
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
import java.util.function.BooleanSupplier;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The jobs end to end from the splash, against the backend's replacement on 127.0.0.1. Another
 * user's device, where one is needed, sends its own HTTP requests as the app would.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ChatBackend backend;

    @Before
    public void setUp() {
        FirebaseAuth.getInstance().signOut();
        User.logout(context);
        backend = ChatBackend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty(ChatBackend.MIN_VERSION_PROPERTY);
    }

    /** Runs the main looper until the condition holds, giving the HTTP requests up to 10 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the screen that {@code from} starts, checks it is a {@code type} and brings it up. */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends Activity> T fromSplash(Class<T> type) throws InterruptedException {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreenActivity.TIME_TO_LEAVE));
        return next(splash, type);
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A request as the app sends it: for a user, headers naming it and the params packed in a JWT
     * signed with its key; without one (login), the params as they are.
     */
    private static <T> T post(Class<T> type, User user, String api, String... params) throws Exception {
        Map<String, Object> claims = new LinkedHashMap<>();
        for (int i = 0; i < params.length; i += 2)
            claims.put(params[i], params[i + 1]);
        FormBody.Builder form = new FormBody.Builder();
        if (user == null)
            claims.forEach((name, value) -> form.add(name, (String) value));
        else
            form.add("needle", Jwts.builder().setClaims(claims)
                    .signWith(SignatureAlgorithm.HS256, StringUtils.toBase64(user.jwtToken)).compact());
        Request.Builder request = new Request.Builder().url(WebServices.BASE_URL + api).post(form.build()).header("Version", "1");
        if (user != null)
            request.header("User-Id", String.valueOf(user.id)).header("Access", user.accessToken);
        try (okhttp3.Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return new Gson().fromJson(response.body().string(), type);
        }
    }

    /** The JWT the backend wrote for a user at login. */
    private static String jwtOf(User user) {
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
        shadowOf(Looper.getMainLooper()).idle();
        return jwt[0];
    }

    /** A guest on another device, signed in to Firebase and logged in to the backend. */
    private static User guestElsewhere() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        String idToken = FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).getResult().getToken();
        User guest = post(UserResponse.class, null, "user/login",
                "id_token", idToken, "fcm_token", "fcm", "country_call_code", "+962").user;
        guest.jwtToken = jwtOf(guest);
        return guest;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView)
            return text.contentEquals(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static View page(MainActivity main, int index) {
        ViewPager pager = main.findViewById(R.id.pager);
        return ((SimplePagerAdapter) pager.getAdapter()).getFragments().get(index).getView();
    }

    /** Taps a button of the dialog once its opening animation has ended. */
    private static void answer(int button) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private void assertLoggedOutOn(LoginActivity login) {
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof LoginFragment);
        assertNull(User.getUser(context, true));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void guestEntersGetsItsJwtAndLogsOutThroughTheDrawerPrompt() throws Exception {
        LoginActivity login = fromSplash(LoginActivity.class);
        tap(login, R.id.txt_enter_as_guest);
        MainActivity main = next(login, MainActivity.class);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainTabsFragment);
        assertTrue(User.getUser(context).isAnonymous());
        // A guest has the sent page alone, with no tab strip.
        assertEquals(View.GONE, main.findViewById(R.id.layout_tabs).getVisibility());
        await(() -> User.getUser(context).jwtToken != null);
        assertEquals(jwtOf(User.getUser(context)), User.getUser(context).jwtToken);

        tap(main, R.id.txt_here);
        answer(R.id.btn_positive);
        assertLoggedOutOn(next(main, LoginActivity.class));
    }

    @Test
    public void phoneLoginByTypedCodeLoadsBothChatListsWithItsJwtAndLogsOutInSettings() throws Exception {
        User guest = guestElsewhere();
        FirebaseAuth.getInstance().signOut();

        LoginActivity login = fromSplash(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etxt_country_call_code)).setText("+962");
        ((EditText) login.findViewById(R.id.etxt_phone_number)).setText("79 555 0001");
        tap(login, R.id.txt_verify_number);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VerificationFragment);
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("PhoneAuthProvider");
        String text = sms.get(sms.size() - 1).msg;
        ((EditText) login.findViewById(R.id.etxt_code)).setText(text.substring(text.length() - 6));
        tap(login, R.id.txt_verify);
        await(() -> shadowOf(login).peekNextStartedActivity() != null);

        // Before the main screen is up: the guest writes to the new number, and the user's own
        // other device to the guest's code.
        User me = User.getUser(context, true);
        assertEquals("+962795550001", me.mobileNumber);
        ChatResponse in = post(ChatResponse.class, guest, "chat/start",
                "with_mobile_number", "+962795550001", "title", "From the guest");
        post(ChatResponse.class, guest, "chat/new-message", "chat_id", in.chat.id, "message", "Hi", "message_id", "g1");
        User myOtherDevice = new User();
        myOtherDevice.id = me.id;
        myOtherDevice.accessToken = me.accessToken;
        myOtherDevice.jwtToken = jwtOf(me);
        ChatResponse out = post(ChatResponse.class, myOtherDevice, "chat/start",
                "with_user_code", guest.code, "title", "To the guest");
        post(ChatResponse.class, myOtherDevice, "chat/new-message", "chat_id", out.chat.id, "message", "Hey", "message_id", "m1");

        MainActivity main = next(login, MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_tabs).getVisibility());
        // The JWT comes from the database; the lists then ask with it and show the chats.
        await(() -> shows(page(main, 0), "To the guest") && shows(page(main, 1), "From the guest"));
        assertEquals(myOtherDevice.jwtToken, User.getUser(context).jwtToken);
        assertFalse(shows(page(main, 0), "From the guest"));

        tap(main, R.id.menu_settings);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EasydroidFragmentActivity.FRAGMENT_DELAY));
        tap(main, R.id.txt_logout);
        assertLoggedOutOn(next(main, LoginActivity.class));
    }

    @Test
    public void belowTheMinimumVersionTheUpdateDialogOpensTheStoreOrEndsTheApp() throws Exception {
        System.setProperty(ChatBackend.MIN_VERSION_PROPERTY, "2");
        // A guest who logged in earlier and is still signed in to Firebase.
        guestElsewhere().save(context);
        MainActivity main = fromSplash(MainActivity.class);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg);
        assertEquals(main.getString(R.string.msg_force_update_message), message.getText().toString());

        answer(R.id.btn_positive);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        assertFalse(main.isFinishing());

        answer(R.id.btn_negative);
        assertTrue(main.isFinishing());
    }
}
