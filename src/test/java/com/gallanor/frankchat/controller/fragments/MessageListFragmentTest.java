/*
 * Swaps each fragment into a fresh MainActivity's container, drains the main looper, then lays the
 * list out so its rows can be inspected. Chats are seeded by writing message maps into the
 * Firebase database under chats/<token>/messages. The fragment is expected to order them by
 * createdAt and mark each as in or out by comparing senderId with the stored id. A fragment made
 * without arguments opens on the code-entry row, one made from a Contact opens on a plain title
 * row, and a chat with closedAt set hides the input.
 */
package com.gallanor.frankchat.controller.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gallanor.R;
import com.gallanor.frankchat.controller.activities.MainActivity;
import com.gallanor.frankchat.controller.fcm.NotificationIntentService;
import com.gallanor.frankchat.model.vos.Chat;
import com.gallanor.frankchat.model.vos.Contact;
import com.gallanor.frankchat.model.vos.Message;
import com.gallanor.frankchat.model.vos.User;
import com.gallanor.frankchat.view.ListItems;
import com.gallanor.frankchat.view.viewholders.ChatTitleViewHolder;
import com.gallanor.frankchat.view.viewholders.ChatTitleWithCodeViewHolder;
import com.google.firebase.database.FirebaseDatabase;
import com.selbevik.easydriod.EasydroidAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/**
 * The chat screen hosted in MainActivity as the app moves to it, with a stored user (id 7). No
 * backend answers, so only what happens before or without a reply is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListFragmentTest {
    /**
     * Set on every call to show, so the string lookups refer to the activity hosting the latest
     * fragment.
     */
    private MainActivity activity;

    /**
     * Runs before each test, so every fragment finds this stored user; a message whose senderId is
     * "7" is expected to show as outgoing.
     */
    @Before
    public void storeUser() {
        User user = new User();
        user.id = 7;
        user.signInProvider = User.PROVIDER_ANONYMOUS;
        user.accessToken = "access";
        user.save(RuntimeEnvironment.getApplication());
    }

    /**
     * commitNow attaches the fragment synchronously, and the idle that follows runs anything it
     * posted, so its view and first rows exist on return.
     */
    private MessageListFragment show(MessageListFragment fragment) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment).commitNow();
        idle();
        return fragment;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures and lays out at 720 by 1280 so that findViewHolderForAdapterPosition returns bound
     * holders rather than null.
     */
    private static RecyclerView list(MessageListFragment fragment) {
        RecyclerView rv = fragment.getView().findViewById(R.id.rv);
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1280);
        return rv;
    }

    /**
     * The chat id is the token prefixed with "chat-", e.g. token "t2" gives "chat-t2", which is
     * the value sCurrentChatId is expected to hold while the chat is open.
     */
    private static Chat chat(String token) {
        Chat chat = new Chat("chat-" + token);
        chat.token = token;
        chat.title = "Plans";
        chat.type = Chat.TYPE_OUT;
        return chat;
    }

    /** What the backend writes under the chat's token. */
    private static void write(String token, String id, String senderId, long createdAt, String text) {
        // The keys match the fields read back: id, senderId, createdAt and text.
        Map<String, Object> message = new HashMap<>();
        message.put("id", id);
        message.put("senderId", senderId);
        message.put("createdAt", createdAt);
        message.put("text", text);
        // Written both before and after the fragment opens; the tests expect messages written
        // either way to appear.
        FirebaseDatabase.getInstance().getReference("chats/" + token + "/messages/" + id)
                .setValue(message);
    }

    @Test
    public void startRowPerCaseAndEmptyCodeRefusedBeforeAnyRequest() {
        // A chat opened from a contact starts with a plain title row, not the one with a code
        // field.
        MessageListFragment byContact = show(MessageListFragment.newInstance(
                new Contact("Ann", "0791234567", "+962791234567")));
        RecyclerView.ViewHolder row = list(byContact).findViewHolderForAdapterPosition(0);
        assertTrue(row instanceof ChatTitleViewHolder);
        assertFalse(row instanceof ChatTitleWithCodeViewHolder);

        // With no arguments the fragment shows only the code row and hides the message input,
        // because no chat exists yet.
        MessageListFragment byCode = show(new MessageListFragment());
        RecyclerView rv = list(byCode);
        assertEquals(1, rv.getAdapter().getItemCount());
        row = rv.findViewHolderForAdapterPosition(0);
        assertTrue(row instanceof ChatTitleWithCodeViewHolder);
        assertEquals(View.GONE, byCode.getView().findViewById(R.id.layout_input).getVisibility());

        // Pressing start with the code field untouched gives the enter-code toast.
        row.itemView.findViewById(R.id.btn_start).performClick();
        assertEquals(activity.getString(R.string.msg_enter_user_code),
                ShadowToast.getTextOfLatestToast());
        // The loading dialog goes up with the request; none means none was sent.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void openChatShowsDatabaseMessagesInOrderInOrOutOnce() {
        // Keys run against time, so the order shown comes from createdAt.
        write("t2", "c", "8", 1000, "theirs");
        write("t2", "b", "7", 2000, "mine");
        MessageListFragment fragment = show(MessageListFragment.newInstance(chat("t2")));
        // Opening the chat sets the notification service's static current-chat id to this chat's
        // id.
        assertEquals("chat-t2", NotificationIntentService.sCurrentChatId);

        // Arrives after the fragment opened, with the smallest key but the latest time, so it must
        // come last.
        write("t2", "a", "8", 3000, "later");
        idle();

        RecyclerView rv = list(fragment);
        assertEquals(3, rv.getAdapter().getItemCount());
        String[] texts = {"theirs", "mine", "later"};
        // Sender 8 is someone else and so incoming; sender 7 is the stored user and so outgoing.
        int[] types = {ListItems.MESSAGE_IN.id, ListItems.MESSAGE_OUT.id, ListItems.MESSAGE_IN.id};
        for (int i = 0; i < 3; i++) {
            assertEquals(types[i], rv.getAdapter().getItemViewType(i));
            TextView text = rv.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.txt_message);
            assertEquals(texts[i], text.getText().toString());
        }
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.layout_input).getVisibility());

        // Removing the fragment sets the current-chat id back to null.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        assertNull(NotificationIntentService.sCurrentChatId);
    }

    @Test
    public void sentMessageShowsAtOnceAndEmptyTextIsNotSent() {
        MessageListFragment fragment = show(MessageListFragment.newInstance(chat("t3")));
        EditText input = fragment.getView().findViewById(R.id.etxt_message);
        View send = fragment.getView().findViewById(R.id.btn_send);
        RecyclerView rv = list(fragment);

        // Text of only spaces counts as empty: no row is added.
        input.setText("  ");
        send.performClick();
        assertEquals(0, rv.getAdapter().getItemCount());

        input.setText("hello");
        send.performClick();
        // The message shows at once, without any reply, as an outgoing row with a non-empty id,
        // and the input is cleared.
        assertEquals(1, rv.getAdapter().getItemCount());
        Message message = (Message) ((EasydroidAdapter) rv.getAdapter()).getItem(0);
        assertEquals("hello", message.text);
        assertEquals(ListItems.MESSAGE_OUT, message.getListItemType());
        assertFalse(message.id.isEmpty());
        assertEquals("", input.getText().toString());
    }

    @Test
    public void closedChatShowsMessagesWithoutInput() {
        write("t4", "m1", "8", 1000, "bye");
        Chat chat = chat("t4");
        // With closedAt set, the stored message still loads, but the input stays hidden.
        chat.closedAt = "2024-05-01 10:00:00";
        MessageListFragment fragment = show(MessageListFragment.newInstance(chat));

        assertEquals(1, list(fragment).getAdapter().getItemCount());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.layout_input).getVisibility());
    }
}
