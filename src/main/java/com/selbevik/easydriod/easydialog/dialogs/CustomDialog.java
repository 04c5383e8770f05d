/*
 * Dialog with a title, a message and up to two buttons, built on BaseDialog's animated container.
 * setupView finds the text views and buttons in its layout while the base constructor runs, and
 * draw fills them in before showing. Button clicks go to the listener given to the constructor,
 * only once the container has fully expanded, and the caller tells the buttons apart by view id.
 */
package com.selbevik.easydriod.easydialog.dialogs;

import android.content.Context;
import android.view.View;

import com.selbevik.easydriod.view.custom.CustomTextView;

import org.selbevik.easydroid.R;

/**
 * The basic AlertDialog which provide a custom look that make it applicable for new theme.
 */
public class CustomDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Assigned in setupView during the base constructor; they have no initializers, so those
     * assignments survive.
     */
    private CustomTextView msgTextView, titleTextView, positiveButton, negativeButton;

    public CustomDialog(Context context, View.OnClickListener listener) {
        super(context, listener);
    }

    @Override
    protected void setupView() {
        super.setupView();
        titleTextView = (CustomTextView) dialogView.findViewById(R.id.txt_title);
        msgTextView = (CustomTextView) dialogView.findViewById(R.id.txt_msg);
        preparePositiveButton();
        prepareNegativeButton();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_custom_material;
    }

    //<editor-fold desc="Negative Button">
    private void prepareNegativeButton() {
        negativeButton = (CustomTextView) dialogView.findViewById(R.id.btn_negative);
        negativeButton.setOnClickListener(this);
        negativeButton.setTag(mTag);
    }
    //</editor-fold>

    //<editor-fold desc="Positive Button">
    private void preparePositiveButton() {
        positiveButton = (CustomTextView) dialogView.findViewById(R.id.btn_positive);
        positiveButton.setOnClickListener(this);
        positiveButton.setTag(mTag);
    }
    //</editor-fold>

    public void draw(int titleResId, int messageResId, int positiveResId, int negativeResId) {
        // Loads the message string and defers to the String overload.
        draw(titleResId, getContext().getString(messageResId), positiveResId, negativeResId);
    }

    public void draw(int titleResId, String message, int positiveResId, int negativeResId) {
        titleTextView.setText(titleResId);
        msgTextView.setText(message);
        positiveButton.setText(positiveResId);
        // A negativeResId of 0 hides the negative button, leaving a single-button dialog; any
        // other id shows it again, so a reused dialog can switch between both forms.
        if (negativeResId == 0)
            negativeButton.setVisibility(View.GONE);
        else {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeResId);
        }
    }

    @Override
    public void onClick(View v) {
        /**
         * The View.OnClickListener is not null and the container is already open.
         */
        if ((mOnClickListener != null) && (animationStatus == STATUS_EXPANDED))
            mOnClickListener.onClick(v);
    }
}
