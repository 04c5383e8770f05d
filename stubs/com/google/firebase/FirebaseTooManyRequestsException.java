// Stand-in for Firebase's "too many requests" error (firebase-common, not served by the registry).
// The app tells it apart in LoginFragment; the phone-auth stand-in never throttles, so it is not thrown.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {

    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
