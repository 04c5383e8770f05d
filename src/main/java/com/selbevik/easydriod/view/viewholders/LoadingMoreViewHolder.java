/*
 * Shows a spinning loading row and asks its LoadingMore item to load more when drawn. draw
 * registers this holder as the item's Releasable, so release can later stop the spinner and hide
 * the row. draw makes the row visible again when it is reused.
 */
package com.selbevik.easydriod.view.viewholders;

import android.util.Log;
import android.view.View;

import com.selbevik.easydriod.EasydroidViewHolder;
import com.selbevik.easydriod.OnItemClickListener;
import com.selbevik.easydriod.components.LoadingMore;
import com.selbevik.easydriod.interfaces.Releasable;
import com.selbevik.easydriod.model.ListItem;
import com.selbevik.easydriod.view.Loading;

import org.selbevik.easydroid.R;

public class LoadingMoreViewHolder extends EasydroidViewHolder implements Releasable {
    private Loading loading;

    public LoadingMoreViewHolder(View itemView, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        super(itemView, onItemClickCallback);
        // Finds the spinner in the row layout once, and draw and release both rely on it.
        loading=(Loading) findViewById(R.id.av_loading);

    }

    @Override
    public void draw(ListItem listItem) {
        super.draw(listItem);
        Log.i("LoadingMoreViewHolder", "draw");
        loading.setVisibility(View.VISIBLE);
        itemView.setVisibility(View.VISIBLE);
        // Only LoadingMore items may be drawn here, because any other ListItem makes this cast
        // throw ClassCastException.
        LoadingMore loadingMore = (LoadingMore) listItem;
        // Registered before loadMore, so release can reach this holder even if loading ends during
        // that call.
        loadingMore.setReleasable(this);
        loadingMore.loadMore();
        loading.spin();
    }


    @Override
    public void release() {
        loading.stopSpinning();
        loading.setVisibility(View.GONE);
        itemView.setVisibility(View.GONE);
    }
}
