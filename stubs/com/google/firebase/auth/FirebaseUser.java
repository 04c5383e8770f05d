// Stand-in for Firebase Auth's signed-in user (sign-in service, not served by the registry).
// getIdToken gives an unsigned JWT, "base64url(header).base64url(payload)." with header
// {"alg":"none","typ":"JWT"} and payload claims user_id and sub (the uid),
// firebase.sign_in_provider ("anonymous" or "phone"), phone_number (phone users only) and iat,
// so a replacement of the app's backend can read who signed in.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseUser {
    final String uid;
    final String provider;
    final String phoneNumber;

    FirebaseUser(String uid, String provider, String phoneNumber) {
        this.uid = uid;
        this.provider = provider;
        this.phoneNumber = phoneNumber;
    }

    /** The task is complete; its listeners run on the main thread. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored and the token is unsigned with no exp claim, unlike Firebase's
        // signed, expiring tokens.
        Map<String, Object> firebase = new LinkedHashMap<>();
        firebase.put("sign_in_provider", provider);
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("user_id", uid);
        claims.put("sub", uid);
        claims.put("firebase", firebase);
        if (phoneNumber != null)
            claims.put("phone_number", phoneNumber);
        claims.put("iat", System.currentTimeMillis() / 1000);
        String token = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(new Gson().toJson(claims)) + ".";
        return Tasks.forResult(new GetTokenResult(token));
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
