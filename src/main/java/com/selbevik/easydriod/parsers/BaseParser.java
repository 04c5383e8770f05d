package com.selbevik.easydriod.parsers;

/**
 * Abstract contract: turn a JSON string into an object of a class.
 */
public abstract class BaseParser {
    
    public abstract Object parse(Class cls, String json);

}
