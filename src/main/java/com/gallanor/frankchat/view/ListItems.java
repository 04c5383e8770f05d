/*
 * Row types shared by the lists. Each ListItemType pairs a layout resource with a view holder
 * class, and an item chooses one through setListItemType or getListItemType, as
 * MessageListFragment does for incoming and outgoing messages.
 */
package com.gallanor.frankchat.view;

import com.gallanor.R;
import com.gallanor.frankchat.view.viewholders.ChatTitleViewHolder;
import com.gallanor.frankchat.view.viewholders.ChatTitleWithCodeViewHolder;
import com.gallanor.frankchat.view.viewholders.ChatViewHolder;
import com.gallanor.frankchat.view.viewholders.ContactViewHolder;
import com.gallanor.frankchat.view.viewholders.MessageViewHolder;
import com.gallanor.frankchat.view.viewholders.SearchViewHolder;
import com.selbevik.easydriod.model.ListItemType;

/**
 * The row types of the app's lists; each pairs a row layout with the holder that binds it.
 */
public class ListItems {
    public static final ListItemType CHAT = new ListItemType(R.layout.row_chat, ChatViewHolder.class);
    public static final ListItemType SEARCH = new ListItemType(R.layout.row_search, SearchViewHolder.class);
    public static final ListItemType CONTACT = new ListItemType(R.layout.row_contact, ContactViewHolder.class);
    /**
     * In and out messages share MessageViewHolder and differ only in layout. Which one a message
     * gets is decided from its sender in MessageListFragment.asRow.
     */
    public static final ListItemType MESSAGE_IN = new ListItemType(R.layout.row_message_in, MessageViewHolder.class);
    public static final ListItemType MESSAGE_OUT = new ListItemType(R.layout.row_message_out, MessageViewHolder.class);
    /**
     * The two start rows differ in holder as well as layout. The WITH_CODE row is used when no
     * contact is given, so the user can type a code.
     */
    public static final ListItemType CHAT_TITLE = new ListItemType(R.layout.row_chat_title, ChatTitleViewHolder.class);
    public static final ListItemType CHAT_TITLE_WITH_CODE = new ListItemType(R.layout.row_chat_title_with_code, ChatTitleWithCodeViewHolder.class);
}
