/*
 * Signs the user in with Firebase, either by phone number verification or anonymously as a guest,
 * then sends the Firebase ID token to the LOGIN web service to get the app user. For a phone,
 * verifySms starts verification together with a 15-second timer. Verification may then complete on
 * its own, or report a sent code, which records the verification id and resend token and restarts
 * the timer. When the timer or the auto-retrieval timeout fires after a code was sent, the flow
 * moves to VerificationFragment. Both sign-in paths reach getIdToken, whose listener sends the
 * request. onSuccess then saves the user and opens MainActivity on the main tabs.
 */
package com.gallanor.frankchat.controller.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gallanor.R;
import com.gallanor.frankchat.controller.activities.MainActivity;
import com.gallanor.frankchat.controller.server.WebServices;
import com.gallanor.frankchat.controller.tasks.AdvertisingIdThread;
import com.gallanor.frankchat.controller.utils.PhoneUtils;
import com.gallanor.frankchat.model.responses.UserResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.selbevik.easydriod.activities.EasydroidFragmentActivity;
import com.selbevik.easydriod.components.Response;
import com.selbevik.easydriod.easydialog.dialogs.MessageDialog;
import com.selbevik.easydriod.utils.ViewUtils;

import java.util.concurrent.TimeUnit;

public class LoginFragment extends BaseFrankChatFragment implements View.OnClickListener {
    static final String TERMS_URL = "http://app-site.example/terms/";
    /**
     * Passed to verifyPhoneNumber as the provider's own timeout for the code.
     */
    private static final long SMS_TIME_OUT_SEC = 60;
    /**
     * Drives this fragment's timer, which is shorter than the SMS timeout: if auto-verification
     * has not finished 15 seconds after the code was sent, the user is sent to enter the code by
     * hand instead of waiting out the 60 seconds.
     */
    private static final long AUTO_VERIFICATION_TIMEOUT_SEC = 15;

    private FirebaseUser mFirebaseUser;
    private FirebaseAuth mAuth;

    /**
     * Set together with mResendToken in onCodeSent; isCodeSent needs both to be non-null.
     */
    private String mVerificationId;
    private EditText mCountryCallCodeEditText;
    private EditText mPhoneNumberEditText;
    private PhoneAuthProvider.ForceResendingToken mResendToken;

    /**
     * Created in onCreate, before any verification starts. Every arm of the flow clears it before
     * rescheduling, so at most one timeout is pending at a time.
     */
    private Handler mTimeoutHandler;

    /**
     * Checked by the verification callbacks and the ID token listener so they do nothing once the
     * view is gone.
     */
    private boolean mViewDestroyed;

    private View mPhoneNumberLayout;

    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mVerificationCallback = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            if (mViewDestroyed)
                return;
            Log.i(TAG, "onVerificationCompleted");
            // Cancels the pending timeout so it cannot move to manual code entry while automatic
            // sign-in is in progress.
            mTimeoutHandler.removeCallbacksAndMessages(null);
            signInWithPhoneAuthCredential(credential);
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            if (mViewDestroyed)
                return;

            Log.i(TAG, "onVerificationFailed");
            // The timer is cancelled so that a later timeout cannot replace the failure message
            // with a move to code entry.
            mTimeoutHandler.removeCallbacksAndMessages(null);

