/*
 * Two end-to-end tests that drive MainActivity from the splash while other users act through
 * direct backend posts. The helpers share one pattern: idle the main looper, find the fragment in
 * R.id.container, lay out its RecyclerView at a fixed size so holders are bound, then read or tap
 * views in a row. The first test starts chats by user code and through the phone book. The second
 * exchanges messages with another user, closes the chat, and checks the list's unseen colouring
 * before and after.
 */
package com.gallanor.frankchat.controller;

import static com.gallanor.frankchat.controller.LoginFlowTest.answer;
import static com.gallanor.frankchat.controller.LoginFlowTest.await;
import static com.gallanor.frankchat.controller.LoginFlowTest.fromSplash;
import static com.gallanor.frankchat.controller.LoginFlowTest.guestElsewhere;
import static com.gallanor.frankchat.controller.LoginFlowTest.page;
import static com.gallanor.frankchat.controller.LoginFlowTest.post;
import static com.gallanor.frankchat.controller.LoginFlowTest.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gallanor.R;
import com.gallanor.frankchat.controller.activities.MainActivity;
import com.gallanor.frankchat.controller.fragments.ContactListFragmentTest;
import com.gallanor.frankchat.model.responses.BaseResponse;
import com.gallanor.frankchat.model.responses.ChatResponse;
import com.gallanor.frankchat.model.vos.Chat;
import com.gallanor.frankchat.model.vos.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starting chats and talking in one, from the splash against the backend's replacement. */
@RunWith(RobolectricTestRunner.class)
public class ChatFlowTest extends Flows {

