/*
 * Search row in a list holding the key text and notifying the Handler given at construction with
 * ACTION_ALTER or ACTION_SEARCH as empty messages.
 */
package com.gallanor.frankchat.model.vos;

import android.os.Handler;

import com.gallanor.frankchat.view.ListItems;
import com.selbevik.easydriod.model.ListItem;
import com.selbevik.easydriod.model.ListItemType;

public class SearchItem extends ListItem
{
    public static final int ACTION_ALTER = 1;
    public static final int ACTION_SEARCH = 2;

    private Handler mSearchHandler;

    public String key = "";

    public SearchItem (Handler searchHandler)
    {
        mSearchHandler = searchHandler;
    }

    @Override
    public ListItemType getListItemType ()
    {
        return ListItems.SEARCH;
    }

    /**
     * Both trigger methods send only the action code as the message's what value; without a
     * handler they do nothing.
     */
    public void triggerSearch ()
    {
        if (mSearchHandler != null)
            mSearchHandler.sendEmptyMessage(ACTION_SEARCH);
    }

    public void triggerAlter ()
    {
        if (mSearchHandler != null)
            mSearchHandler.sendEmptyMessage(ACTION_ALTER);
    }
}
