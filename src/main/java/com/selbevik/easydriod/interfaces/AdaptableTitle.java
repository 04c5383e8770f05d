/*
 * Declares setting an action-bar title from a resource id or text.
 */
package com.selbevik.easydriod.interfaces;

public interface AdaptableTitle {
    void setActionbarTitle(int resId);
    void setActionbarTitle(String title);
}
