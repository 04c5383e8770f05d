package com.selbevik.easydriod.components;

import com.selbevik.easydriod.enums.ResponseMode;
import com.selbevik.easydriod.model.WebService;

import java.util.Map;

/**
 * What a request delivers to its OnResponseReady: the parsed result with the request that made it.
 */
public class Response {

    public Object result;
    public WebService webService;
    public Map<String, String> params;
    public Map<String, String> headers;
    public ResponseMode responseMode;
    public int tag;
    public String json;
    /**
     * HTTP status code; 0 when no reply arrived.
     */
    public int responseCode;
    public boolean isNew;
    public boolean cacheHandled;
    public long requestTime;
    public long parseTime;

    /**
     * Stores every argument as given. The two maps are kept by reference, not copied.
     */
    public Response(Object result, WebService webService, Map<String, String> params, Map<String, String> headers,
                    ResponseMode responseMode, int tag, String json, int responseCode, boolean isNew,
                    boolean cacheHandled, long requestTime, long parseTime) {
        this.result = result;
        this.webService = webService;
        this.params = params;
        this.headers = headers;
        this.responseMode = responseMode;
        this.tag = tag;
        this.json = json;
        this.responseCode = responseCode;
        this.isNew = isNew;
        this.cacheHandled = cacheHandled;
        this.requestTime = requestTime;
        this.parseTime = parseTime;
    }

    /**
     * A 2xx reply whose body parsed; anything else (403, 500, no reply, bad body) is a failure.
     */
    public boolean isSuccess() {
        // Both bounds matter: 200 passes, 300 fails. A responseCode of 0 (no reply) always fails,
        // even with a result set.
        return responseCode >= 200 && responseCode < 300 && result != null;
    }
}
