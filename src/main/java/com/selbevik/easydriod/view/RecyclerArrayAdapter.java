/*
 * Keeps the rows in one ArrayList that every accessor, mutator and RecyclerView callback here
 * reads directly. Subclasses supply holder creation and binding, and can use the stored inflater
 * and click callback. Each row's view type is its ListItemType id and its item id is its stable
 * id. Rows of different kinds therefore get holders of their own class, and rows can keep their
 * identity across changes once stable ids are enabled.
 */
package com.selbevik.easydriod.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.selbevik.easydriod.OnItemClickListener;
import com.selbevik.easydriod.model.ListItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * RecyclerView adapter over a list of ListItems. Changing the items does not notify; callers call
 * notifyDataSetChanged themselves.
 */
public abstract class RecyclerArrayAdapter<T extends ListItem, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected LayoutInflater mInflater;
    protected OnItemClickListener.OnItemClickCallback mOnItemClickCallback;
    /**
     * Never reassigned, so getItems always hands out this same live list.
     */
    protected List<T> mItems = new ArrayList<>();

    public RecyclerArrayAdapter(Context context, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        mInflater = LayoutInflater.from(context);
        mOnItemClickCallback = onItemClickCallback;
    }

    public void add(T item) {
        mItems.add(item);
    }

    public void add(int index, T item) {
        // Throws IndexOutOfBoundsException unless 0 ≤ index ≤ size.
        mItems.add(index, item);
    }

    public void addAll(Collection<? extends T> items) {
        mItems.addAll(items);
    }

    public void clear() {
        mItems.clear();
    }

    public boolean contains(Object item) {
        return mItems.contains(item);
    }

    public boolean remove(Object item) {
        // Removes only the first element equal to item, compared by equals.
        return mItems.remove(item);
    }

    public int indexOf(Object item) {
        return mItems.indexOf(item);
    }

    public T getItem(int position) {
        return mItems.get(position);
    }

    public List<T> getItems() {
        // Returns the live backing list, not a copy. Changes made through it reach the adapter
        // directly and, like the other mutators, still need a notify call.
        return mItems;
    }

    public boolean empty() {
        return mItems.isEmpty();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * The id under which the item's ListItemType sits in ItemTypesPool.
     */
    @Override
    public int getItemViewType(int position) {
        // Rows that share a ListItemType share a view type, so RecyclerView reuses holders only
        // among them.
        return getItem(position).getListItemType().id;
    }

    @Override
    public long getItemId(int position) {
        // RecyclerView uses this only after setHasStableIds(true) has been called.
        return getItem(position).getStableId();
    }
}
