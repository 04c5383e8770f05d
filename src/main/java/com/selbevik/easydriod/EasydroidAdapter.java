/*
 * Adapts a list of ListItem objects to list rows, taking each row's layout and holder class from
 * ItemTypesPool by view type. Holders are built by reflection, so each holder class must have a
 * public constructor taking a View and an OnItemClickCallback, as every holder here does. Binding
 * then calls the holder's draw with the item at that position.
 */
package com.selbevik.easydriod;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.selbevik.easydriod.model.ItemTypesPool;
import com.selbevik.easydriod.model.ListItem;
import com.selbevik.easydriod.model.ListItemType;
import com.selbevik.easydriod.view.RecyclerArrayAdapter;

import java.util.List;

/**
 * Easydroid Adapter
 */
public class EasydroidAdapter extends RecyclerArrayAdapter<ListItem, EasydroidViewHolder> {

    public EasydroidAdapter(Context context, List<? extends ListItem> items, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        super(context, onItemClickCallback);
        addAll(items);
    }

    @NonNull
    @Override
    public EasydroidViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ListItemType listItemType = ItemTypesPool.getItemType(viewType);
        // Inflated against the parent without attaching it, because the list attaches the row
        // itself.
        View view = mInflater.inflate(listItemType.layoutResId, parent, false);
        try {
            Class[] params = new Class[]{View.class, OnItemClickListener.OnItemClickCallback.class};
            return (EasydroidViewHolder) listItemType.viewHolderClass
                    .getConstructor(params).newInstance(view, mOnItemClickCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull EasydroidViewHolder holder, int position) {
        holder.draw(mItems.get(position));
    }

    /**
     * Remove last item in the list
     */
    public void removeLast() {
        // A null or empty list is left as it is.
        if (mItems != null && !mItems.isEmpty()) {
            mItems.remove(mItems.size() - 1);
        }
    }
}
