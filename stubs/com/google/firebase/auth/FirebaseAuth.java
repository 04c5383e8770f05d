// Stand-in for Firebase Auth (Google's hosted sign-in service, not served by the registry).
// Users live in memory for the life of the process: anonymous sign-in makes a new user with a
// new uid; phone sign-in takes a PhoneAuthCredential whose code matches the SMS code
// PhoneAuthProvider logged, and gives the same uid to the same number every time.
// Tasks are complete when returned; their listeners run on the main thread.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth sInstance = new FirebaseAuth();

    private final Map<String, String> mPhoneUids = new HashMap<>();
    private FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    /**
     * Does nothing here; Firebase uses the device language for the SMS it sends.
     */
    public void useAppLanguage() {
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        return signIn(new FirebaseUser(UUID.randomUUID().toString(), "anonymous", null));
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Any credential but a phone one throws ClassCastException here; Firebase accepts other
        // kinds.
        PhoneAuthCredential phone = (PhoneAuthCredential) credential;
        String number = PhoneAuthProvider.numberFor(phone.verificationId, phone.smsCode);
        if (number == null)
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("wrong SMS code or verification id"));

        String uid = mPhoneUids.get(number);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            mPhoneUids.put(number, uid);
        }
        return signIn(new FirebaseUser(uid, "phone", number));
    }

    public synchronized FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public synchronized void signOut() {
        mCurrentUser = null;
    }

    private Task<AuthResult> signIn(final FirebaseUser user) {
        mCurrentUser = user;
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }
}
