/*
 * Sends one asynchronous OkHttp request for a WebService and reports the outcome to an
 * OnResponseReady listener on the main thread. A caller builds an instance, may set headers and
 * files, then calls call with the values; call picks the plain or JWT map and dispatches to the
 * GET, form POST or multipart POST path. All instances share one static client; the callback reads
 * the body, hashes and parses it, and wraps it in the library's Response, which done hands to the
 * main looper. Static default headers are used only when an instance's own header map is empty.
 */
package com.selbevik.easydriod.server;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.selbevik.easydriod.enums.ResponseMode;
import com.selbevik.easydriod.interfaces.OnResponseReady;
import com.selbevik.easydriod.model.WebService;
import com.selbevik.easydriod.parsers.BaseParser;
import com.selbevik.easydriod.utils.HashUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;

public class HttpEasyDroid {

    public enum RestServiceType {
        GET,
        POST,
        POST_MULTIPART,
        PUT,
        DELETE
    }

    public static final String TAG = HttpEasyDroid.class.getSimpleName();

    private WebService mWebService;
    private Map<String, String> mParamsMap;
    private int mTag;
    private String mCachedHash;
    private boolean mIsCanceled;
    private boolean mCacheHandled;
    private boolean mIsFinished;
    /**
     * Kept so cancel can abort the enqueued call and isCancelled can read its state.
     */
    private Call mCall;
    /**
     * Stamped just before enqueueing; both outcome handlers subtract it to report request time in
     * milliseconds.
     */
    private long mTimePreRequest;

    // Headers map is related to the Http Header
    // Default headers will be the base of mHeadersMap every time it's needed
    private Map<String, String> mHeadersMap, mFilesMap, mJwtParamsMap;
    /**
     * Static, so setDefaultHeaders affects every later request in the process; the constructor
     * creates an empty map only when none exists.
     */
    private static Map<String, String> mDefaultHeaders;

    /**
     * Built by the first constructor with 10-second connect and write timeouts and a 30-second
     * read timeout, then shared by all instances.
     */
    private static OkHttpClient mOkHttpClient;

    private OnResponseReady mOnResponseReady;

    public HttpEasyDroid(final WebService webService, OnResponseReady onResponseReady) {
        if(mOkHttpClient == null) {
            mOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }

        mWebService = webService;
        mOnResponseReady = onResponseReady;
        mHeadersMap = new HashMap<>();
        mFilesMap = new HashMap<>();
        if(HttpEasyDroid.mDefaultHeaders == null) {
            mDefaultHeaders = new LinkedHashMap<>();
        }
        Log.i(TAG, "Calling: " + mWebService.getUrlWithApi());
    }

    public void call(String[] params) {
        // Both maps are computed, and the Response always reports mParamsMap, while only the
        // chosen map is sent. A POST service given files through setFiles goes through
        // callPostMultipart.
        mParamsMap = mWebService.getParamsMap(params);
        mJwtParamsMap = mWebService.getJwtParamsMap(params);
        Map<String, String> paramsMap = mWebService.isJwtEnabled() ? mJwtParamsMap : mParamsMap;

        switch (mWebService.restServiceType) {
            case POST:
                if(mFilesMap != null && !mFilesMap.isEmpty()) {
                    callPostMultipart(paramsMap);
                } else {
                    callPost(paramsMap);
                }
                break;
            case POST_MULTIPART:
                callPostMultipart(paramsMap);
                break;
            case GET:
                callGet(paramsMap);
                break;
        }
    }

