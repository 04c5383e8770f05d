/*
 * Drives one chat screen in two modes, chosen by whether a Chat came in the arguments. Without
 * one, requestItems draws a single start row whose start button calls startChat; a successful
 * start stores the returned chat, clears the list and calls showChat, which switches to the second
 * mode. With a chat, showChat sets the title, the input row and the menu, and attaches one
 * Firebase value listener whose snapshots are merged into the adapter and sorted by createdAt. A
 * sent message is added locally first and taken off again if NEW_MESSAGE fails, and onDestroyView
 * detaches the listener.
 */
package com.gallanor.frankchat.controller.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gallanor.R;
import com.gallanor.frankchat.controller.fcm.NotificationIntentService;
import com.gallanor.frankchat.controller.server.WebServices;
import com.gallanor.frankchat.controller.utils.DateUtils;
import com.gallanor.frankchat.model.responses.ChatResponse;
import com.gallanor.frankchat.model.vos.Chat;
import com.gallanor.frankchat.model.vos.ChatTitleUserCode;
import com.gallanor.frankchat.model.vos.Contact;
import com.gallanor.frankchat.model.vos.Message;
import com.gallanor.frankchat.view.ListItems;
import com.gallanor.frankchat.view.utils.ValidationToast;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selbevik.easydriod.components.Response;
import com.selbevik.easydriod.easydialog.dialogs.MessageDialog;
import com.selbevik.easydriod.interfaces.OnResponseReady;
import com.selbevik.easydriod.model.ListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * One chat: with no chat given it shows a start row (title, and a user code unless a contact is
 * given); with a chat it shows the messages found under the chat's token in the Firebase database
 * and, while the chat is open, a field to send more.
 */
public class MessageListFragment extends BaseFrankChatListFragment {
    /**
     * These are argument keys. The three contact keys are written by newInstance(Contact) and read
     * back in onCreate, where the phone key alone decides whether a contact was given.
     */
    public static final String EXTRA_CHAT = "CHAT";
    public static final String EXTRA_CONTACT_NAME = "CONTACT_NAME";
    public static final String EXTRA_CONTACT_PHONE = "CONTACT_PHONE";
    public static final String EXTRA_CONTACT_INTERNATIONAL_PHONE = "CONTACT_INTERNATIONAL_PHONE";

    /**
     * Stays null until a chat is passed in or a start request succeeds. showChat, isClosed,
     * sendMessage and the close request all read it without a null check, so it must be set before
     * any of them runs.
     */
    private Chat mChat;
    /**
     * Non-null only when the fragment was built from a contact. In that case the start request
     * goes by the contact's international phone, and no user code is required.
     */
    private Contact mContact;
    private View mInputLayout;
    private EditText mMessageEditText;
    /**
     * The reference and listener are kept as a pair so onDestroyView can detach exactly what
     * showChat attached. A null listener means nothing is attached.
     */
    private DatabaseReference mMessagesReference;
    private ValueEventListener mMessagesListener;

    /**
     * In the same process the arguments hand back this very instance, so copyFrom and makeSeen
     * also update the row of the list that opened the chat.
     */
    public static MessageListFragment newInstance(Chat chat) {
        MessageListFragment fragment = new MessageListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_CHAT, chat);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Only the contact's three strings are stored, not the object itself; onCreate builds a new
     * Contact from them.
     */
    public static MessageListFragment newInstance(Contact contact) {
        MessageListFragment fragment = new MessageListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_CONTACT_NAME, contact.name);
        bundle.putString(EXTRA_CONTACT_PHONE, contact.phone);
        bundle.putString(EXTRA_CONTACT_INTERNATIONAL_PHONE, contact.internationalPhone);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called, and the close
        // item never appears.
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Returns null when the contact factory was used, which leaves the fragment in start
            // mode.
            mChat = arguments.getParcelable(EXTRA_CHAT);
            // putString stores the key even for a null value, so a contact whose phone is null
            // still counts as given. A Bundle from newInstance(Chat) has no such key, so mContact
            // stays null.
            if (arguments.containsKey(EXTRA_CONTACT_PHONE))
                mContact = new Contact(arguments.getString(EXTRA_CONTACT_NAME),
                        arguments.getString(EXTRA_CONTACT_PHONE),
                        arguments.getString(EXTRA_CONTACT_INTERNATIONAL_PHONE));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looked up before the branch below because showChat reads mInputLayout.
        mInputLayout = findViewById(R.id.layout_input);
        mMessageEditText = findViewById(R.id.etxt_message);
        // The send button is wired in both modes. In start mode the input row is hidden, so it
        // cannot be pressed until showChat shows it.
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        if (mChat != null)
            showChat();
        else {
            // In start mode the title and code fields come from the start row drawn by
            // requestItems, not from the input row.
            setActionbarTitle(R.string.title_new_chat);
            mInputLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Push messages for the chat on screen are dropped by NotificationIntentService.
        if (mChat != null)
            NotificationIntentService.sCurrentChatId = mChat.id;
    }

