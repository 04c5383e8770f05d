/*
 * Shows the contact list inside MainActivity, with a fake phone book registered as the contacts
 * provider. It checks that a number listed twice with different spacing gives one row, that rows
 * keep the book's order, and that the toolbar search filters by name without regard to case. The
 * helper rows waits for the list to fill, then lays it out at a fixed size so that name can read
 * bound view holders.
 */
package com.gallanor.frankchat.controller.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.gallanor.R;
import com.gallanor.frankchat.controller.activities.MainActivity;
import com.gallanor.frankchat.controller.activities.MainActivityTest;
import com.selbevik.easydriod.activities.EasydroidFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactListFragmentTest {

    /** The phone book: Ann is listed twice, once with her number spaced out. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Returns the same four rows for every query, whatever the uri, projection, selection
            // or sort, with only the display name and number columns.
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            cursor.addRow(new Object[]{"Ann", "0791111111"});
            cursor.addRow(new Object[]{"Bob", "0792222222"});
            // Same digits as the first row with spaces between them; the test expects this row
            // folded into the first, giving three rows from four.
            cursor.addRow(new Object[]{"Ann", "079 111 1111"});
            cursor.addRow(new Object[]{"Anna", "0793333333"});
            return cursor;
        }

        /**
         * Returning true reports the provider as loaded; the write methods return empty results,
         * and only query supplies the list.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Polls up to 100 times, 50 ms apart (about five seconds), and drains the main looper each
     * time so the result handed back from the reading thread can reach the adapter. It stops as
     * soon as the adapter has rows, then measures and lays out at 720 by 1280 so the visible rows
     * are bound.
     */
    private static RecyclerView rows(MainActivity activity) throws InterruptedException {
        RecyclerView rv = activity.findViewById(R.id.rv);
        // The phone book is read on a thread of its own.
        for (int i = 0; i < 100 && (rv.getAdapter() == null || rv.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1280);
        return rv;
    }

    /**
     * Reads the name label of the bound row at this position; the list must already be laid out,
     * or the holder lookup returns null.
     */
    private static String name(RecyclerView rv, int position) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txt_name)).getText().toString();
    }

    @Test
    public void contactsListedOnceAndSearchFiltersByName() throws InterruptedException {
        // Registers the fake book under the contacts authority and grants the read permission
        // before the activity starts, so the fragment's first query succeeds.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivityTest.storePhoneUser();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(EasydroidFragmentActivity.FRAGMENT_NAME, ContactListFragment.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        RecyclerView rv = rows(activity);
        // Four rows minus the respaced duplicate leave three, in first-seen order.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Ann", name(rv, 0));
        assertEquals("Bob", name(rv, 1));
        assertEquals("Anna", name(rv, 2));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The query in capitals keeps the two names that contain those letters regardless of case
        // and drops the third, so the longer name moves up to the second row.
        search.setQuery("ANN", false);
        // Lays the list out again so the filtered rows are bound before they are read.
        rv = rows(activity);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Anna", name(rv, 1));

        // A lowercase prefix of the remaining name keeps only that one row.
        search.setQuery("bo", false);
        rv = rows(activity);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Bob", name(rv, 0));
    }
}
