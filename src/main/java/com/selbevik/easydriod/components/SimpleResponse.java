/*
 * Holds a response code and its body text in two public, mutable fields.
 */
package com.selbevik.easydriod.components;

public class SimpleResponse {
    public int responseCode;

    public String response;

    public SimpleResponse(int responseCode, String response) {
        this.responseCode = responseCode;
        this.response = response;
    }
}
