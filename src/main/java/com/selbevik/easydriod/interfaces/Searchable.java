/*
 * Declares one method that returns a string search key.
 */
package com.selbevik.easydriod.interfaces;

public interface Searchable {
    public String getSearchKey();
}
