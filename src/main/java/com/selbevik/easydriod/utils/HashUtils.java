/*
 * Hashes a string to a hex SHA-1 digest with MessageDigest, one call per input, with no shared
 * state.
 */
package com.selbevik.easydriod.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * SHA-1 of the text's UTF-8 bytes as 40 lowercase hex digits; null for null.
     */
    public static String calcHash1(String text) {
        if (text == null)
            return null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
