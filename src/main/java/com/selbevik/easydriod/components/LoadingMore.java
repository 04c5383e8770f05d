package com.selbevik.easydriod.components;

import com.selbevik.easydriod.interfaces.LoadMore;
import com.selbevik.easydriod.interfaces.Releasable;
import com.selbevik.easydriod.model.ListItem;
import com.selbevik.easydriod.model.ListItemType;
import com.selbevik.easydriod.view.viewholders.LoadingMoreViewHolder;

import org.selbevik.easydroid.R;

/**
 * The load-more row at the end of a list. Drawing it asks its LoadMore for the next page.
 * Every LoadingMore equals every other, so a new instance finds the one in a list.
 */
public class LoadingMore extends ListItem {

    public static final ListItemType TYPE = new ListItemType(R.layout.row_loading_more, LoadingMoreViewHolder.class);

    private LoadMore mLoadMore;
    private Releasable mReleasable;

    /**
     * Built without a LoadMore, the row asks for nothing when drawn.
     */
    public LoadingMore() {
        setListItemType(TYPE);
    }

    public LoadingMore(LoadMore loadMore) {
        this();
        mLoadMore = loadMore;
    }

    /**
     * Set by whatever draws the row. release does nothing until then.
     */
    public void setReleasable(Releasable releasable) {
        mReleasable = releasable;
    }

    /**
     * Stops the row that drew this item, if one did.
     */
    public void release() {
        if (mReleasable != null)
            mReleasable.release();
    }

    public void loadMore() {
        if (mLoadMore != null)
            mLoadMore.loadMore();
    }

    @Override
    public boolean equals(Object obj) {
        // The LoadMore and Releasable are not compared.
        return obj instanceof LoadingMore;
    }

    @Override
    public int hashCode() {
        // A constant hash keeps hashCode in line with equals, since all instances are equal.
        return LoadingMore.class.hashCode();
    }
}
