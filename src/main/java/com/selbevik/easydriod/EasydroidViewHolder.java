package com.selbevik.easydriod;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selbevik.easydriod.model.ListItem;

/**
 * Base holder: one OnItemClickListener per holder, attached to the views a subclass names, and
 * told the bound item and its adapter position on every draw.
 */
public class EasydroidViewHolder extends RecyclerView.ViewHolder {

    private OnItemClickListener mOnItemClickListener;

    public EasydroidViewHolder(View itemView, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        super(itemView);
        // Starts with no position. draw sets the real one.
        mOnItemClickListener = new OnItemClickListener(RecyclerView.NO_POSITION, onItemClickCallback);
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }

    public Context getContext() {
        return itemView.getContext();
    }

    /**
     * All attached views share the one listener, so each reports the same item and position.
     */
    public void attachClickListener(View... views) {
        for (View view : views)
            view.setOnClickListener(mOnItemClickListener);
    }

    public void attachLongClickListener(View... views) {
        for (View view : views)
            view.setOnLongClickListener(mOnItemClickListener);
    }

    /**
     * Subclasses call super first, so clicks report the item and position bound last.
     */
    public void draw(ListItem listItem) {
        mOnItemClickListener.setListItem(listItem);
        // Read at draw time, so a row that moves without a redraw reports its old position.
        mOnItemClickListener.setPosition(getAdapterPosition());
    }
}
