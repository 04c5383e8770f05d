/*
 * Declares a single no-argument release method implementers must provide.
 */
package com.selbevik.easydriod.interfaces;

public interface Releasable {
    void release();
}
