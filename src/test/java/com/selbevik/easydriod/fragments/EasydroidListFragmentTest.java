/*
 * Drives EasydroidListFragment through a small subclass that only counts requestItems calls and
 * reads pages from hand-built Response objects passed to onSuccess and onFailure. Pages of
 * generated contacts show how the adapter grows. A full page with hasNext adds a LoadingMore row,
 * and binding that row requests the next page. A page shorter than ten, or one with hasNext false,
 * ends paging, and a refresh replaces the list. The loading view is followed through empty data, a
 * server error and a lost connection, including whether a tap reloads.
 */
package com.selbevik.easydriod.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gallanor.frankchat.controller.activities.LoginActivity;
import com.gallanor.frankchat.model.vos.Contact;
import com.selbevik.easydriod.EasydroidAdapter;
import com.selbevik.easydriod.activities.EasydroidFragmentActivity;
import com.selbevik.easydriod.components.LoadingMore;
import com.selbevik.easydriod.components.Response;
import com.selbevik.easydriod.enums.ResponseMode;
import com.selbevik.easydriod.model.ListItem;
import com.selbevik.easydriod.model.WebService;
import com.selbevik.easydriod.view.LoadingUtils.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.selbevik.easydroid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * A paged contacts list as the app builds its lists (rows of the app's CONTACT type), hosted by
 * LoginActivity through its FRAGMENT_NAME extra. Replies are handed to onSuccess/onFailure as
 * HttpEasyDroid would.
 */
@RunWith(RobolectricTestRunner.class)
public class EasydroidListFragmentTest {

    /** One page as the server sends it. */
    static class Page {
        /**
         * Contacts numbered from "from" to from+count-1, with the name, number and code built from
         * the index, e.g. index 3 gives "Contact 3".
         */
        final List<Contact> contacts = new ArrayList<>();
        /**
         * The page's has-next flag; paging also stops on a short page, whatever this says.
         */
        final boolean hasNext;

        /**
         * For example, Page(10, 4, true) holds contacts 10 to 13.
         */
        Page(int from, int count, boolean hasNext) {
            for (int i = from; i < from + count; i++)
                contacts.add(new Contact("Contact " + i, "0" + i, "+1" + i));
            this.hasNext = hasNext;
        }
    }

    public static class ContactsFragment extends EasydroidListFragment {
        /**
         * Paged endpoint with a "page" parameter; onCreate sets pages to count from 1.
         */
        static final WebService PAGED = WebService.builder().get("http://127.0.0.1/").api("contacts").params("page").build();
        /**
         * Number of requestItems calls; the override only counts them, so the tests judge paging
         * by this number.
         */
        int requests;
        /**
         * Last item passed to onItemClicked; clickedPosition holds its position and is -1 until a
         * click.
         */
        ListItem clicked;
        int clickedPosition = -1;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Configured right after the base onCreate so the list pages from page 1 and allows
            // pull to refresh.
            listOptions.setLoadMoreWebService(PAGED).fromPageNum(1).enablePullToRefresh(true);
        }

        @Override
        protected void requestItems() {
            requests++;
        }

        @Override
        protected List<ListItem> getItems(Response response) {
            // Unwraps the Page the tests put in the response; any other result type would fail the
            // cast.
            return new ArrayList<ListItem>(((Page) response.result).contacts);
        }

        @Override
        protected boolean hasNext(Response response) {
            return ((Page) response.result).hasNext;
        }

        @Override
        public void onItemClicked(View view, ListItem listItem, int pos) {
            clicked = listItem;
            clickedPosition = pos;
        }
    }

    private static ContactsFragment show() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra(EasydroidFragmentActivity.FRAGMENT_NAME, ContactsFragment.class.getName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (ContactsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * A live reply carrying the given result and status code, with every other argument fixed.
     */
    private static Response live(Object result, int code) {
        return new Response(result, ContactsFragment.PAGED, new HashMap<String, String>(),
                new HashMap<String, String>(), ResponseMode.LIVE, 0, null, code, true, false, 0, 0);
    }

    /** Lays the list out, which binds (draws) the visible rows. */
    private static RecyclerView laidOut(EasydroidListFragment fragment) {
        // A 10000-pixel-tall layout binds every row at once, including the load-more row after ten
        // contacts.
        RecyclerView rv = fragment.recyclerView;
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 10000);
        return rv;
    }

    @Test
    public void pagingStopsOnAShortPageOrHasNextFalse() {
        ContactsFragment fragment = show();
        // Showing the fragment issues the first request.
        assertEquals(1, fragment.requests);

        // the first page from the cache, then its live reply in its place
        fragment.onSuccess(new Response(new Page(50, 10, true), ContactsFragment.PAGED, new HashMap<String, String>(),
                new HashMap<String, String>(), ResponseMode.CACHED, 0, null, 200, false, false, 0, 0));
        // The live first page (contacts 0 to 9) replaces the cached one (50 to 59) rather than
        // adding to it, so ten contacts plus the load-more row make 11.
        fragment.onSuccess(live(new Page(0, 10, true), 200));
        RecyclerView rv = laidOut(fragment);
        EasydroidAdapter adapter = fragment.easydroidAdapter;
        assertEquals(11, adapter.getItemCount());
        assertTrue(adapter.getItem(10) instanceof LoadingMore);
        assertEquals(LoadingMore.TYPE.id, adapter.getItemViewType(10));
        // drawing the load-more row asked for page 2
        assertEquals(2, fragment.requests);

        // A click on a bound row reports the same item object and its adapter position.
        rv.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertSame(adapter.getItem(3), fragment.clicked);
        assertEquals(3, fragment.clickedPosition);

        // a short page is the last one
        fragment.onSuccess(live(new Page(10, 4, true), 200));
        laidOut(fragment);
        // Contacts 10 to 13 are added after the first ten, giving 14 rows; since four is fewer
        // than ten, the load-more row is dropped and no third request is made.
        assertEquals(14, adapter.getItemCount());
        assertFalse(adapter.contains(new LoadingMore()));
        assertEquals(2, fragment.requests);

        // pull to refresh; a full page that says has_next false is the last one too
        fragment.onRefresh();
        // The refresh counts as a new request, the third.
        assertEquals(3, fragment.requests);
        // Contacts 100 to 109 replace all fourteen rows; the page is full but hasNext is false, so
        // no load-more row appears.
        fragment.onSuccess(live(new Page(100, 10, false), 200));
        laidOut(fragment);
        assertEquals(10, adapter.getItemCount());
        assertFalse(adapter.contains(new LoadingMore()));
        assertEquals(3, fragment.requests);

        // a rebound row reports the item it shows now
        rv.findViewHolderForAdapterPosition(3).itemView.performClick();
        // Row 3 now holds contact 103, so the click handler reads the row's current binding, not
        // the one it first had.
        assertEquals("Contact 103", ((Contact) fragment.clicked).name);
    }

    @Test
    public void loadMoreRowIsFoundByANewInstanceAndReleased() {
        ContactsFragment fragment = show();
        // Ten contacts with hasNext true add the load-more row at position 10.
        fragment.onSuccess(live(new Page(0, 10, true), 200));
        View row = laidOut(fragment).findViewHolderForAdapterPosition(10).itemView;

        List<ListItem> items = fragment.easydroidAdapter.getItems();
        // Removing the row from the adapter's list also hides its bound view.
        fragment.removeLoadMoreItem(items);
        assertEquals(10, items.size());
        assertEquals(View.GONE, row.getVisibility());
        // Two LoadingMore instances, one made with the fragment and one without, count as one in a
        // set, so a fresh instance equals the one in the list; this is how contains(new
        // LoadingMore()) finds the row.
        assertEquals(1, new HashSet<>(Arrays.asList(new LoadingMore(), new LoadingMore(fragment))).size());
    }

    @Test
    public void loadingStatesAndTapToReload() {
        ContactsFragment fragment = show();
        // The loading view starts in LOADING because the first request is still pending.
        View loadingUtils = fragment.loadingUtils;
        TextView title = loadingUtils.findViewById(R.id.txt_title);
        assertEquals(State.LOADING, fragment.loadingUtils.getState());

        // An empty live page gives NO_DATA and its text.
        fragment.onSuccess(live(new Page(0, 0, false), 200));
        assertEquals(State.NO_DATA, fragment.loadingUtils.getState());
        assertEquals(fragment.getString(R.string.error_no_data), title.getText().toString());

        // Tapping the view reloads: the state goes back to LOADING and a second request is made.
        loadingUtils.performClick();
        assertEquals(State.LOADING, fragment.loadingUtils.getState());
        assertEquals(2, fragment.requests);

        // A failure with status 500 while connected shows the generic error.
        fragment.onFailure(live(null, 500));
        assertEquals(State.ERROR, fragment.loadingUtils.getState());
        assertEquals(fragment.getString(R.string.error_unknown_error), title.getText().toString());

        // offline: the failure says so, and a tap does not reload until the network is back
        ConnectivityManager cm = (ConnectivityManager) fragment.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // This tap makes the third request before the network is cut.
        loadingUtils.performClick();
        // With no active network, the failure with code 0 shows NO_CONNECTION.
        shadowOf(cm).setActiveNetworkInfo(null);
        fragment.onFailure(live(null, 0));
        assertEquals(State.NO_CONNECTION, fragment.loadingUtils.getState());
        assertEquals(fragment.getString(R.string.error_no_internet_connection), title.getText().toString());
        // A tap while offline neither reloads nor changes the state, so the count stays at three.
        loadingUtils.performClick();
        assertEquals(State.NO_CONNECTION, fragment.loadingUtils.getState());
        assertEquals(3, fragment.requests);
    }
}