    /**
     * An unparseable URL reports failure through handleFailure without any network call.
     */
    public void callGet(Map<String, String> params) {
        String fullUrl = buildUrl(mWebService.getUrlWithApi(), params);
        if (fullUrl == null) {
            handleFailure();
            return;
        }

        Request.Builder builder = new Request.Builder();
        builder.url(fullUrl);

        // Defaults are copied only when no instance headers exist, so headers from setHeaders
        // replace the defaults rather than merge with them.
        if(mHeadersMap.isEmpty()) {
            mHeadersMap.putAll(mDefaultHeaders);
        }
        for(Map.Entry<String, String> entry : mHeadersMap.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }

        Request request = builder.build();

        mTimePreRequest = System.currentTimeMillis();
        mCall = mOkHttpClient.newCall(request);
        // OkHttp runs these callbacks on its own worker thread, which is why both routes end in
        // done.
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                handleFailure();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                handleResponse(response);
            }
        });
    }

    /**
     * A key ending in "[]" carries JSON array text, and each element becomes its own field with
     * every "[]" removed, so tags[] = ["a","b"] sends tags=a and tags=b. A value that isn't a JSON
     * array is dropped after printing the trace.
     */
    public void callPost(Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();

        for(Map.Entry<String, String> entry : params.entrySet()) {
            if(entry.getKey().endsWith("[]")) {
                try {
                    JSONArray array = new JSONArray(entry.getValue());
                    for (int i = 0; i < array.length(); i++) {
                        builder.add(entry.getKey().replace("[]", ""), array.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                builder.add(entry.getKey(), entry.getValue());
            }
        }

        RequestBody body = builder.build();

        requestPost(body);
    }

    /**
     * Text fields expand "[]" keys as in callPost. File values are local paths, or JSON arrays of
     * paths for "[]" keys, and each file is sent as image/jpeg under its base name.
     */
    public void callPostMultipart(Map<String, String> params) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        for(Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey().endsWith("[]")) {
                try {
                    JSONArray array = new JSONArray(entry.getValue());
                    for (int i = 0; i < array.length(); i++) {
                        builder.addFormDataPart(entry.getKey().replace("[]", ""), array.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }

        for(Map.Entry<String, String> entry : mFilesMap.entrySet()) {
            if (entry.getKey().endsWith("[]")) {
                try {
                    JSONArray array = new JSONArray(entry.getValue());
                    for (int i = 0; i < array.length(); i++) {
                        String key = entry.getKey().replace("[]", "");
                        File f = new File(array.getString(i));
                        builder.addFormDataPart(key, f.getName(), RequestBody.create(MediaType.parse("image/jpeg"), f));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                File f = new File(entry.getValue());
                builder.addFormDataPart(entry.getKey(), f.getName(), RequestBody.create(MediaType.parse("image/jpeg"), f));
            }
        }

        RequestBody body = builder.build();

        requestPost(body);
    }

    /**
     * Uses the same header rule and enqueue steps as callGet, but posts to the bare service URL
     * with no query.
     */
    private void requestPost(RequestBody body) {
        Request.Builder builder = new Request.Builder();
        builder.url(mWebService.getUrlWithApi()).post(body);

        if(mHeadersMap.isEmpty()) {
            mHeadersMap.putAll(mDefaultHeaders);
        }
        for(Map.Entry<String, String> entry : mHeadersMap.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }

        Request request = builder.build();

        mTimePreRequest = System.currentTimeMillis();
        mCall = mOkHttpClient.newCall(request);
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                handleFailure();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                handleResponse(response);
            }
        });
    }

    /**
     * HttpUrl.parse returns null for anything that isn't an http or https URL. That null, like any
     * exception, makes this return null. New pairs are appended after any query the URL already
     * has.
     */
    private String buildUrl(String url, Map<String, String> params) {
        try {
            HttpUrl httpUrl = HttpUrl.parse(url);
            if(httpUrl == null) {
                return null;
            }
            HttpUrl.Builder builder = httpUrl.newBuilder();

            for(Map.Entry<String, String> entry : params.entrySet()) {
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }

            return builder.build().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Every HTTP status reaches here; the status code goes into the Response, whose isSuccess
     * picks the listener method. isNew is true when the body hash is non-null and differs from
     * mCachedHash.
     */
    private void handleResponse(Response response) {
        long timePostRequest = System.currentTimeMillis() - mTimePreRequest;

        String json = extractJson(response);

        String possibleHash = HashUtils.calcHash1(json);
        boolean isNew = possibleHash != null && !possibleHash.equals(mCachedHash);

        long timePreParse = System.currentTimeMillis();
        final Object result = parse(json);
        long timePostParse = System.currentTimeMillis() - timePreParse;

        Log.i(TAG, "Parsing time: " + timePostParse);

        com.selbevik.easydriod.components.Response easydroidResponse = new com.selbevik.easydriod.components.Response(result, mWebService, mParamsMap, mHeadersMap
                , ResponseMode.LIVE, mTag, json, response.code(), isNew, mCacheHandled, timePostRequest, timePostParse);

        done(easydroidResponse);

        // Set after done only queues delivery, so isFinished can be true before the listener runs.
        mIsFinished = true;
    }

    /**
     * Reports no result, no body, status 0 and isNew false.
     */
    private void handleFailure() {
        long requestTimePost = System.currentTimeMillis() - mTimePreRequest;

        com.selbevik.easydriod.components.Response easydroidResponse = new com.selbevik.easydriod.components.Response(null, mWebService, mParamsMap, mHeadersMap, ResponseMode.LIVE, mTag, null, 0, false, mCacheHandled, requestTimePost, 0);
        done(easydroidResponse);

        mIsFinished = true;
    }

    /**
     * ResponseBody.string reads and closes the body, so it can be read once; a missing body or
     * read error gives null, which then goes on to hashing and parsing.
     */
    private String extractJson(Response response) {
        ResponseBody responseBody = response.body();

        try {
            if(responseBody != null) {
                return responseBody.string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A new parser is made by reflection for each response; any failure is printed and becomes a
     * null result instead of an exception.
     */
    public Object parse(String json) {
        try {
            BaseParser parser = (BaseParser) mWebService.parserClass.newInstance();
            return parser.parse(mWebService.responseClass, json);
        } catch (Exception e) { // InstantiationException, IllegalAccessException
            e.printStackTrace();
        }

        return null;
    }

    // Delivers the response to the listener on the main thread
    private void done(final com.selbevik.easydriod.components.Response response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // The cancel check runs at delivery time, so a cancel after the response arrived
                // but before this runnable runs still suppresses the callback.
                if (mOnResponseReady != null && !isCancelled()) {
                    if(response.isSuccess()) {
                        mOnResponseReady.onSuccess(response);
                    } else {
                        mOnResponseReady.onFailure(response);
                    }
                }
            }
        });
    }

    /**
     * WebService doesn't override toString, so the key is based on class name plus the id in hex:
     * id 5 with values "a","b" hashes "com.selbevik.easydriod.model.WebService@5:a:b" into a
     * name-based UUID. The same service object and values always give the same key.
     */
    public static String getRequestKey(WebService webService, String... params) {
        String key = webService.toString();
        if (params.length > 0) {
            key = key + ':' + TextUtils.join(":", params);
        }

        return UUID.nameUUIDFromBytes(key.getBytes()).toString();
    }

    /**
     * Must be setup before {@link #call}
     * @param headersMap
     */
    public void setHeaders(Map<String, String> headersMap) {
        // A non-empty map turns off the defaults; if it is empty, the send paths copy the defaults
        // into the caller's own map.
        mHeadersMap = headersMap;
    }

    public void setFiles(Map<String, String> filesMap) {
        // Any non-empty map moves a POST service to the multipart path.
        mFilesMap = filesMap;
    }

    public static void setDefaultHeaders(Map<String, String> defaultHeaders) {
        // Affects every instance whose own header map is empty when it sends.
        mDefaultHeaders = defaultHeaders;
    }

    public static void setJWT(String jwtKey, String jwtParamName) {
        // Changes the key and name for all later JWT requests in the process.
        WebService.JWT_KEY = jwtKey;
        WebService.JWT_PARAM_NAME = jwtParamName;
    }

    /**
     * If this runs before call, the request is still sent later, but its result is never
     * delivered.
     */
    public void cancel() {
        mIsCanceled = true;
        if(mCall != null) {
            mCall.cancel();
        }
    }

    public WebService getWebService() {
        return mWebService;
    }

    public boolean isCancelled() {
        // Also true when the OkHttp call itself was cancelled.
        return mIsCanceled || (mCall != null && mCall.isCanceled());
    }

    public boolean isFinished() {
        return mIsFinished;
    }

}