    private static View screen(MainActivity main) {
        // Idling first lets pending fragment transactions finish, so the container holds the
        // current screen.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** A row of the screen's list, laid out so that it is bound. */
    private static View row(View screen, int position) {
        RecyclerView rv = screen.findViewById(R.id.rv);
        // The list is not laid out on its own here. Measuring and laying it out at a fixed 720 by
        // 1280 makes RecyclerView create and bind holders for the visible positions.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1280);
        // The holder is null for a position that was not laid out, which ends in a
        // NullPointerException.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int rows(View screen) {
        RecyclerView rv = screen.findViewById(R.id.rv);
        // Zero until the screen has set an adapter.
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    private static Menu menu(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    private static void type(View row, int field, String text) {
        ((EditText) row.findViewById(field)).setText(text);
    }

    /** The chat's last message as a device of the user gets it on opening the chat. */
    private static String lastSeenBy(User user, String chatId) {
        // Any failure is rethrown unchecked, so callers need no throws clause.
        try {
            return post(ChatResponse.class, user, "chat/just-opened", "chat_id", chatId).chat.lastMessage;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void chatsStartByCodeAndWithAContactEachOnTopOfTheSentList() throws Exception {
        // Ann of the phone book has an account; Bob gives his code.
        phoneUserElsewhere("+962791111111");
        // This guest only supplies its code; the next guest is saved as the device's own user.
        User bob = guestElsewhere();
        guestElsewhere().save(context);
        // Registers the test phone book under the contacts authority, so the app's contact queries
        // read it.
        Robolectric.setupContentProvider(ContactListFragmentTest.PhoneBook.class, ContactsContract.AUTHORITY);
        MainActivity main = fromSplash(MainActivity.class);

        menu(main).performIdentifierAction(R.id.menu_item_add, 0);
        View start = row(screen(main), 0);
        // A blank code is refused on the device with a toast and no dialog.
        type(start, R.id.etxt_user_code, " ");
        start.findViewById(R.id.btn_start).performClick();
        assertEquals(main.getString(R.string.msg_enter_user_code), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // A well-formed code that no user has. The refusal arrives in a dialog only once the
        // backend answers, hence the await.
        type(start, R.id.etxt_user_code, "000000");
        start.findViewById(R.id.btn_start).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg);
        await(() -> "No user has this code".contentEquals(message.getText()));
        // Dismisses the dialog so the start screen can be used again.
        answer(R.id.btn_positive);

        type(start, R.id.etxt_title, "By code");
        type(start, R.id.etxt_user_code, bob.code);
        start.findViewById(R.id.btn_start).performClick();
        // The input bar shows once the new chat's screen is open.
        await(() -> screen(main).findViewById(R.id.layout_input).getVisibility() == View.VISIBLE);
        main.onBackPressed();
        // Back on the lists, the first page holds the one new chat.
        await(() -> rows(page(main, 0)) == 1 && shows(row(page(main, 0), 0), "By code"));

        // With a contact: the phone book asks for the permission, then is searched.
        menu(main).performIdentifierAction(R.id.menu_item_add, 0);
        // The start screen's single row has a link that opens the contact picker.
        row(screen(main), 0).findViewById(R.id.txt_start_with_contact).performClick();
        View contacts = screen(main);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, asked.requestedPermissions);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Grants the permission and feeds the result back by hand, as the system dialog would.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The phone book fills the list only after the permission is granted.
        await(() -> rows(contacts) == 3);
        ((SearchView) menu(main).findItem(R.id.action_search).getActionView()).setQuery("ann", false);
        // The search query narrows the list to two rows.
        assertEquals(2, rows(contacts));
        row(contacts, 0).performClick();

        start = row(screen(main), 0);
        // A chat with a contact needs no user code, so that field is absent.
        assertNull(start.findViewById(R.id.etxt_user_code));
        type(start, R.id.etxt_title, "By phone");
        start.findViewById(R.id.btn_start).performClick();
        await(() -> screen(main).findViewById(R.id.layout_input).getVisibility() == View.VISIBLE);
        // Backs out of the chat, the start screen and the contact list.
        for (int i = 0; i < 3; i++)
            main.onBackPressed();
        // The newer chat sits on top of the two.
        await(() -> rows(page(main, 0)) == 2 && shows(row(page(main, 0), 0), "By phone"));
    }

    @Test
    public void twoUsersTalkBothWaysOpeningMarksSeenAndCloseEndsTheInput() throws Exception {
        // Both users are created on the backend; only the second is saved on the device.
        User other = guestElsewhere();
        User me = guestElsewhere();
        me.save(context);
        // The device's user starts the chat, so it lands on the first list page. The other user
        // then writes first with message id o1, leaving the chat with an unseen message.
        Chat chat = post(ChatResponse.class, me, "chat/start", "with_user_code", other.code, "title", "Plans").chat;
        post(ChatResponse.class, other, "chat/new-message", "chat_id", chat.id, "message", "Hi", "message_id", "o1");

        MainActivity main = fromSplash(MainActivity.class);
        await(() -> rows(page(main, 0)) == 1);
        TextView title = row(page(main, 0), 0).findViewById(R.id.txt_chat_title);
        // The primary colour marks a chat that holds an unseen message.
        assertEquals(ContextCompat.getColor(main, R.color.colorPrimary), title.getCurrentTextColor());

        row(page(main, 0), 0).performClick();
        View screen = screen(main);
        // The opened chat shows the other user's one message.
        await(() -> rows(screen) == 1);
        type(screen, R.id.etxt_message, "Hello");
        screen.findViewById(R.id.btn_send).performClick();
        // The other device gets it; the backend's copy under the same id is not shown again.
        await(() -> "Hello".equals(lastSeenBy(other, chat.id)));
        // Runs pending main-thread work before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows(screen));
        post(ChatResponse.class, other, "chat/new-message", "chat_id", chat.id, "message", "And you?", "message_id", "o2");
        // A message from the other user shows up without any action on this device.
        await(() -> rows(screen) == 3);
        // Rows are in sending order, oldest first.
        assertTrue(shows(row(screen, 0), "Hi") && shows(row(screen, 1), "Hello") && shows(row(screen, 2), "And you?"));

        assertTrue(menu(main).findItem(R.id.menu_item_close).isVisible());
        // Closing asks for confirmation, which answer accepts.
        menu(main).performIdentifierAction(R.id.menu_item_close, 0);
        answer(R.id.btn_positive);
        await(() -> screen.findViewById(R.id.layout_input).getVisibility() == View.GONE);
        assertFalse(menu(main).findItem(R.id.menu_item_close).isVisible());
        // After the close, the backend refuses messages from the other side as well.
        assertEquals("This chat is closed", post(BaseResponse.class, other, "chat/new-message",
                "chat_id", chat.id, "message", "Wait", "message_id", "o3").message);

        main.onBackPressed();
        // Called only for its idling, so the chat list is current again; the returned view is not
        // needed.
        screen(main);
        title = row(page(main, 0), 0).findViewById(R.id.txt_chat_title);
        // Opening the chat marked it seen, so its title is back to black.
        assertEquals(Color.BLACK, title.getCurrentTextColor());
    }
}
