/*
 * Static helpers that each take a service or the package manager from the given Context and answer
 * one question or do one action: the installed version code, whether a network connection is up,
 * and putting text on the clipboard.
 */
package com.selbevik.easydriod.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppUtils {

    /**
     * The installed versionCode, or 0 when the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Thrown only when the package's own name is not found; the trace is printed and 0 is
            // returned instead of failing.
            e.printStackTrace();
            return 0;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which yields false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @param plainText true to copy as plain text, false as HTML text
     */
    public static void copyToClipboard(Context context, String text, boolean plainText) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text also serves as the clip's label. In HTML mode it is passed as both the plain
        // and the HTML form.
        ClipData clip = plainText ? ClipData.newPlainText(text, text) : ClipData.newHtmlText(text, text, text);
        clipboard.setPrimaryClip(clip);
    }
}
