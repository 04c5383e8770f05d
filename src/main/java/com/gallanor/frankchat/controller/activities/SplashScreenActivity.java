/*
 * Shows a splash layout, then after TIME_TO_LEAVE opens MainActivity if both a saved user and a
 * Firebase Auth user exist, or LoginActivity otherwise. While it waits, it starts fetching the
 * advertising id on a separate thread and checks for an emulator, closing the app with a toast if
 * one is found. The pending navigation is cancelled in onStop and posted again in onStart, so
 * leaving and coming back restarts the full wait.
 */
package com.gallanor.frankchat.controller.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.gallanor.R;
import com.gallanor.frankchat.controller.fragments.LoginFragment;
import com.gallanor.frankchat.controller.fragments.MainTabsFragment;
import com.gallanor.frankchat.controller.tasks.AdvertisingIdThread;
import com.gallanor.frankchat.controller.utils.EmulatorDetector;
import com.gallanor.frankchat.model.vos.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.selbevik.easydriod.activities.EasydroidActivity;
import com.selbevik.easydriod.activities.EasydroidFragmentActivity;
import com.selbevik.easydriod.utils.ViewUtils;

public class SplashScreenActivity extends EasydroidActivity {
    /**
     * Milliseconds the splash waits before leave() runs.
     */
    public static final long TIME_TO_LEAVE = 2000;

    private Handler navigationHandler;
    /**
     * Set in onStop so that onStart knows the pending navigation was cancelled and must be posted
     * again; it is false on first start, where onCreate posts it.
     */
    private boolean mResumeOnStart;

    private Runnable navigationRunnable = new Runnable() {
        @Override
        public void run() {
            leave();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        new AdvertisingIdThread(mContext).start();
        navigationHandler = new Handler();
        navigate();
        EmulatorDetector.newInstance(mContext).detect(new EmulatorDetector.OnEmulatorDetectorListener() {
            @Override
            public void onResult(boolean isEmulator) {
                if (isEmulator) {
                    ViewUtils.showToast(mContext, "Virtual devices are not supported!");
                    finishAffinity();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mResumeOnStart) {
            mResumeOnStart = false;
            navigate();
        }
    }

    private void navigate() {
        navigationHandler.postDelayed(navigationRunnable, TIME_TO_LEAVE);
    }

    private void leave() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Both checks must pass; a locally saved user without a Firebase session is sent to login.
        if (User.isLoggedIn(mContext) && firebaseUser != null) {
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.putExtra(EasydroidFragmentActivity.FRAGMENT_NAME, MainTabsFragment.class.getName());
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(mContext, LoginActivity.class);
            intent.putExtra(EasydroidFragmentActivity.FRAGMENT_NAME, LoginFragment.class.getName());
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onStop() {
        mResumeOnStart = true;
        // A null token removes every pending callback and message on this handler, including
        // navigationRunnable.
        navigationHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        navigationHandler.removeCallbacksAndMessages(navigationRunnable);
        mResumeOnStart = false;
        super.onDestroy();
    }
}
