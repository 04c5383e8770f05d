/*
 * Keeps one process-wide table from int indexes to ListItemType values; put replaces an existing
 * entry, and getItemType returns null for an unknown index.
 */
package com.selbevik.easydriod.model;

import android.util.SparseArray;

public class ItemTypesPool
{
	public static final String TAG = ItemTypesPool.class.getSimpleName();

	private static SparseArray<ListItemType> sTypeItemMap = new SparseArray<>();

	public static ListItemType getItemType(int index)
	{
		return sTypeItemMap.get(index);
	}

	public static void put(int index, ListItemType listItemType)
	{
		sTypeItemMap.put(index, listItemType);
	}
}
