package com.selbevik.easydriod.model;

import com.selbevik.easydriod.EasydroidViewHolder;

/**
 * A row kind: its layout and holder class. Each instance takes the next id and registers itself
 * in ItemTypesPool under it, so the id works as the RecyclerView view type.
 */
public class ListItemType {

    private static int sNextId = 0;

    public final int id;
    public final int layoutResId;
    public final Class<? extends EasydroidViewHolder> viewHolderClass;

    public ListItemType(int layoutResId, Class<? extends EasydroidViewHolder> viewHolderClass) {
        this.id = sNextId++;
        this.layoutResId = layoutResId;
        this.viewHolderClass = viewHolderClass;
        // Registers while constructing, so every new instance takes a fresh id and pool entry,
        // even for the same layout and holder.
        ItemTypesPool.put(id, this);
    }
}
