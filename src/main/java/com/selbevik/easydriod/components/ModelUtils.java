/*
 * Static helpers: one removes repeated list items, the other wraps a single string in a Message.
 */
package com.selbevik.easydriod.components;

import android.os.Bundle;
import android.os.Message;

import com.selbevik.easydriod.model.ListItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ModelUtils {

    /**
     * Equality comes from ListItem's equals and hashCode; the linked set keeps the first of each
     * in the original order, so [a, b, a] gives [a, b].
     */
    public static List<ListItem> getNoDuplicated(List<? extends ListItem> listItems) {
        Set<ListItem> uniqueItems = new LinkedHashSet<>();
        uniqueItems.addAll(listItems);
        return new ArrayList<>(uniqueItems);
    }

    public static Message getMessage(String whatKey, String whatValue) {
        Bundle messageBundle = new Bundle();
        messageBundle.putString(whatKey, whatValue);
        Message m = new Message();
        m.setData(messageBundle);
        return m;
    }
}
