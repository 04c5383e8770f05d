/*
 * Returns the raw JSON string unchanged and ignores the requested class.
 */
package com.selbevik.easydriod.parsers;

public class NoParser extends BaseParser {

    @Override
    public Object parse(Class cls, String json) {
        return json;
    }
}