    @Override
    public void onPause() {
        // Cleared on every pause, so a value set in onResume, or after a start, covers only the
        // time this chat is in front.
        NotificationIntentService.sCurrentChatId = null;
        super.onPause();
    }

    @Override
    protected void requestItems() {
        super.requestItems();

        List<ListItem> items = new ArrayList<>();
        // Start mode gets one row whose layout depends on mContact. CHAT_TITLE is used when a
        // contact already names the other side; CHAT_TITLE_WITH_CODE is used when the user must
        // type a code.
        if (mChat == null) {
            ChatTitleUserCode chatTitleUserCode = new ChatTitleUserCode();
            chatTitleUserCode.setListItemType(mContact != null ? ListItems.CHAT_TITLE :
                    ListItems.CHAT_TITLE_WITH_CODE);
            items.add(chatTitleUserCode);
        } else {
            // In chat mode no rows are built here. Messages arrive through the Firebase listener,
            // and JUST_OPENED refreshes the chat's own fields.
            sendRequest(WebServices.JUST_OPENED, mOnJustOpenedResponseReady, mChat.id);
        }
        drawItems(items, null);
    }

    /**
     * Title, input and menu follow the chat's state; messages are listened to until the view
     * goes.
     */
    private void showChat() {
        // A null title becomes an empty string.
        setActionbarTitle(mChat.title == null ? "" : mChat.title);
        // Closed, blocked and menu-hidden chats hide the input row, so sendMessage can only be
        // reached for an open chat.
        mInputLayout.setVisibility(isClosed() ? View.GONE : View.VISIBLE);
        // Makes onPrepareOptionsMenu run again, so the close item follows the current isClosed,
        // for example right after a successful close.
        getActivity().invalidateOptionsMenu();

        // showChat runs again after the JUST_OPENED and close replies. This guard keeps a single
        // listener attached, so each database change is handled once.
        if (mMessagesListener == null) {
            // The database path uses the chat's token, while every server request here uses the
            // chat's id.
            mMessagesReference = FirebaseDatabase.getInstance()
                    .getReference("chats/" + mChat.token + "/messages");
            mMessagesListener = mMessagesReference.addValueEventListener(mMessagesEventListener);
        }
    }

    /**
     * BlockListFragment's rows hide their menu: they are read-only like closed and blocked chats.
     */
    private boolean isClosed() {
        return mChat.closedAt != null || mChat.blockedAt != null || mChat.hideMenu;
    }

    private ValueEventListener mMessagesEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // The listener can fire before the adapter exists, and those snapshots are skipped. A
            // value listener delivers the whole messages node on each change, so the next snapshot
            // still carries everything.
            if (easydroidAdapter == null)
                return;

