package com.selbevik.easydriod.view;

import android.content.Context;
import android.util.AttributeSet;

import com.pnikosis.materialishprogress.ProgressWheel;

/**
 * The library's spinner: spin() starts it, stopSpinning() stops it.
 */
public class Loading extends ProgressWheel {

    /**
     * Only constructors. All spinner behaviour comes from ProgressWheel unchanged.
     */
    public Loading(Context context) {
        super(context);
    }

    public Loading(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
