package com.gallanor.frankchat.controller.utils;

import android.content.Context;
import android.os.Build;

/**
 * Tells an emulator from a real device by the build properties every known emulator image leaves
 * behind (the stock SDK images, Genymotion and VirtualBox based ones). No setting skips the check.
 */
public class EmulatorDetector {

    /**
     * The result comes through a callback, though detect answers at once.
     */
    public interface OnEmulatorDetectorListener {
        void onResult(boolean isEmulator);
    }

    private EmulatorDetector() {
    }

    /**
     * The check reads only android.os.Build, so the context is not kept.
     */
    public static EmulatorDetector newInstance(Context context) {
        return new EmulatorDetector();
    }

    /**
     * Reports the result at once, on the calling thread.
     */
    public void detect(OnEmulatorDetectorListener listener) {
        listener.onResult(isEmulator());
    }

    private boolean isEmulator() {
        // A single match is enough, so a real device carrying any one of these values is reported
        // as an emulator. Matches are case-sensitive: MODEL must contain "Emulator" exactly. The
        // last check needs both brand and device to start with "generic".
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("/sdk_gphone")
                || Build.FINGERPRINT.contains("vbox")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.HARDWARE.contains("vbox86")
                || Build.MODEL.equals("sdk")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MODEL.startsWith("sdk_gphone")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.PRODUCT.equals("sdk")
                || Build.PRODUCT.equals("google_sdk")
                || Build.PRODUCT.startsWith("sdk_")
                || Build.PRODUCT.contains("vbox86p")
                || Build.PRODUCT.contains("emulator")
                || Build.PRODUCT.contains("simulator")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }
}
