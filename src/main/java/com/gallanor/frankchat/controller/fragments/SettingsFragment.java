/*
 * Wires three controls on the settings screen. The notifications switch starts from
 * mUser.notifications; each change saves the new value with the user and, when switched on and a
 * Firebase token exists, sends UPDATE_FIREBASE_TOKEN. The terms row opens WebViewFragment on
 * LoginFragment.TERMS_URL. The logout row shows a non-cancelable loading dialog, sends LOGOUT, and
 * logs out locally on either reply.
 */
package com.gallanor.frankchat.controller.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.gallanor.R;
import com.gallanor.frankchat.controller.server.WebServices;
import com.google.firebase.iid.FirebaseInstanceId;
import com.selbevik.easydriod.components.Response;
import com.selbevik.easydriod.easydialog.dialogs.MessageDialog;
import com.selbevik.easydriod.interfaces.OnResponseReady;

/**
 * Drawer screen: the notifications switch, the terms page and logging out.
 */
public class SettingsFragment extends BaseFrankChatFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setActionbarTitle(R.string.title_settings);

        SwitchCompat notificationsSwitch = (SwitchCompat) findViewById(R.id.switch_notifications);
        // The saved value is set before the listener is attached, so showing it triggers neither a
        // save nor a request.
        notificationsSwitch.setChecked(mUser.notifications);
        notificationsSwitch.setOnCheckedChangeListener(mOnNotificationsCheckedChangeListener);

        findViewById(R.id.txt_terms).setOnClickListener(this);
        findViewById(R.id.txt_logout).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The terms and logout rows share this listener and are told apart by view id.
        switch (view.getId()) {
            case R.id.txt_terms:
                moveToFragment(WebViewFragment.newInstance(LoginFragment.TERMS_URL, getString(R.string.settings_terms)));
                break;

            case R.id.txt_logout:
                // Not cancelable, so the dialog cannot be dismissed while the logout request is in
                // flight.
                messageDialog.setCancelable(false);
                messageDialog.setState(MessageDialog.STATE_LOADING, getString(R.string.msg_logging_out)).show();
                sendRequest(WebServices.LOGOUT, mOnLogoutResponseReady);
                break;

            default:
                break;
        }
    }

    /**
     * The choice is saved with the user; turning notifications on sends the Firebase token, as
     * MainActivity does at start.
     */
    private CompoundButton.OnCheckedChangeListener mOnNotificationsCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Saved before the token step, so switching off takes effect locally and sends no
            // request.
            mUser.notifications = isChecked;
            mUser.save(getContext());

            // getToken can return null while no token exists yet; then nothing is sent, even when
            // switching on.
            String token = FirebaseInstanceId.getInstance().getToken();
            if (token != null && mUser.notifications) {
                sendRequest(WebServices.UPDATE_FIREBASE_TOKEN, mOnFirebaseTokenUpdateResponseReady, token);
            }
        }
    };

    /**
     * Both outcomes are ignored, so the switch keeps its new value whether or not the server
     * accepted the token.
     */
    private OnResponseReady mOnFirebaseTokenUpdateResponseReady = new OnResponseReady() {
        @Override
        public void onSuccess(Response response) {

        }

        @Override
        public void onFailure(Response response) {

        }
    };

    /**
     * The local logout runs whether the server call succeeded or failed, so the user is never
     * stuck logged in.
     */
    private OnResponseReady mOnLogoutResponseReady = new OnResponseReady() {
        @Override
        public void onSuccess(Response response) {
            messageDialog.dismiss();
            logout();
        }

        @Override
        public void onFailure(Response response) {
            messageDialog.dismiss();
            logout();
        }
    };
}
