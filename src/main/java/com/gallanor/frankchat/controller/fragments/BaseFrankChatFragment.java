/*
 * Base for the app's single-screen fragments. On creation it loads the stored User into mUser for
 * subclasses and turns off the options menu. handleFailure shows an error in the inherited message
 * dialog. logout clears the stored user, signs out of Firebase and replaces the activity with the
 * login screen. When the view is destroyed, any validation toast is dismissed.
 */
package com.gallanor.frankchat.controller.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.gallanor.R;
import com.gallanor.frankchat.controller.activities.LoginActivity;
import com.gallanor.frankchat.model.responses.BaseResponse;
import com.gallanor.frankchat.model.vos.User;
import com.gallanor.frankchat.view.utils.ValidationToast;
import com.google.firebase.auth.FirebaseAuth;
import com.selbevik.easydriod.activities.EasydroidFragmentActivity;
import com.selbevik.easydriod.easydialog.dialogs.MessageDialog;
import com.selbevik.easydriod.fragments.EasydroidFragment;
import com.selbevik.easydriod.utils.AppUtils;

public class BaseFrankChatFragment extends EasydroidFragment {
    protected User mUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = User.getUser(getContext());
        setHasOptionsMenu(false);
    }

    /**
     * Error text precedence is a BaseResponse's non-null message, then a connection error when
     * offline, then the generic error; a BaseResponse with a null message keeps the generic text
     * even offline.
     */
    protected void handleFailure(Object result) {
        if (getActivity() == null)
            return;

        String error = getString(R.string.error_unknown_error);

        if (result instanceof BaseResponse) {
            BaseResponse response = (BaseResponse) result;
            if (response.message != null)
                error = response.message;
        } else if (!AppUtils.isNetworkConnected(getContext())) {
            error = getString(R.string.error_check_connection);
        }

        messageDialog.setState(MessageDialog.STATE_RESULT_FAILURE, error);
    }

    protected void logout() {
        // Returns when detached, since the intent and finish both need the activity.
        if (getActivity() == null)
            return;

        User.logout(getContext());
        FirebaseAuth.getInstance().signOut();
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra(EasydroidFragmentActivity.FRAGMENT_NAME, LoginFragment.class.getName());
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onDestroyView() {
        ValidationToast.dismiss();
        super.onDestroyView();
    }
}
