/*
 * Shows the device's contacts in a searchable list and opens a message thread for the tapped
 * contact. When the view is created, the fragment checks the READ_CONTACTS permission and asks for
 * it if needed. Once it is granted, ContactsHolder.setup is handed mContactsReadyHandler, whose
 * callback copies the holder's contacts into mContactFullList and draws them. The search view's
 * text listener filters that full list by name and refills the adapter. The full list therefore
 * stays intact while the adapter holds only the current matches.
 */
package com.gallanor.frankchat.controller.fragments;

import android.Manifest;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.gallanor.R;
import com.gallanor.frankchat.controller.utils.ContactsHolder;
import com.gallanor.frankchat.model.vos.Contact;
import com.selbevik.easydriod.fragments.EasydroidListFragment;
import com.selbevik.easydriod.model.ListItem;
import com.selbevik.easydriod.utils.ViewUtils;
import com.selbevik.easydriod.view.FontUtils;
import com.selbevik.easydriod.view.LoadingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactListFragment extends EasydroidListFragment {
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 555;

    /**
     * Unfiltered contacts. Set only when the ready handler runs, and null before then, which turns
     * filtering into a no-op.
     */
    private List<Contact> mContactFullList;
    private SearchView searchView;

    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            // Before the contacts arrive, or when there are none, typing changes nothing and the
            // adapter keeps what it shows.
            if (mContactFullList == null || mContactFullList.isEmpty())
                return false;

            // The query and each name get the same treatment: lowercased, with two Arabic letter
            // variants folded onto one plain form, so a query typed with either spelling matches.
            // An empty query is contained in every name, so clearing the search brings back every
            // named contact.
            String query = newText.toLowerCase(Locale.ENGLISH).replace("أ", "ا").replace("ة", "ه");
            List<Contact> filterList = new ArrayList<>();

            for (Contact contact : mContactFullList) {
                // Contacts without a name can never match, so they are left out of every filtered
                // result, including the empty-query one.
                if (contact.name == null)
                    continue;

                String name = contact.name.toLowerCase(Locale.ENGLISH).replace("أ", "ا").replace("ة", "ه");

                if (name.contains(query)) {
                    filterList.add(contact);
                }
            }

            List<Contact> duplicateList = new ArrayList<>(filterList);
            easydroidAdapter.clear();
            easydroidAdapter.addAll(duplicateList);
            easydroidAdapter.notifyDataSetChanged();

            // Returning false leaves the SearchView's own handling of the change in place.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    /**
     * The message content is never read. It only signals that ContactsHolder.getContacts() can now
     * be read, and each signal replaces both the full list and the drawn items.
     */
    private Handler mContactsReadyHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            List<Contact> contactList = ContactsHolder.getContacts();
            mContactFullList = new ArrayList<>(contactList);
            // The adapter gets its own copy, separate from the full list kept for filtering
            List<ListItem> duplicateList = new ArrayList<ListItem>(contactList);
            drawItems(duplicateList, null);
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the search view is never wired up.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(info);
        searchView.setOnQueryTextListener(queryTextListener);
        searchView.setQueryHint(getString(R.string.hint_search));

        // The inner text view of the search field is styled directly; its size is applied in raw
        // pixels taken from the dimension resource.
        TextView target = (TextView) searchView.findViewById(R.id.search_src_text);
        target.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_medium));
        target.setTypeface(FontUtils.getFont(getContext(), FontUtils.CustomFont.OPEN_SANS_SEMI_BOLD));

        MenuItemCompat.setActionView(searchItem, searchView);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setActionbarTitle(R.string.title_contacts);
        tryReadContacts();
    }

    private void tryReadContacts() {
        if (isPermissionGranted()) {
            drawContactList();
        } else {
            requestContactsPermission();
        }
    }

    private boolean isPermissionGranted() {
        // A fragment with no context, such as a detached one, counts as not granted.
        return getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestContactsPermission() {
        // A request can only be made while attached to an activity; otherwise nothing is asked and
        // nothing is shown.
        if (getActivity() == null) return;
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is re-checked rather than grantResults being read. Any other request
        // code, or a denial, empties the list and shows the no-data state.
        if (requestCode != PERMISSIONS_REQUEST_READ_CONTACTS || !isPermissionGranted()) {
            if (easydroidAdapter != null)
                easydroidAdapter.clear();
            loadingUtils.setState(LoadingUtils.State.NO_DATA);
        } else {
            drawContactList();
        }
    }

    @Override
    public void onReload() {
        // Reloading repeats the permission check, so a user who denied earlier is asked again.
        tryReadContacts();
    }

    private void drawContactList() {
        // Loading is asynchronous; the contacts come back later through mContactsReadyHandler, not
        // through a return value.
        ContactsHolder.setup(getContext(), mContactsReadyHandler);
    }

    @Override
    protected void onPreAdapterSet() {
        super.onPreAdapterSet();
        DividerItemDecoration dividerDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerDecoration);

        // The empty or done state depends on what the adapter holds at the moment it is attached.
        if (easydroidAdapter.empty()) {
            setLoadingUtilsState(LoadingUtils.State.NO_DATA);
        } else {
            setLoadingUtilsState(LoadingUtils.State.DONE);
        }
    }

    @Override
    public void onItemClicked(View view, ListItem item, int position) {
        super.onItemClicked(view, item, position);
        // The cast relies on the adapter only ever receiving Contact objects, as both the handler
        // and the filter supply.
        Contact contact = (Contact) item;

        ViewUtils.hideKeyboard(getContext());
        moveToFragment(MessageListFragment.newInstance(contact));
    }
}
