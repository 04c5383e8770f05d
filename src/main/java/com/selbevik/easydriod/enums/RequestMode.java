/*
 * Declares four request mode constants, with no behaviour attached here.
 */
package com.selbevik.easydriod.enums;

public enum RequestMode {
    LIVE,CACHE
    
    ,CACHE_THEN_LIVE
    
    ,CACHE_IF_NO_LIVE
}
