// Stand-in for Firebase Auth's sign-in result (sign-in service, not served by the registry).
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