            // Messages already shown, including the ones sent from here, keep their row.
            for (DataSnapshot child : dataSnapshot.getChildren()) {
                // Each snapshot repeats every message under the node, including ones already
                // shown; contains() decides which ones are new.
                Message message = child.getValue(Message.class);
                if (!easydroidAdapter.contains(message))
                    easydroidAdapter.add(asRow(message));
            }
            // Sorting once after the loop puts all new children in order in one pass and scrolls
            // only once.
            sortMessages();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    private Message asRow(Message message) {
        // mUser.id is turned into a string before comparing, and the result sets both the message
        // type and its row layout. For example, with id 42 a senderId of "42" gives TYPE_OUT and
        // MESSAGE_OUT, while "7" gives TYPE_IN and MESSAGE_IN.
        boolean out = String.valueOf(mUser.id).equals(message.senderId);
        message.type = out ? Message.TYPE_OUT : Message.TYPE_IN;
        message.setListItemType(out ? ListItems.MESSAGE_OUT : ListItems.MESSAGE_IN);
        return message;
    }

    /**
     * Oldest at the top, and the list scrolled to the newest.
     */
    private void sortMessages() {
        // Only Message items are kept. Because the adapter is cleared and refilled from this list
        // below, any other row, such as the start row, drops out.
        List<Message> messages = new ArrayList<>();
        for (ListItem item : easydroidAdapter.getItems()) {
            if (item instanceof Message)
                messages.add((Message) item);
        }
        Collections.sort(messages, new Comparator<Message>() {
            @Override
            public int compare(Message m1, Message m2) {
                // Ascending by timestamp, for example 1000 against 2000 gives -1, so 1000 goes
                // first. Equal times give 0, and Collections.sort is stable, so those keep their
                // adapter order.
                return m1.createdAt < m2.createdAt ? -1 : (m1.createdAt == m2.createdAt ? 0 : 1);
            }
        });
        easydroidAdapter.clear();
        easydroidAdapter.addAll(messages);
        easydroidAdapter.notifyDataSetChanged();
        // With no messages there is no last position to scroll to.
        if (!messages.isEmpty())
            recyclerView.scrollToPosition(messages.size() - 1);
    }

    /**
     * The message shows at once under a new id; the same id coming back from the database is not
     * added again.
     */
    private void sendMessage() {
        String text = mMessageEditText.getText().toString();
        // Whitespace-only input is ignored, but other text is sent untrimmed, keeping its outer
        // spaces.
        if (text.trim().isEmpty())
            return;

        Message message = new Message();
        // A random UUID gives the local row an id before the server answers. The same id goes with
        // the request, so the failure handler can take the row off.
        message.id = UUID.randomUUID().toString();
        message.senderId = String.valueOf(mUser.id);
        // The device clock places this row among the others when it is sorted.
        message.createdAt = System.currentTimeMillis();
        message.text = text;
        easydroidAdapter.add(asRow(message));
        sortMessages();
        mMessageEditText.setText("");

        // The parameters are the chat id, the text and the local message id; the failure handler
        // reads the id back from the response params under "message_id".
        sendRequest(WebServices.NEW_MESSAGE, mOnNewMessageResponseReady, mChat.id, text, message.id);
    }

    private void startChat(ChatTitleUserCode chatTitleUserCode) {
        // Only the trimmed code is sent. With a contact an empty code is allowed, because the
        // contact's international phone is sent instead.
        String code = chatTitleUserCode.code.trim();
        if (mContact == null && code.isEmpty()) {
            // ValidationToast.show only builds the toast, so show() is called on what it returns.
            ValidationToast.show(getContext(), getString(R.string.msg_enter_user_code)).show();
            return;
        }

        // The loading dialog stays up until the start reply either dismisses it on success or
        // passes to handleFailure.
        messageDialog.setState(MessageDialog.STATE_LOADING, R.string.loading).show();
        if (mContact != null)
            sendRequest(WebServices.START_CHAT_WITH_MOBILE, mOnStartResponseReady,
                    mContact.internationalPhone, chatTitleUserCode.title);
        else
            sendRequest(WebServices.START_CHAT_WITH_USER_CODE, mOnStartResponseReady, code,
                    chatTitleUserCode.title);
    }

