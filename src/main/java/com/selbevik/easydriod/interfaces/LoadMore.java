/*
 * Declares one no-argument loadMore method for implementers to supply.
 */
package com.selbevik.easydriod.interfaces;

public interface LoadMore {
    void loadMore();
}
