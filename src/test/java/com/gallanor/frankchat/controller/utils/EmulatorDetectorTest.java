/*
 * Checks EmulatorDetector one Build field at a time against Robolectric's build, which on its own
 * reads as a real device. detect wraps the listener API into a boolean. Each sign is written by
 * reflection into the static Build field, tested, and cleared with ShadowBuild.reset before the
 * next one. No two signs are combined except in the final brand-and-device case.
 */
package com.gallanor.frankchat.controller.utils;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EmulatorDetectorTest {

    /**
     * Filled by the listener, and reset to null before each run.
     */
    private Boolean mResult;

    /**
     * Returns the value the listener received; this relies on detect calling back before it
     * returns, or unboxing a null mResult throws.
     */
    private boolean detect() {
        mResult = null;
        EmulatorDetector.newInstance(RuntimeEnvironment.getApplication())
                .detect(new EmulatorDetector.OnEmulatorDetectorListener() {
                    @Override
                    public void onResult(boolean isEmulator) {
                        mResult = isEmulator;
                    }
                });
        return mResult;
    }

    /** Each sign alone, set on Robolectric's own build (which shows none), marks an emulator. */
    @Test
    public void eachEmulatorSignAloneIsDetected() {
        String[][] signs = {
                {"FINGERPRINT", "generic/sdk/generic:8.0.0/OSR1/4:user/release-keys"},
                {"FINGERPRINT", "google/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys"},
                {"HARDWARE", "goldfish"},
                {"HARDWARE", "ranchu"},
                {"HARDWARE", "vbox86"},
                {"MODEL", "sdk"},
                {"MODEL", "google_sdk"},
                {"MODEL", "Android SDK built for x86"},
                {"MODEL", "sdk_gphone64_arm64"},
                {"MANUFACTURER", "Genymotion"},
                {"PRODUCT", "sdk_google_phone_x86"},
                {"PRODUCT", "vbox86p"},
        };
        assertEquals(false, detect());
        for (String[] sign : signs) {
            // Build fields are static finals, so they are written through reflection.
            ReflectionHelpers.setStaticField(Build.class, sign[0], sign[1]);
            assertEquals(sign[0] + "=" + sign[1], true, detect());
            // Restores Robolectric's build so that the next sign is tested alone.
            ShadowBuild.reset();
        }

        // A generic brand alone is a real device's; with a generic device too it is an emulator.
        ShadowBuild.setBrand("generic");
        assertEquals(false, detect());
        ShadowBuild.setDevice("generic_x86");
        assertEquals(true, detect());
    }
}
