/*
 * A view holder that adds nothing to EasydroidViewHolder and passes the item view and click
 * callback straight to its constructor.
 */
package com.selbevik.easydriod.view.viewholders;

import android.view.View;

import com.selbevik.easydriod.EasydroidViewHolder;
import com.selbevik.easydriod.OnItemClickListener;

public class BlankViewHolder extends EasydroidViewHolder {
    public BlankViewHolder(View itemView, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        super(itemView, onItemClickCallback);
    }
}
