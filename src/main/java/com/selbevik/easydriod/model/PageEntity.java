package com.selbevik.easydriod.model;

import android.support.v4.app.Fragment;

/**
 * One pager page: its fragment and tab title.
 */
public class PageEntity {

    public Fragment fragment;
    public String title;

    /**
     * Keeps both values as given, with neither checked for null.
     */
    public PageEntity(Fragment fragment, String title) {
        this.fragment = fragment;
        this.title = title;
    }
}
