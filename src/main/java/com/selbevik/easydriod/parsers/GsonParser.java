/*
 * Parses with a new Gson per call into the given class; on any exception it prints the trace, logs
 * the JSON or "JSON is null", and returns null.
 */
package com.selbevik.easydriod.parsers;

import android.util.Log;

import com.google.gson.Gson;

public class GsonParser extends BaseParser {

    public static final String TAG = GsonParser.class.getSimpleName();

    @Override
    public Object parse(Class cls, String json) {
        try {
            return new Gson().fromJson(json, cls);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, json == null ? "JSON is null" : json);
            return null;
        }
    }
}
