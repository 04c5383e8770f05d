/*
 * Shows the paged list of blocked chats. Each page is fetched from GET_BLOCKED_CHATS with the
 * current page number. The returned chats are marked as incoming with their menu hidden, and the
 * response's hasNext flag tells the list base whether to load more. Pull-to-refresh is on with
 * orange colours, rows get vertical dividers, and tapping a row opens its MessageListFragment.
 */
package com.gallanor.frankchat.controller.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.view.View;

import com.gallanor.R;
import com.gallanor.frankchat.controller.server.WebServices;
import com.gallanor.frankchat.model.responses.ChatsResponse;
import com.gallanor.frankchat.model.vos.Chat;
import com.selbevik.easydriod.components.Response;
import com.selbevik.easydriod.model.ListItem;

import java.util.ArrayList;
import java.util.List;

public class BlockListFragment extends BaseFrankChatListFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listOptions.setLoadMoreWebService(WebServices.GET_BLOCKED_CHATS)
                .enablePullToRefresh(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a context the title and refresh colours are skipped.
        if (getContext() == null)
            return;

        setActionbarTitle(R.string.blocked);

        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(),
                R.color.orange));
    }

    @Override
    protected void requestItems() {
        super.requestItems();

        // super.requestItems runs first, then the page number from listOptions is sent as the
        // request's string argument.
        sendRequest(WebServices.GET_BLOCKED_CHATS, String.valueOf(listOptions.getPageNum()));
    }

    @Override
    protected List<ListItem> getItems(Response response) {
        // The cast assumes GET_BLOCKED_CHATS parses to a ChatsResponse.
        ChatsResponse listResponse = (ChatsResponse) response.result;

        for (Chat chat : listResponse.chatList) {
            // TYPE_IN and a hidden menu mark these rows as read-only blocked chats.
            chat.type = Chat.TYPE_IN;
            chat.hideMenu = true;
        }

        // A new list is needed because List<Chat> is not a List<ListItem>; the Chat objects
        // themselves are shared, not copied.
        return new ArrayList<>(listResponse.chatList);
    }

    @Override
    protected boolean hasNext(Response response) {
        return ((ChatsResponse) response.result).hasNext;
    }

    @Override
    protected void onPreAdapterSet() {
        super.onPreAdapterSet();

        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView
                .getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    @Override
    public void onItemClicked(View view, ListItem listItem, int position) {
        super.onItemClicked(view, listItem, position);

        // The cast holds for rows built by getItems, which adds only Chat objects.
        moveToFragment(MessageListFragment.newInstance((Chat) listItem));
    }

}
