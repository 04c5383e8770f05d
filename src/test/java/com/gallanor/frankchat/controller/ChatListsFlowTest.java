/*
 * End-to-end tests of the paged chat lists: a phone user's sent and received pages, and the
 * blocked list in the drawer. Chats are created directly on the backend. The helpers then join the
 * adapters' titles into one string and compare it with range strings, so paging, order and the
 * load-more row are checked in one assertion. Popup taps, scrolls to the load-more row and
 * pull-to-refresh gestures go through the real views, with the main looper idled after each so the
 * next state is on screen.
 */
package com.gallanor.frankchat.controller;

import static com.gallanor.frankchat.controller.LoginFlowTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.gallanor.R;
import com.gallanor.backend.ChatBackend;
import com.gallanor.frankchat.controller.activities.LoginActivity;
import com.gallanor.frankchat.controller.activities.MainActivity;
import com.gallanor.frankchat.controller.fragments.MessageListFragment;
import com.gallanor.frankchat.model.responses.BaseResponse;
import com.gallanor.frankchat.model.responses.ChatResponse;
import com.gallanor.frankchat.model.vos.Chat;
import com.gallanor.frankchat.model.vos.User;
import com.google.firebase.auth.FirebaseAuth;
import com.selbevik.easydriod.activities.EasydroidFragmentActivity;
import com.selbevik.easydriod.model.ListItem;
import com.selbevik.easydriod.view.FontUtils;
import com.selbevik.easydriod.view.RecyclerArrayAdapter;
import com.selbevik.easydriod.view.SimplePagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** The chat lists and the blocked list, end to end against the backend's replacement. */
@RunWith(RobolectricTestRunner.class)
public class ChatListsFlowTest extends Flows {

    /** The rows' titles, newest first; "+" for the load-more row. */
    private static String titles(View list) {
        // Builds the string from the adapter's live item list, not from the views on screen.
        StringBuilder titles = new StringBuilder();
        RecyclerView rv = list.findViewById(R.id.rv);
        // Gives an empty string before an adapter is set.
        if (rv.getAdapter() != null)
            for (ListItem item : ((RecyclerArrayAdapter<ListItem, ?>) rv.getAdapter()).getItems())
                titles.append(item instanceof Chat ? ((Chat) item).title : "+").append(' ');
        return titles.toString().trim();
    }

    private static String range(String prefix, int from, int to) {
        StringBuilder titles = new StringBuilder();
        // Counts down and includes both ends: range("S", 11, 2) is "S11 S10 … S2", ten titles.
        for (int i = from; i >= to; i--)
            titles.append(prefix).append(i).append(' ');
        return titles.toString().trim();
    }

