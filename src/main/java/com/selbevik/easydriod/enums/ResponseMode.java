/*
 * Declares two response mode constants, with no behaviour attached here.
 */
package com.selbevik.easydriod.enums;

public enum ResponseMode {
    LIVE, CACHED
}
