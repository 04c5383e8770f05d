/*
 * Declares two callbacks, each receiving the current text as a string.
 */
package com.selbevik.easydriod.listeners;

public interface TextEnteredListener {
    public void onTextChanged(String text);
    public void onTextEntered(String text);
}