            messageDialog.setPositive(R.string.ok);
            if (e instanceof FirebaseAuthInvalidCredentialsException) {
                messageDialog.setState(MessageDialog.STATE_RESULT_FAILURE, getString(R.string.msg_invalid_phone_number));
            } else if (e instanceof FirebaseTooManyRequestsException) {
                messageDialog.setState(MessageDialog.STATE_RESULT_FAILURE, getString(R.string.msg_too_many_requests));
            } else {
                messageDialog.setState(MessageDialog.STATE_RESULT_FAILURE, getString(R.string.error_failed));
            }
        }

        @Override
        public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
            if (mViewDestroyed)
                return;

            Log.i(TAG, "onCodeSent");
            super.onCodeSent(verificationId, token);
            mVerificationId = verificationId;
            mResendToken = token;

            // The timer restarts from the moment the code is sent. For example, a code sent 5
            // seconds after the request leads to code entry about 20 seconds after the request.
            mTimeoutHandler.removeCallbacksAndMessages(null);
            mTimeoutHandler.postDelayed(mTimeoutRunnable, AUTO_VERIFICATION_TIMEOUT_SEC * 1000);
        }

        @Override
        public void onCodeAutoRetrievalTimeOut(String verificationId) {
            if (mViewDestroyed)
                return;

            Log.i(TAG, "onCodeAutoRetrievalTimeOut");
            mTimeoutHandler.removeCallbacksAndMessages(null);
            super.onCodeAutoRetrievalTimeOut(verificationId);

            // A timeout with no code sent leaves nothing to type in, so a failure message is shown
            // instead of moving on.
            if (isCodeSent()) {
                messageDialog.dismiss();
                String countryCallCode = mCountryCallCodeEditText.getText().toString();
                moveToFragment(VerificationFragment.newInstance(mVerificationId, countryCallCode));
            } else {
                messageDialog.setState(MessageDialog.STATE_RESULT_FAILURE, getString(R.string.msg_code_not_sent));
            }
        }
    };

    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Same decision as the auto-retrieval timeout, reached when this fragment's shorter
            // timer fires first.
            if (isCodeSent()) {
                messageDialog.dismiss();
                String countryCallCode = mCountryCallCodeEditText.getText().toString();
                moveToFragment(VerificationFragment.newInstance(mVerificationId, countryCallCode));
            } else {
                messageDialog.setState(MessageDialog.STATE_RESULT_FAILURE, getString(R.string.msg_code_not_sent));
            }
        }
    };

    private OnCompleteListener<GetTokenResult> mOnIdTokenCompleteListener = new OnCompleteListener<GetTokenResult>() {
        @Override
        public void onComplete(@NonNull Task<GetTokenResult> task) {
            if (mViewDestroyed)
                return;

            Log.i(TAG, "mOnIdTokenCompleteListener: onComplete");
            if (task.isSuccessful()) {
                Log.i(TAG, "Success");
                // The token comes from a forced refresh requested in getIdToken.
                String firebaseToken = task.getResult().getToken();
                Log.i(TAG, "TOKEN received");
                String countryCallCode = getCountryCallCode();
                // The request carries the Firebase token, a null third argument and the country
                // call code exactly as typed, leading plus included.
                sendRequest(WebServices.LOGIN, firebaseToken, null, countryCallCode);
            } else {
                Log.i(TAG, "Fail");
                messageDialog.setPositive(R.string.ok);
                messageDialog.setState(MessageDialog.STATE_RESULT_FAILURE, getString(R.string.error_failed));
            }
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTimeoutHandler = new Handler();
        mAuth = FirebaseAuth.getInstance();
        // Makes Firebase use the app's language for the verification messages it sends.
        mAuth.useAppLanguage();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragmen_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset here because the fragment instance can outlive its view, for example on the back
        // stack, and a new view must accept callbacks again.
        mViewDestroyed = false;
        // The dialog cannot be dismissed by the user, so it stays up until a result or failure
        // changes its state.
        messageDialog.setCancelable(false);
        setupViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The advertising id thread is started on every attach, separately from the sign-in flow.
        new AdvertisingIdThread(context).start();
    }

    protected void setupViews() {
        mPhoneNumberEditText = (EditText) findViewById(R.id.etxt_phone_number);

        View btnVerifyNumber = findViewById(R.id.txt_verify_number);
        btnVerifyNumber.setOnClickListener(this);

        View btnEnterAsGuest = findViewById(R.id.txt_enter_as_guest);
        btnEnterAsGuest.setOnClickListener(this);

        findViewById(R.id.layout_by_login_1).setOnClickListener(this);
        findViewById(R.id.layout_by_login_2).setOnClickListener(this);

        prepareCountryCallCode();

        mPhoneNumberLayout = findViewById(R.id.layout_phone_number);
        // Posting delays the focus request until the layout has been attached and laid out.
        mPhoneNumberLayout.post(new Runnable() {
            @Override
            public void run() {
                mPhoneNumberLayout.requestFocus();
            }
        });
    }

    private void prepareCountryCallCode() {
        mCountryCallCodeEditText = (EditText) findViewById(R.id.etxt_country_call_code);
        String countryCallCode = PhoneUtils.getCountryCallCode(getContext());

        // A value of "0" from PhoneUtils leaves the field empty instead of filling it in as "+0".
        if (!countryCallCode.equals("0")) {
            mCountryCallCodeEditText.setText("+".concat(countryCallCode));
        }

        mCountryCallCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The field always begins with "+": any edit that removes it resets the text to
                // "+" with the cursor at the end. Setting text here calls this watcher again, but
                // the new text starts with "+", so it does not loop.
                if (!charSequence.toString().startsWith("+")) {
                    mCountryCallCodeEditText.setText("+");
                    mCountryCallCodeEditText.setSelection(mCountryCallCodeEditText.getText().length());
                } else if (charSequence.length() == 4) {
                    mPhoneNumberEditText.requestFocus();
                    mPhoneNumberEditText.setSelection(mPhoneNumberEditText.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_verify_number: {
                verifySms();
            }
            break;

            case R.id.txt_enter_as_guest: {
                messageDialog.setState(MessageDialog.STATE_LOADING, getString(R.string.signing_in)).show();
                // The listeners are scoped to the activity and are removed when it stops. Guest
                // sign-in then continues through getIdToken, just like phone sign-in.
                mAuth.signInAnonymously().addOnSuccessListener(getActivity(), new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        mFirebaseUser = authResult.getUser();
                        getIdToken();
                    }
                }).addOnFailureListener(getActivity(), new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        messageDialog.setPositive(R.string.ok);
                        messageDialog.setState(MessageDialog.STATE_RESULT_FAILURE, getString(R.string.error_failed));
                    }
                });
            }
            break;

            case R.id.layout_by_login_1:
            case R.id.layout_by_login_2: {
                // Both terms labels open the same terms page in a web view fragment.
                moveToFragment(WebViewFragment.newInstance(TERMS_URL, getString(R.string.settings_terms)));
            }

            default:
                break;
        }

    }

    @Override
    public void onSuccess(Response response) {
        super.onSuccess(response);

        // The response may arrive after the fragment has left its activity; then nothing is saved
        // and no screen is opened.
        if (getActivity() == null)
            return;

        UserResponse userResponse = (UserResponse) response.result;

        // A response that arrived but reports failure is handled exactly like a transport failure.
        if (!userResponse.isSuccess()) {
            onFailure(response);
            return;
        }

        messageDialog.dismiss();
        // The user is saved before MainActivity starts. finish() then removes the login screen
        // from the back stack.
        userResponse.user.save(getActivity());
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra(EasydroidFragmentActivity.FRAGMENT_NAME, MainTabsFragment.class.getName());
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onFailure(Response response) {
        super.onFailure(response);
        messageDialog.setPositive(R.string.ok);
        handleFailure(response.result);
    }

    private boolean validate() {
        boolean valid = true;

        return valid;
    }

    private void verifySms() {
        // Every non-digit is stripped, so "(050) 123-4567" becomes "0501234567".
        String phone = mPhoneNumberEditText.getText().toString().replaceAll("[^\\d]", "");
        String countryCallCode = mCountryCallCodeEditText.getText().toString();

        // A value of "+" alone, length 1, means no country code was entered.
        if (countryCallCode.length() <= 1) {
            ViewUtils.shake(mPhoneNumberLayout);
            return;
        }

        if (phone.length() < PhoneUtils.MIN_LOCAL_NUMBER_LENGTH) {
            ViewUtils.shake(mPhoneNumberLayout);
            return;
        }

        ViewUtils.hideKeyboard(mCountryCallCodeEditText, mPhoneNumberEditText);
        // Cleared so that values from an earlier attempt cannot make isCodeSent true for this one.
        mVerificationId = null;
        mResendToken = null;
        messageDialog.setState(MessageDialog.STATE_LOADING, getString(R.string.signing_in)).show();

        mTimeoutHandler.removeCallbacksAndMessages(null);
        mTimeoutHandler.postDelayed(mTimeoutRunnable, AUTO_VERIFICATION_TIMEOUT_SEC * 1000);

        // The full number is the code as typed followed by the digits, for example "+44" and
        // "7700900123" give "+447700900123".
        PhoneAuthProvider.getInstance().verifyPhoneNumber(countryCallCode.concat(phone), SMS_TIME_OUT_SEC,
                TimeUnit.SECONDS, getActivity(), mVerificationCallback);
    }

    protected String getCountryCallCode() {
        return mCountryCallCodeEditText.getText().toString();
    }

    private boolean isCodeSent() {
        return mVerificationId != null && mResendToken != null;
    }

    protected void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        // Sign-in needs an activity to scope its listeners; without one the call is skipped and
        // the loading dialog stays as it is.
        if (getActivity() == null)
            return;

        mAuth.signInWithCredential(credential).addOnSuccessListener(getActivity(), new OnSuccessListener<AuthResult>() {
            @Override
            public void onSuccess(AuthResult authResult) {
                mFirebaseUser = authResult.getUser();
                getIdToken();
            }
        }).addOnFailureListener(getActivity(), new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.i(TAG, "signInWithPhoneAuthCredential: onFailure");
                messageDialog.setPositive(R.string.ok);
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    messageDialog.setState(MessageDialog.STATE_RESULT_FAILURE, getString(R.string.msg_not_authorized));
                } else {
                    messageDialog.setState(MessageDialog.STATE_RESULT_FAILURE, getString(R.string.error_failed));
                }
            }
        });
    }

    private void getIdToken() {
        // Both sign-in listeners set mFirebaseUser before calling here; a null user ends in the
        // generic failure message.
        if (mFirebaseUser == null) {
            messageDialog.setPositive(R.string.ok);
            messageDialog.setState(MessageDialog.STATE_RESULT_FAILURE, getString(R.string.error_failed));
            return;
        }

        // Passing true forces a fresh token rather than a cached one.
        mFirebaseUser.getIdToken(true).addOnCompleteListener(mOnIdTokenCompleteListener);
    }

    @Override
    public void onDestroyView() {
        mViewDestroyed = true;
        // The wait for auto-verification ends with the view, so its runnable cannot reach a
        // destroyed or detached fragment.
        mTimeoutHandler.removeCallbacksAndMessages(null);
        // Cleared so that a view created later starts with no code counted as sent.
        mVerificationId = null;
        mResendToken = null;
        super.onDestroyView();
    }
}
