/*
 * Base list model whose ListItemType is hidden from Jackson; getStableId returns 0 unless a
 * subclass overrides it, so base items all share one id.
 */
package com.selbevik.easydriod.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ListItem {

    @JsonIgnore
    protected ListItemType listItemType;

    @JsonIgnore
    public ListItemType getListItemType() {
        return listItemType;
    }

    /**
     * @param listItemType instance of {@link ListItemType}
     */
    public void setListItemType(ListItemType listItemType) {
        this.listItemType = listItemType;
    }

    @JsonIgnore
    public long getStableId() {
        return 0;
    }
}
