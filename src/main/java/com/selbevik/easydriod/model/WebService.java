/*
 * Describes one HTTP endpoint: base URL plus API path, request method, parameter names, and the
 * parser and response class used to turn the reply into an object. Builder fills one instance and
 * returns it from build. Later, query values are paired with the parameter names by position,
 * giving either a plain map or, with JWT on, one entry holding a token signed by JParamsBuilder.
 * Hashing and equality rest only on a sequential id taken at construction.
 */
package com.selbevik.easydriod.model;

import android.net.Uri;

import com.selbevik.easydriod.parsers.GsonParser;
import com.selbevik.easydriod.server.HttpEasyDroid;
import com.selbevik.easydriod.server.JParamsBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

public class WebService {

    /**
     * Process-wide signing key and the query name for the token; HttpEasyDroid.setJWT overwrites
     * both for every instance.
     */
    public static String JWT_KEY = "abcdef";
    public static String JWT_PARAM_NAME = "needle";
    /**
     * Each constructor takes the current value and increments it, so ids run 0, 1, 2 in creation
     * order.
     */
    public static int sNextId = 0;
    private int mId;
    private String mUrl;
    private String mApi;
    private boolean mJwtEnabled;

    /**
     * HttpEasyDroid.parse creates parserClass reflectively and casts it to BaseParser, or yields
     * null if that fails; responseClass stays null unless asClass sets it.
     */
    public Class parserClass = GsonParser.class, responseClass;

    public HttpEasyDroid.RestServiceType restServiceType = HttpEasyDroid.RestServiceType.GET;

    /**
     * Parameter names, matched in order with the values passed to {@link #getParamsMap},
     * the result would be: ( key0=value0&key1=value1 )
     */
    public String[] params = new String[]{};

    public WebService() {
        mId = sNextId++;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int hashCode() {
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof WebService)) {
            return false;
        }
        // Equality and hashCode depend only on mId.
        return this.mId == ((WebService) o).mId;
    }

    /**
     * Plain concatenation: url "base/" with api "items" gives "base/items", and an unset api
     * appends the text "null".
     */
    public String getUrlWithApi() {
        return mUrl + mApi;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isJwtEnabled() {
        return mJwtEnabled;
    }

    /**
     * Uses the plain map even when JWT is on, and always adds "?", so with no surviving pairs the
     * result ends in a bare "?".
     */
    public String getFullUrl(String... qValues) {
        return getUrlWithApi() + "?" + paramsToString(getParamsMap(qValues));
    }

    /**
     * Uri.Builder percent-encodes keys and values and keeps the map's insertion order.
     */
    private String paramsToString(Map<String, String> params) {
        if (params == null || params.isEmpty()) return "";

        Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().getEncodedQuery();
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Generates regular params map
     * i.e key1=value1&key2=value2
     * @param qValues array of query parameters values
     * @return {@link Map} of all query parameters
     */
    public Map<String, String> getParamsMap(String[] qValues) {
        Map<String, String> params = new LinkedHashMap<>();
        // Only the shorter array's length is paired: names {a,b,c} with values {1,2} give a=1,
        // b=2. A null value skips its name, and a repeated name keeps its first position but takes
        // the later value.
        int size = Math.min(this.params.length, qValues.length);
        for (int i = 0; i < size; i++) {
            if (qValues[i] != null) {
                params.put(this.params[i], qValues[i]);
            }
        }
        return params;
    }

    public Map<String, String> getJwtParamsMap(String[] qValues) {
        Map<String, String> params = new LinkedHashMap<>();
        int size = Math.min(this.params.length, qValues.length);
        // With no pairable values the map stays empty, but if every value is null, a token with no
        // claims is still added.
        if (size == 0) return params;
        JParamsBuilder builder = JParamsBuilder.newInstance();
        for (int i = 0; i < size; i++) {
            if (qValues[i] != null) {
                builder.append(this.params[i], qValues[i]);
            }
        }
        params.put(JWT_PARAM_NAME, builder.build());
        return params;
    }


    /**
     * Creating a Builder already consumes an id, and every setter writes straight into that one
     * instance, so calls made after build still change the returned object.
     */
    public static class Builder {
        private WebService instance = new WebService();

        private Builder() {}

        /**
         * get, post and postMultipart each set both URL and method, so the last one called wins.
         */
        public Builder get(String url) {
            instance.mUrl = url;
            instance.restServiceType = HttpEasyDroid.RestServiceType.GET;
            return this;
        }

        public Builder post(String url) {
            instance.mUrl = url;
            instance.restServiceType = HttpEasyDroid.RestServiceType.POST;
            return this;
        }

        public Builder postMultipart(String url) {
            instance.mUrl = url;
            instance.restServiceType = HttpEasyDroid.RestServiceType.POST_MULTIPART;
            return this;
        }

        public Builder api(String api) {
            instance.mApi = api;
            return this;
        }

        public Builder parserClass(Class parserClass) {
            instance.parserClass = parserClass;
            return this;
        }

        public Builder asClass(Class responseClass) {
            instance.responseClass = responseClass;
            return this;
        }

        public Builder jwtEnabled(boolean jwtEnabled) {
            instance.mJwtEnabled = jwtEnabled;
            return this;
        }

        /**
         * Parameter names, matched in order with the values passed to the request,
         * the result would be: ( key0=value0&key1=value1 )
         * @param params set of parameter names
         * @return this {@link Builder}
         */
        public Builder params(String... params) {
            // Keeps the passed array as is; calling it with no arguments sends no parameters.
            instance.params = params;
            return this;
        }

        public WebService build() {
            return instance;
        }
    }
}
