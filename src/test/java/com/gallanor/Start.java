/*
 * Runs the app's start-up under Robolectric as a single test, which main can also run outside a
 * test runner. ChatBackend is started first, then the splash activity is built and the main
 * looper's clock is moved past the splash time. The activity the splash started is then built from
 * that same intent. After idling, the test prints the screen's class and its container fragment,
 * then draws the decor view into a PNG; native graphics mode is what makes those real pixels.
 */
package com.gallanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.gallanor.backend.ChatBackend;
import com.gallanor.frankchat.controller.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: starts the backend's replacement (stubs/) at frankchat.base_url, then does the host's
 * part as Android would. Robolectric creates the Application, launches
 * SplashScreenActivity, lets the splash time pass, then starts the screen the splash asked for,
 * prints which screen that is and writes a PNG of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    public static void main(String[] args) {
        // Runs the test class through JUnit in this process and prints each failure's stack trace.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // Exits with status 0 only when every test passed, so a calling script can check the
        // result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Started before any activity exists, so the app's first requests find it running.
        ChatBackend.start();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Advances the main looper's clock by the splash time, running the delayed work that
        // starts the next screen.
        ShadowLooper.idleMainLooper(SplashScreenActivity.TIME_TO_LEAVE, TimeUnit.MILLISECONDS);
        // The intent the splash passed to startActivity. It is null if the splash started none,
        // which would fail on the next line.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // Building from the same intent passes on its extras and flags.
        Activity screen = Robolectric.buildActivity(type, next).setup().get();
        // Runs work posted during setup, such as fragment transactions, before the container is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast holds only for activities built on AppCompatActivity.
        Object fragment = ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentById(R.id.container);
        System.out.println("Screen: " + type.getSimpleName()
                + (fragment != null ? " showing " + fragment.getClass().getSimpleName() : ""));

        View decor = screen.getWindow().getDecorView();
        // The decor already has its size from setup; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist.
        // Try-with-resources closes the stream even if compress throws, and PNG ignores the
        // quality argument.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/start.png");
    }
}
