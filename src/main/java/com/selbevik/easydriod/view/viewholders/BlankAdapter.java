/*
 * A RecyclerView adapter that always reports zero items, so the list it backs has no positions for
 * RecyclerView to create or bind holders for.
 */
package com.selbevik.easydriod.view.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class BlankAdapter extends RecyclerView.Adapter {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