    @Override
    public void onItemClicked(View view, ListItem listItem, int position) {
        super.onItemClicked(view, listItem, position);

        // The two buttons on the start row are told apart by view id; any other click only reaches
        // the superclass.
        if (view.getId() == R.id.btn_start)
            startChat((ChatTitleUserCode) listItem);
        else if (view.getId() == R.id.txt_start_with_contact)
            moveToFragment(new ContactListFragment());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.message_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Close shows only in chat mode for an open chat. This runs again whenever showChat
        // invalidates the menu.
        menu.findItem(R.id.menu_item_close).setVisible(mChat != null && !isClosed());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_close) {
            // This only asks the user. The close request is sent from onDialogPositive once the
            // user confirms.
            messageDialog.setState(MessageDialog.STATE_ASKING, R.string.msg_sure_close_chat).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogPositive() {
        // The dialog's state separates the close confirmation from any other positive answer,
        // which goes to the superclass.
        if (messageDialog.getState() == MessageDialog.STATE_ASKING) {
            // State 2 is the confirmation set up by onOptionsItemSelected.
            sendRequest(WebServices.CLOSE, mOnCloseResponseReady, mChat.id);
            // The same dialog turns into the loading dialog; the close reply then dismisses it or
            // passes to handleFailure.
            messageDialog.setState(MessageDialog.STATE_LOADING, R.string.loading);
        } else
            super.onDialogPositive();
    }

    private OnResponseReady mOnStartResponseReady = new OnResponseReady() {
        @Override
        public void onSuccess(Response response) {
            ChatResponse chatResponse = (ChatResponse) response.result;
            // A reply that arrives but reports failure is shown like any other refusal.
            if (!chatResponse.success || chatResponse.chat == null) {
                handleFailure(chatResponse);
                return;
            }

            messageDialog.dismiss();
            mChat = chatResponse.chat;
            // The user started it, so it belongs at the top of the sent list.
            mChat.type = Chat.TYPE_OUT;
            ChatListFragment.sChatsToAdd.add(mChat);
            // Set here directly because onResume ran while mChat was still null and so did not set
            // it.
            NotificationIntentService.sCurrentChatId = mChat.id;

            // Removes the start row before showChat attaches the messages listener.
            clearList();
            showChat();
        }

        @Override
        public void onFailure(Response response) {
            handleFailure(response.result);
        }
    };

    private OnResponseReady mOnJustOpenedResponseReady = new OnResponseReady() {
        @Override
        public void onSuccess(Response response) {
            Chat chat = ((ChatResponse) response.result).chat;
            // A reply without a chat leaves the screen as it was.
            if (chat == null)
                return;

            // The server's copy is merged into the existing object and marked seen. showChat then
            // applies any closed or blocked state that came back.
            mChat.copyFrom(chat);
            mChat.makeSeen();
            showChat();
        }

        @Override
        public void onFailure(Response response) {
        }
    };

    /**
     * A message the server did not take is taken off the list again.
     */
    private OnResponseReady mOnNewMessageResponseReady = new OnResponseReady() {
        @Override
        public void onSuccess(Response response) {
        }

        @Override
        public void onFailure(Response response) {
            // The reply can arrive after the fragment has left its activity; in that case nothing
            // is touched.
            if (getActivity() == null)
                return;

            // A bare Message carrying the id from the request params is passed to remove, to take
            // off the row that sendMessage added under that id.
            Message message = new Message();
            message.id = response.params.get("message_id");
            easydroidAdapter.remove(message);
            easydroidAdapter.notifyDataSetChanged();

            handleFailure(response.result);
            // No loading dialog was opened for a send, so the dialog is shown here explicitly.
            messageDialog.show();
        }
    };

    private OnResponseReady mOnCloseResponseReady = new OnResponseReady() {
        @Override
        public void onSuccess(Response response) {
            messageDialog.dismiss();
            // The close time is set locally instead of fetching the chat again. This makes
            // isClosed true, so showChat hides the input row and the close item.
            mChat.closedAt = DateUtils.fromDate(new Date());
            showChat();
        }

        @Override
        public void onFailure(Response response) {
            handleFailure(response.result);
        }
    };

    @Override
    public void onDestroyView() {
        // The listener is also nulled, so a later view's showChat attaches a fresh one instead of
        // being skipped by its guard.
        if (mMessagesListener != null) {
            mMessagesReference.removeEventListener(mMessagesListener);
            mMessagesListener = null;
        }
        super.onDestroyView();
    }
}
