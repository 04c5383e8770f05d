/*
 * List entry holding the state of a search field: its EditText, current text, focus and clear
 * flags, and the listener for entered text.
 */
package com.selbevik.easydriod.view;

import android.widget.EditText;

import com.selbevik.easydriod.listeners.TextEnteredListener;
import com.selbevik.easydriod.model.ListItem;
import com.selbevik.easydriod.model.ListItemType;

public class SearchItem extends ListItem {

    public boolean focused,clear;

    public EditText searchEditText;

    public String searchText;

    public TextEnteredListener textEnteredListener;

    public SearchItem() {
    }

    public SearchItem(TextEnteredListener textEnteredListener, ListItemType listItemType) {
        this.textEnteredListener = textEnteredListener;
        this.setListItemType(listItemType);
    }

    @Override
    public boolean equals(Object obj) {
        // Every SearchItem equals every other whatever its fields, and the constant hash code
        // matches, so sets and lookups treat all search items as one.
        return obj == this || obj instanceof SearchItem;
    }

    @Override
    public int hashCode() {
        return 555;
    }
}
