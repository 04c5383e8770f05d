/*
 * Adds a checked flag to a text view and merges it into the drawable state. Selectors in its
 * drawables and text colors can then react to android:state_checked.
 */
package com.gallanor.frankchat.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import com.selbevik.easydriod.view.custom.CustomTextView;

/**
 * A tab title that can be checked; the checked state reaches its drawables and text color
 * selectors (android:state_checked).
 */
public class TabCheckableTextView extends CustomTextView implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean mChecked;

    public TabCheckableTextView(Context context) {
        super(context);
    }

    public TabCheckableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabCheckableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change refreshes the drawable state, so setting the same value again does no
        // extra work.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        // Goes through setChecked, so toggling refreshes the drawable state too.
        setChecked(!mChecked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so the checked attribute fits into the array the parent
        // builds.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
