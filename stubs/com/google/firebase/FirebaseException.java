// Stand-in for Firebase's base exception (com.google.firebase:firebase-common, not served by the
// registry); the stand-ins in stubs/ hand it to the app's failure callbacks.
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
