// Stand-in for Firebase Auth's invalid-credential error (sign-in service, not served by the
// registry): a malformed phone number, or a wrong SMS code / unknown verification id.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
