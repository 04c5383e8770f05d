// Stand-in for Firebase phone auth (Google's SMS sign-in service, not served by the registry).
// A number that is not "+" and 8 to 15 digits fails with FirebaseAuthInvalidCredentialsException.
// For a valid one a new random six-digit code is "sent": it is written to the log as the SMS,
//   Log.i("PhoneAuthProvider", "SMS to <number>, verification id <id>, code <six digits>")
// then onCodeSent(id, token) runs, and onCodeAutoRetrievalTimeOut(id) when the timeout passes.
// All callbacks run on the main thread. getCredential(id, code) is checked by FirebaseAuth.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider sInstance = new PhoneAuthProvider();
    private static final SecureRandom sRandom = new SecureRandom();
    // verification id -> {number, code}
    private static final Map<String, String[]> sSent = new HashMap<>();

    public static PhoneAuthProvider getInstance() {
        return sInstance;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** The number a code was sent to, or null when the id is unknown or the code is wrong. */
    static synchronized String numberFor(String verificationId, String smsCode) {
        String[] sent = sSent.get(verificationId);
        // A sent code stays valid for the whole process and can be used again, unlike Firebase,
        // where sessions expire.
        return sent != null && sent[1].equals(smsCode) ? sent[0] : null;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        // The activity and resend token are ignored, and onVerificationCompleted never runs:
        // Firebase can verify instantly or read the SMS itself.
        Handler main = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+\\d{8,15}")) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException("invalid phone number: " + phoneNumber));
                }
            });
            return;
        }

        final String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", sRandom.nextInt(1000000));
        synchronized (PhoneAuthProvider.class) {
            sSent.put(verificationId, new String[]{phoneNumber, code});
        }
        Log.i("PhoneAuthProvider", "SMS to " + phoneNumber + ", verification id " + verificationId + ", code " + code);
        main.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeAutoRetrievalTimeOut(verificationId);
            }
        }, unit.toMillis(timeout));
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }
}
