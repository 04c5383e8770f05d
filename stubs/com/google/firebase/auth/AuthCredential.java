// Stand-in for Firebase Auth's credential base type (sign-in service, not served by the registry).
package com.google.firebase.auth;

public abstract class AuthCredential {
}