    /** Scrolls to the load-more row, which asks for the next page. */
    private static void scrollDown(View list) {
        RecyclerView rv = list.findViewById(R.id.rv);
        // Binding the last row, the load-more row, is what requests the next page.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pulls the list down from its top. Robolectric ends no view animation through the view, so
     * the listener the spinner's animation would then call is called here.
     */
    private static void pull(Fragment list) {
        ((RecyclerView) list.getView().findViewById(R.id.rv)).scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        SwipeRefreshLayout refresh = list.getView().findViewById(R.id.refresh);
        // Each pair is an action and a y coordinate at x 50: a press near the top, a 400-pixel
        // drag down and a release, far enough to start the refresh.
        for (int[] move : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 410}, {MotionEvent.ACTION_UP, 410}})
            refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, move[0], 50, move[1], 0));
        // Only confirms the gesture was recognised. The load itself starts with the direct
        // onRefresh call below, which works only for a fragment that implements the listener.
        assertTrue(refresh.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) list).onRefresh();
    }

    private static View row(View list, int position) {
        RecyclerView rv = list.findViewById(R.id.rv);
        // Scrolling first brings the position into layout so it has a holder.
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens a row's popup, taps an entry, confirms it and returns the block entry's visibility. */
    private static int popup(View list, int position, int entry) {
        row(list, position).findViewById(R.id.img_more).performClick();
        // The popup that the click opened, read back from the application's shadow.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(entry).performClick();
        // Confirms the dialog that the tapped entry opens.
        answer(R.id.btn_positive);
        // Read after the tap; the popup's content view is still reachable.
        return popup.findViewById(R.id.pop_block).getVisibility();
    }

    @Test
    public void phoneUserPagesRefreshesHidesAndBlocksChatsUntilA403SendsItToLogin() throws Exception {
        User guest = guestElsewhere();
        // Signing out leaves the app with no user, so it goes through the phone login.
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = phoneLogin("79 555 0002");

        // The user's other device starts S0..S11 with the guest, who starts R0..R11 with the user
        // and then writes in R0, so R0 is the newest and unseen.
        User me = User.getUser(context, true), myOtherDevice = otherDeviceOf(me);
        String r0 = null;
        // Twelve chats in each direction, so each list needs two pages.
        for (int i = 0; i <= 11; i++) {
            post(ChatResponse.class, myOtherDevice, "chat/start", "with_user_code", guest.code, "title", "S" + i);
            ChatResponse in = post(ChatResponse.class, guest, "chat/start", "with_mobile_number", me.mobileNumber, "title", "R" + i);
            // Keeps only the first received chat's id, R0.
            r0 = r0 == null ? in.chat.id : r0;
        }
        post(ChatResponse.class, guest, "chat/new-message", "chat_id", r0, "message", "Hi", "message_id", "g1");

        // Leaves login for the main screen once login finishes.
        MainActivity main = next(login, MainActivity.class);
        // Page 0 holds the sent chats and page 1 the received ones.
        List<Fragment> pages = ((SimplePagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter()).getFragments();
        View sent = pages.get(0).getView(), received = pages.get(1).getView();
        // Each first page shows ten chats and a load-more row. The sent page runs S11 to S2; the
        // received page has R0 on top because of its new message, then R11 to R3.
        await(() -> titles(sent).equals(range("S", 11, 2) + " +") && titles(received).equals("R0 " + range("R", 11, 3) + " +"));
        TextView unseen = row(received, 0).findViewById(R.id.txt_chat_title), seen = row(received, 1).findViewById(R.id.txt_chat_title);
        assertEquals(ContextCompat.getColor(context, R.color.colorPrimary), unseen.getCurrentTextColor());
        // Unseen titles use the semi-bold font and seen ones the regular font.
        assertEquals(FontUtils.getFont(context, FontUtils.CustomFont.OPEN_SANS_SEMI_BOLD), unseen.getTypeface());
        assertEquals(Color.BLACK, seen.getCurrentTextColor());
        assertEquals(FontUtils.getFont(context, FontUtils.CustomFont.OPEN_SANS_REGULAR), seen.getTypeface());

        // Sent chats offer delete alone, received ones block too; the next pages then follow.
        assertEquals(View.GONE, popup(sent, 0, R.id.pop_delete));
        // Blocks R11, the second received row.
        assertEquals(View.VISIBLE, popup(received, 1, R.id.pop_block));
        // Each first page is shown again without the removed chat: S10 to S1, and R0 followed by
        // R10 to R2.
        await(() -> titles(sent).equals(range("S", 10, 1) + " +") && titles(received).equals("R0 " + range("R", 10, 2) + " +"));
        scrollDown(sent);
        scrollDown(received);
        // With the second pages loaded, all remaining chats are listed and no load-more row is
        // left: eleven sent, eleven received.
        await(() -> titles(sent).equals(range("S", 10, 0)) && titles(received).equals("R0 " + range("R", 10, 1)));

        // A pull brings the guest's new chat.
        post(ChatResponse.class, guest, "chat/start", "with_mobile_number", me.mobileNumber, "title", "R12");
        // The refresh reloads the received list's first page, so it is cut back to ten chats plus
        // the load-more row, with R12 on top.
        pull(pages.get(1));
        await(() -> titles(received).equals("R12 R0 " + range("R", 10, 3) + " +"));

        // A backend that no longer knows the user answers 403.
        backend.stop();
        // The new backend knows no users. Reassigning the shared field keeps it pointing at the
        // running instance.
        backend = ChatBackend.start();
        pull(pages.get(0));
        // The 403 answer to this refresh ends the main screen and opens login.
        next(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void blockedChatsPageInTheDrawerAndOpenWithoutTheInput() throws Exception {
        User other = guestElsewhere();
        User me = guestElsewhere();
        // The other user starts eleven chats, B0 to B10, and each one is blocked right away.
        for (int i = 0; i <= 10; i++) {
            ChatResponse in = post(ChatResponse.class, other, "chat/start", "with_user_code", me.code, "title", "B" + i);
            post(BaseResponse.class, me, "chat/block", "chat_id", in.chat.id);
        }
        me.save(context);
        MainActivity main = fromSplash(MainActivity.class);
        // Opens the blocked list from the drawer.
        tap(main, R.id.menu_blocked);
        // The fragment switch is delayed, so the clock is moved forward by that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EasydroidFragmentActivity.FRAGMENT_DELAY));
        View list = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // Ten blocked chats per page, newest first, followed by a load-more row.
        await(() -> titles(list).equals(range("B", 10, 1) + " +"));
        // Blocked rows have no popup button.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.img_more).getVisibility());
        scrollDown(list);
        await(() -> titles(list).equals(range("B", 10, 0)));

        row(list, 0).performClick();
        // Opening the chat is also a delayed fragment switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EasydroidFragmentActivity.FRAGMENT_DELAY));
        assertEquals(MessageListFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        // The action bar shows the opened chat's title.
        assertEquals("B10", main.getSupportActionBar().getTitle().toString());
        // A blocked chat opens without the message input.
        assertEquals(View.GONE, main.findViewById(R.id.layout_input).getVisibility());
    }
}
