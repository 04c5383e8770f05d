package com.gallanor.frankchat.view.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * One short toast at a time: a new one replaces the one still showing, and screens dismiss it
 * when their view goes away.
 */
public class ValidationToast {
    /**
     * Holds only the latest toast. dismiss cancels it and forgets it.
     */
    private static Toast sToast;

    /**
     * Returns the toast without showing it; the caller calls show().
     */
    public static Toast show(Context context, String message) {
        dismiss();
        // The application context keeps the toast from holding on to an activity.
        sToast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        return sToast;
    }

    public static void dismiss() {
        if (sToast != null) {
            sToast.cancel();
            sToast = null;
        }
    }
}
