package com.selbevik.easydriod;

import android.view.View;

import com.selbevik.easydriod.model.ListItem;

/**
 * OnItemClickListener
 */
public class OnItemClickListener implements View.OnClickListener, View.OnLongClickListener {

    /**
     * position and listItem are updated on each rebind so clicks report the current item, not the
     * one at creation.
     */
    private int position;
    private OnItemClickCallback onItemClickCallback;
    private ListItem listItem;

    public OnItemClickListener(int position, OnItemClickCallback onItemClickCallback) {
        this.position = position;
        this.onItemClickCallback = onItemClickCallback;
    }

    @Override
    public void onClick(View v) {
        // listItem stays null until setListItem is called, and the callback receives it as is.
        onItemClickCallback.onItemClicked(v, listItem, position);
    }

    @Override
    public boolean onLongClick(View v) {
        onItemClickCallback.onItemLongClicked(v, listItem, position);
        // Returning true consumes the long press, so no plain click follows it.
        return true;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setListItem(ListItem listItem) {
        this.listItem = listItem;
    }

    public OnItemClickCallback getOnItemClickCallback() {
        return onItemClickCallback;
    }

    /**
     * OnItemClickCallback
     */
    public interface OnItemClickCallback {

        /**
         * Called when an item is clicked.
         *
         * @param view      The view associated with the item that is clicked.
         * @param listItem  The item represented by the clicked view.
         * @param position  The position of the clicked view.
         */
        void onItemClicked(View view, ListItem listItem, int position);

        /**
         * Called when an item is long clicked.
         *
         * @param view      The view associated with the item that is long clicked.
         * @param listItem  The item represented by the long clicked view.
         * @param position  The position of the long clicked view.
         */
        void onItemLongClicked(View view, ListItem listItem, int position);
    }
}
