// Stand-in for Firebase Auth's ID-token result (sign-in service, not served by the registry).
package com.google.firebase.auth;

public class GetTokenResult {
    private final String mToken;

    GetTokenResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
