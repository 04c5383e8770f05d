/*
 * Lists one direction of chats, chosen by the TYPE argument: TYPE_OUT reads GET_SENT_CHATS and
 * anything else reads GET_RECEIVED_CHATS, paged by page number. Items are sorted by Chat's natural
 * order when the adapter is set and whenever a push touches a known chat, while an unknown chat
 * triggers a full refresh. Static queues sChatsToAdd and sChatsToRemove are shared by all
 * instances and applied when a view is created. A row's more-button opens a popup to hide or block
 * the chat, confirmed in the message dialog before the request goes out. EventBus registration
 * lasts from onViewCreated to onDestroyView.
 */
package com.gallanor.frankchat.controller.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.gallanor.R;
import com.gallanor.frankchat.controller.events.JwtEvent;
import com.gallanor.frankchat.controller.events.NotificationEvent;
import com.gallanor.frankchat.controller.server.WebServices;
import com.gallanor.frankchat.controller.utils.DateUtils;
import com.gallanor.frankchat.model.responses.ChatsResponse;
import com.gallanor.frankchat.model.vos.Chat;
import com.gallanor.frankchat.model.vos.User;
import com.selbevik.easydriod.components.LoadingMore;
import com.selbevik.easydriod.components.Response;
import com.selbevik.easydriod.easydialog.dialogs.MessageDialog;
import com.selbevik.easydriod.interfaces.OnResponseReady;
import com.selbevik.easydriod.model.ListItem;
import com.selbevik.easydriod.model.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Sent (TYPE_OUT) or received (TYPE_IN) chats, kept sorted and refreshed through push events.
 */
public class ChatListFragment extends BaseFrankChatListFragment {
    public static final String EXTRA_TYPE = "TYPE";

    /**
     * Chats queued for the top of a sent list; only a TYPE_OUT instance with an adapter drains it,
     * and chats already present are dropped from the queue without being added.
     */
    public static List<Chat> sChatsToAdd = new ArrayList<>();
    /**
     * Chats queued for removal; each instance with an adapter removes those it holds, and entries
     * it lacks stay queued for another list.
     */
    public static List<Chat> sChatsToRemove = new ArrayList<>();
    private PopupWindow mPopupWindow;
    private int mType;
    private View mSelectedView;
    private Chat mSelectedChat;
    /**
     * Chosen once in onCreate from mType, and used for both load-more and requestItems.
     */
    private WebService mWebService;

    public static Fragment newInstance(int type) {
        Fragment fragment = new ChatListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            mType = getArguments().getInt(EXTRA_TYPE);

        mWebService = mType == Chat.TYPE_OUT ? WebServices.GET_SENT_CHATS :
                WebServices.GET_RECEIVED_CHATS;

        listOptions.setLoadMoreWebService(mWebService);
        listOptions.enablePullToRefresh(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registering before the context check pairs every view creation with the unregister in
        // onDestroyView.
        EventBus.getDefault().register(this);
        if (getContext() == null)
            return;

        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(),
                R.color.orange));

        // Each queued chat is inserted at index 0 in turn, so the last one queued ends up first:
        // queue [A, B] gives B, A, then the old rows. The adapter is notified once after the loop.
        if (mType == Chat.TYPE_OUT && easydroidAdapter != null && !sChatsToAdd.isEmpty()) {
            while (!sChatsToAdd.isEmpty()) {
                Chat chat = sChatsToAdd.get(0);
                if (!easydroidAdapter.contains(chat)) {
                    easydroidAdapter.add(0, chat);
                }
                sChatsToAdd.remove(0);
            }
            easydroidAdapter.notifyDataSetChanged();
        }

