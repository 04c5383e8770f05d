/*
 * Holds the signed-in user, kept in one static cache and stored as a serialized object in internal
 * storage under one key. getUser reads storage only when the cache is empty or a reload is forced;
 * save and logout update cache and storage together, and both end by reinitialising the HTTP setup
 * so requests reflect the current user. Server fields come in through Gson, while the unannotated
 * fields are set on the device.
 */
package com.gallanor.frankchat.model.vos;

import android.content.Context;

import com.gallanor.frankchat.controller.FrankChatApp;
import com.google.gson.annotations.SerializedName;
import com.selbevik.easydriod.model.InternalStorage;

import java.io.Serializable;

public class User implements Serializable
{
    /**
     * Fixed so stored copies still read back after compatible class changes.
     */
    private static final long serialVersionUID = 1234567890123L;

    private static User user;

    private static final String KEY = "USER";

    public static final String PROVIDER_ANONYMOUS = "anonymous";
    public static final String PROVIDER_PASSWORD = "password";

    public static final String PROVIDER_PHONE = "phone";

    @SerializedName("id")
    public long id;

    @SerializedName("firebase_uid")
    public String firebaseUid;

    @SerializedName("sign_in_provider")
    public String signInProvider;

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("mobile_number")
    public String mobileNumber;

    @SerializedName("country_code")
    public String countryCode;

    @SerializedName("indate")
    public String indate;

    @SerializedName("code")
    public String code;

    @SerializedName("code_url")
    public String codeUrl;

    /**
     * No SerializedName, so Gson matches these by field name; they are persisted with the rest of
     * the object by save.
     */
    public String localCodeImagePath;

    public String jwtToken;

    public boolean gotSecurityNote;
    public boolean notifications = true;

    public boolean isAnonymous()
    {
        return PROVIDER_ANONYMOUS.equals(signInProvider);
    }

    public boolean isViaPhone()
    {
        return PROVIDER_PHONE.equals(signInProvider);
    }


    public static User getUser(Context context)
    {
        return getUser(context, false);
    }

    /**
     * With forceReload the cache is replaced by whatever storage holds, including null.
     */
    public static User getUser(Context context, boolean forceReload)
    {
        if(user == null || forceReload)
        {
            user = (User) InternalStorage.readObject(context, KEY);
        }
        return user;
    }

    public void save(Context context)
    {
        user = this;
        InternalStorage.writeObject(context, KEY, this);
        FrankChatApp.initHttpEasyDroid(context);
    }

    /**
     * Forces a reload, so the answer reflects storage rather than a stale cache.
     */
    public static boolean isLoggedIn(Context context)
    {
        return getUser(context, true) != null;
    }

    /**
     * Overwrites the stored user with null and clears the cache, so the next getUser returns null,
     * then re-initializes HTTP so no request carries this user.
     */
    public static void logout(Context context)
    {
        InternalStorage.writeObject(context, KEY, null);
        user = null;
        FrankChatApp.initHttpEasyDroid(context);
    }
}
