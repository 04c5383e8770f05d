package com.selbevik.easydriod.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class ViewUtils {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shakes the view sideways a few times, e.g. to point at a field that was refused.
     */
    public static void shake(View view) {
        // Moves up to 10dp from its place. CycleInterpolator(4) swings it to both sides four times
        // within the 500 ms.
        TranslateAnimation shake = new TranslateAnimation(0, 10 * view.getResources().getDisplayMetrics().density, 0, 0);
        shake.setDuration(500);
        shake.setInterpolator(new CycleInterpolator(4));
        view.startAnimation(shake);
    }

    /**
     * Hides the keyboard of the activity's focused view; does nothing for a context that is not an
     * activity or when no view has focus.
     */
    public static void hideKeyboard(Context context) {
        if (context instanceof Activity) {
            View focused = ((Activity) context).getCurrentFocus();
            if (focused != null)
                hideKeyboard(focused);
        }
    }

    /**
     * Handles each view on its own. With no views, nothing happens.
     */
    public static void hideKeyboard(View... views) {
        for (View view : views) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
