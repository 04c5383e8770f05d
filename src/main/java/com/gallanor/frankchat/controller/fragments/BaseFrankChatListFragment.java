/*
 * List-screen counterpart of the single-fragment base. It loads the stored User into mUser on
 * creation and shows request failures in the message dialog. Any HTTP 403 list response becomes a
 * jump to the login screen, while other failure codes fall through to the list base class.
 * Validation toasts are dismissed with the view.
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
import com.selbevik.easydriod.components.Response;
import com.selbevik.easydriod.easydialog.dialogs.MessageDialog;
import com.selbevik.easydriod.fragments.EasydroidListFragment;
import com.selbevik.easydriod.utils.AppUtils;

public class BaseFrankChatListFragment extends EasydroidListFragment {
    protected User mUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = User.getUser(getContext());
        setHasOptionsMenu(false);
    }

    /**
     * Same precedence as the single-fragment base: a BaseResponse message, then the offline text,
     * then the generic error.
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

    @Override
    public void onFailure(Response response) {
        // On a 403 the code only signs out of Firebase and opens LoginActivity with LoginFragment;
        // the stored User is not cleared here.
        if (response.responseCode == 403) {
            if (getActivity() == null)
                return;

            FirebaseAuth.getInstance().signOut();

            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra(EasydroidFragmentActivity.FRAGMENT_NAME, LoginFragment.class.getName());
            startActivity(intent);
            // Finishing removes this activity, so back does not return to the list.
            getActivity().finish();
        } else
            super.onFailure(response);
    }

    @Override
    public void onDestroyView() {
        ValidationToast.dismiss();
        super.onDestroyView();
    }
}
