package com.selbevik.easydriod.utils;

import android.util.Base64;

import com.google.gson.Gson;

import java.nio.charset.Charset;

public class StringUtils {

    /**
     * Base64 (no line breaks) of the text's UTF-8 bytes; null for null, so a missing key reaches
     * the caller as null rather than as an exception.
     */
    public static String toBase64(String text) {
        if (text == null)
            return null;
        // NO_WRAP adds no line breaks: "abc" gives "YWJj".
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    public static String pojoToJson(Object object) {
        // Uses a new Gson on each call. A null object gives the string "null".
        return new Gson().toJson(object);
    }
}
