/*
 * Loading dialog over a transparent background with a half-dimmed screen behind it. onCreate
 * installs the loading layout, turns off closing by touching outside, and after the base setup
 * sets the window's gravity, dim, animation and background.
 */
package com.selbevik.easydriod.easydialog.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;

import org.selbevik.easydroid.R;

public class LoadingDialog extends AlertDialog {

    private Context mContext;

    public LoadingDialog(Context context) {
        super(context, R.style.TransDialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view must be set before super.onCreate, which builds the dialog's content.
        setView(LayoutInflater.from(mContext).inflate(R.layout.dialog_loading, null, false));
        setCanceledOnTouchOutside(false);
        super.onCreate(savedInstanceState);
        initWindow();
    }

    private void initWindow() {
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setDimAmount(0.5f);
        getWindow().getAttributes().windowAnimations = R.style.DialogNoAnimation;
        // The transparent background lets only the inflated layout show over the 0.5 dim.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
