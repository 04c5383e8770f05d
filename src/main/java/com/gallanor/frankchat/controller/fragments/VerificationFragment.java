/*
 * Handles the second step of phone sign-in by reusing LoginFragment's flow through its overridable
 * hooks. newInstance stores the verification id and the country call code. setupViews and
 * getCountryCallCode supply the code field and the stored call code in place of the parent's.
 * Pressing verify strips non-digits, refuses fewer than six digits, and otherwise builds a
 * PhoneAuthProvider credential and passes it to signInWithPhoneAuthCredential.
 */
package com.gallanor.frankchat.controller.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gallanor.R;
import com.google.firebase.auth.PhoneAuthProvider;
import com.selbevik.easydriod.easydialog.dialogs.MessageDialog;
import com.selbevik.easydriod.utils.ViewUtils;

/**
 * Manual entry of the SMS code when auto-verification did not finish. Signing in, the ID token,
 * LOGIN and the move to MainActivity are LoginFragment's own path.
 */
public class VerificationFragment extends LoginFragment {
    private static final String EXTRA_VERIFICATION_ID = "VERIFICATION_ID";
    private static final String EXTRA_COUNTRY_CALL_CODE = "COUNTRY_CALL_CODE";
    /**
     * This is a lower bound only: a longer entry is not cut and goes into the credential in full.
     */
    private static final int CODE_LENGTH = 6;

    private EditText mCodeEditText;

    public static VerificationFragment newInstance(String verificationId, String countryCallCode) {
        VerificationFragment fragment = new VerificationFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_VERIFICATION_ID, verificationId);
        bundle.putString(EXTRA_COUNTRY_CALL_CODE, countryCallCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verification, container, false);
    }

    @Override
    protected void setupViews() {
        mCodeEditText = (EditText) findViewById(R.id.etxt_code);
        // Only the verify button is wired to this fragment, so onClick handles that single view
        // without checking its id.
        findViewById(R.id.txt_verify).setOnClickListener(this);
    }

    @Override
    protected String getCountryCallCode() {
        return getArguments().getString(EXTRA_COUNTRY_CALL_CODE);
    }

    @Override
    public void onClick(View view) {
        // Non-digits are removed first, so "123 456" and "123-456" both become "123456" and pass,
        // while "12345" has five digits and makes the field shake.
        String code = mCodeEditText.getText().toString().replaceAll("[^\\d]", "");
        // A short code is refused before any request, as a short number is on the login form.
        if (code.length() < CODE_LENGTH) {
            ViewUtils.shake(mCodeEditText);
            return;
        }

        ViewUtils.hideKeyboard(mCodeEditText);
        // Shown before the sign-in starts; nothing in this class dismisses it.
        messageDialog.setState(MessageDialog.STATE_LOADING, getString(R.string.signing_in)).show();
        String verificationId = getArguments().getString(EXTRA_VERIFICATION_ID);
        signInWithPhoneAuthCredential(PhoneAuthProvider.getCredential(verificationId, code));
    }
}
