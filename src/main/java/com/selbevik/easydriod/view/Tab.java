/*
 * Custom tab that inflates an icon-plus-title layout into itself and shows a checked or unchecked
 * state. Each constructor runs init, which finds the two child views and, during XML inflation,
 * applies icon, title and checked state from attributes; set does the same from code. setActive is
 * the one place that recolors the title and checks the icon, reading mActiveColorResId, so that
 * field must be assigned before setActive for a new color to show.
 */
package com.selbevik.easydriod.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevik.easydriod.view.custom.CheckableImageView;

import org.selbevik.easydroid.R;

public class Tab extends LinearLayout {

    private TextView titleTextView;
    private CheckableImageView iconImageView;
    private boolean mIsChecked = false;
    /**
     * Color resource for the title while checked; only set replaces this default.
     */
    private int mActiveColorResId = android.R.color.white;

    public Tab(Context context) {
        super(context);
        init(null);
    }

    public Tab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public Tab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public void set(int iconId, int textId, boolean isChecked, int activeColorResId) {
        iconImageView.setImageResource(iconId);
        iconImageView.setChecked(isChecked);
        titleTextView.setText(textId);
        // Assigned before setActive so the call below already uses the new active color.
        mActiveColorResId = activeColorResId;
        setActive(isChecked);
    }

    private void init(AttributeSet attrs) {

        inflate(getContext(), R.layout.custom_tab, this);

        iconImageView = (CheckableImageView) findViewById(R.id.img_icon);
        titleTextView = (TextView) findViewById(R.id.txt_title);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Tab);

            int resId = a.getResourceId(R.styleable.Tab_custom_icon, 0);
            iconImageView.setImageResource(resId);

            // A missing title attribute falls back to the app name string.
            int stringResId = a.getResourceId(R.styleable.Tab_custom_title, R.string.app_name);
            titleTextView.setText(stringResId);

            // In this path mActiveColorResId has not been set, so a checked tab declared in XML
            // takes the default white.
            mIsChecked = a.getBoolean(R.styleable.Tab_isChecked, false);
            setActive(mIsChecked);

            a.recycle();
        }
    }

    public void setActive(boolean isChecked) {
        mIsChecked = isChecked;

        // Unchecked tabs use the white_transparent resource whatever the active color is.
        int colorResId = mIsChecked ? mActiveColorResId : R.color.white_transparent;
        int color = ContextCompat.getColor(getContext(), colorResId);
        titleTextView.setTextColor(color);

        iconImageView.setChecked(isChecked);
    }

    public void padImage() {
        // The dimension is converted to pixels and truncated to int, then used only as bottom
        // padding.
        int padding = (int) getResources().getDimension(R.dimen.margin4);
        iconImageView.setPadding(0, 0, 0, padding);
    }

    public String getTitle() {
        return titleTextView.getText().toString();
    }
}
