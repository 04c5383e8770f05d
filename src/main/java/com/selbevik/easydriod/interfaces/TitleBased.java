package com.selbevik.easydriod.interfaces;

/**
 * This interface is used to give each list a title.
 */
public interface TitleBased {
    /**
     * Returns the title shown for this list.
     */
    public String getTitle();
}