        if (easydroidAdapter != null && !sChatsToRemove.isEmpty()) {
            // Walks backwards so that removing index i does not shift the indexes still to visit.
            for (int i = sChatsToRemove.size() - 1; i >= 0; i--) {
                Chat chat = sChatsToRemove.get(i);
                if (easydroidAdapter.contains(chat)) {
                    easydroidAdapter.remove(chat);
                    sChatsToRemove.remove(i);
                }
            }
            easydroidAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void requestItems() {
        super.requestItems();

        // No request is sent while the user has no JWT; onJwtEvent reloads the user and calls this
        // again.
        if (mUser.jwtToken != null)
            sendRequest(mWebService, String.valueOf(listOptions.getPageNum()));
    }

    @Override
    protected List<ListItem> getItems(Response response) {
        ChatsResponse listResponse = (ChatsResponse) response.result;

        for (Chat chat : listResponse.chatList) {
            chat.type = mType;
        }

        // A new list is needed because List<Chat> is not a List<ListItem>; the Chat objects are
        // shared.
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

        // Sorts the first page before display, without notifying.
        reorderItems(false);
    }

    private void reorderItems(boolean notify) {
        ArrayList<Chat> itemsList = new ArrayList<>();
        // contains goes through LoadingMore.equals; the marker is lost by clear and re-added
        // afterwards, so it stays after the sorted chats.
        boolean loadingMore = easydroidAdapter.getItems().contains(new LoadingMore());

        for (ListItem item : easydroidAdapter.getItems()) {
            // Only Chat rows survive; any other row type apart from the loading marker is dropped.
            if (item instanceof Chat)
                itemsList.add((Chat) item);
        }

        Collections.sort(itemsList);
        easydroidAdapter.clear();
        easydroidAdapter.addAll(itemsList);

        if (loadingMore) {
            easydroidAdapter.add(new LoadingMore(this));
        }

        if (notify)
            easydroidAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClicked(View view, ListItem listItem, int position) {
        super.onItemClicked(view, listItem, position);

        // Kept so the dialog confirmation can send the request with this chat's id.
        mSelectedChat = (Chat) listItem;
        mSelectedView = view;

        // A tap on the img_more child opens the hide/block popup; any other tap opens the
        // conversation.
        if (view.getId() == R.id.img_more)
            showPopup(view);
        else
            moveToFragment(MessageListFragment.newInstance(mSelectedChat));
    }

    private void showPopup(View anchorView) {
        final View popupView = LayoutInflater.from(getContext()).inflate(R.layout.layout_popup,
                null);

        popupView.findViewById(R.id.pop_delete).setOnClickListener(onPopupClick);
        View popBlock = popupView.findViewById(R.id.pop_block);
        popBlock.setOnClickListener(onPopupClick);
        // Block is hidden for sent chats, so only received chats can be blocked from here.
        popBlock.setVisibility(mType == Chat.TYPE_OUT ? View.GONE : View.VISIBLE);

        // Width is the margin160 dimension in pixels; height wraps the content.
        int width = (int) getResources().getDimension(R.dimen.margin160);
        mPopupWindow = new PopupWindow(popupView, width, ViewGroup.LayoutParams.WRAP_CONTENT);

        // If the PopupWindow should be focusable
        mPopupWindow.setFocusable(true);

        mPopupWindow.setOutsideTouchable(true);

        // On older Android versions a PopupWindow closes on outside touches only when it has a
        // background, so a transparent one is set.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mPopupWindow.showAsDropDown(anchorView);
    }

    private View.OnClickListener onPopupClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();

            switch (v.getId()) {
                case R.id.pop_delete: {
                    // The tag carries the chosen service to onDialogPositive, which sends it.
                    messageDialog.setTag(WebServices.HIDE);
                    messageDialog.setState(MessageDialog.STATE_ASKING, R.string.msg_sure_delete)
                            .show();
                    break;
                }

                case R.id.pop_block: {
                    messageDialog.setTag(WebServices.BLOCK);
                    messageDialog.setState(MessageDialog.STATE_ASKING, R.string.msg_sure_block)
                            .show();
                    break;
                }
            }
        }
    };

    @Override
    public void onDialogPositive() {
        if (messageDialog.getState() == MessageDialog.STATE_ASKING) {
            // STATE_ASKING is the confirmation set up by onPopupClick; any other state goes to the base
            // handler.
            sendRequest(((WebService)messageDialog.getTag()), mOnResponseReady, mSelectedChat.id);
            // Moving to STATE_LOADING means a second positive press no longer resends the request.
            messageDialog.setState(MessageDialog.STATE_LOADING, R.string.loading);
        } else
            super.onDialogPositive();
    }

    private OnResponseReady mOnResponseReady = new OnResponseReady() {
        @Override
        public void onSuccess(Response response) {
            messageDialog.dismiss();
            // Reloads from the first page, so the chat leaves the stored pages too and the later
            // pages move up a place.
            swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        }

        @Override
        public void onFailure(Response response) {
            // The error replaces the loading state in the same dialog.
            handleFailure(response.result);
        }
    };

    /**
     * EventBus delivers on the posting thread, so the work is moved to the main thread before
     * views are touched.
     */
    @Subscribe
    public void onNotificationEvent(final NotificationEvent event) {
        Log.i("EB", "received");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onNotification(event);
            }
        });
    }

    @Subscribe
    public void onJwtEvent(final JwtEvent event) {
        Log.i("EB", "received");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Returns if the fragment has lost its context by the time the post runs.
                if (getContext() == null)
                    return;

                // The user is reread so requestItems sees the newly stored JWT.
                mUser = User.getUser(getContext());
                requestItems();
            }
        });
    }

    private void onNotification(NotificationEvent event) {

        // Sent lists react to the user's own messages and received lists to others': with user id
        // 7, creator "7" updates only the sent list.
        boolean sentByMe = mType == Chat.TYPE_OUT && event.notificationVO.creatorUserId
                .equals(String.valueOf(mUser.id));
        boolean receivedFromOther = mType == Chat.TYPE_IN && !event.notificationVO.creatorUserId
                .equals(String.valueOf(mUser.id));

        // With no adapter yet (an empty first page) every chat is unknown and reloads the list.
        if (sentByMe || receivedFromOther) {
            // indexOf matches through Chat.equals against a Chat that carries only the id.
            int index = easydroidAdapter == null ? -1
                    : easydroidAdapter.indexOf(new Chat(event.notificationVO.chatId));
            if (index >= 0) {
                Chat chat = (Chat) easydroidAdapter.getItem(index);
                // Stamping the current time gives the sort a new key for this chat before
                // reorderItems.
                chat.lastMessageDate = DateUtils.fromDate(new Date());
                if (sentByMe) {
                    chat.lastOpenedMessageId1 = null;
                } else {
                    chat.lastOpenedMessageId2 = null;
                }

                reorderItems(true);
            } else {
                swipeRefreshLayout.setRefreshing(true);
                onRefresh();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super, so no further events reach a destroyed view.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

}
