/*
 * Signs name-value claims into an HS256 JWT keyed with the Base64 form of WebService.JWT_KEY, and
 * returns the claims as JSON if signing throws. The claims map is static and each constructor
 * replaces it, so all builders share it and a new builder drops earlier appends.
 */
package com.selbevik.easydriod.server;

import com.selbevik.easydriod.model.WebService;
import com.selbevik.easydriod.utils.StringUtils;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.LinkedHashMap;
import java.util.Map;

public class JParamsBuilder {

    private static Map<String, Object> params;

    public JParamsBuilder() {
        params = new LinkedHashMap<>();
    }

    public static JParamsBuilder newInstance() {
        return new JParamsBuilder();
    }

    // signs and returns JWT
    // you don't have to call ".compact();", it's already included
    public String build() {
        String base64Key = StringUtils.toBase64(WebService.JWT_KEY);

        try {
            return Jwts.builder().setClaims(params).signWith(SignatureAlgorithm.HS256, base64Key).compact();
        } catch (Exception e) {
            e.printStackTrace();
            return StringUtils.pojoToJson(params);
        }
    }

    public JParamsBuilder append(String tag, Object object) {
        params.put(tag, object);

        return this;
    }
}
