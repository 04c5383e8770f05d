/*
 * Shows the user's chats in a ViewPager, kept in step with two checkable tabs and a dismissible
 * security note whose text follows the selected page. There is always an outgoing-chats page, and
 * phone users also get an incoming-chats page. onViewCreated builds the note, then the tabs, then
 * the pager, because the pager's first selection writes into the note's text view and the tabs.
 * The adapter and current position live in fields, so they outlast a recreated view. When the
 * stored user has no JWT, a Firebase Realtime Database listener fills it in, saves the user, posts
 * an EventBus event and may register the messaging token with the server.
 */
package com.gallanor.frankchat.controller.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallanor.R;
import com.gallanor.frankchat.controller.events.JwtEvent;
import com.gallanor.frankchat.controller.server.WebServices;
import com.gallanor.frankchat.model.vos.Chat;
import com.gallanor.frankchat.model.vos.NotificationVO;
import com.gallanor.frankchat.view.custom.TabCheckableTextView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.selbevik.easydriod.components.Response;
import com.selbevik.easydriod.interfaces.OnResponseReady;
import com.selbevik.easydriod.view.SimplePagerAdapter;
import com.selbevik.easydriod.view.ViewVisibilityHandler;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;

/**
 * This Fragment will contain the logic of switching between received and sent messages.
 */
public class MainTabsFragment extends BaseFrankChatFragment {

    /**
     * Index of the last selected pager page; as a field it outlives view recreation and
     * setupViewPager restores it. It starts at 0, and only a value of -1 makes setupViewPager pick
     * an edge page instead.
     */
    private int mCurrentPosition;

    /**
     * Built once with its child fragments; when the view is recreated, setupViewPager replaces it
     * with the result of clone for the current child FragmentManager.
     */
    private SimplePagerAdapter mSimplePagerAdapter;

    private TextView mSecurityMessageTextView;

    private View mSecurityNoteLayout;

    private ViewPager mViewPager;

    private TabCheckableTextView mSentTab, mReceivedTab;

    private ViewVisibilityHandler visibilityHandler;

    /**
     * Assigned together with mJwtListener in handleJwt, so onDestroy detaches the listener from
     * the same reference it was added to.
     */
    private DatabaseReference mJwtReference;
    private ValueEventListener mJwtListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu and the add item does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_tabs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setActionbarTitle(R.string.title_messaging);
        // The helpers look up children with findViewById, so this must run after the view has been
        // created.
        setupViews();

        handleJwt();

    }


    /**
     * Fetches the JWT from Firebase only when none is stored yet. The listener stays attached until
     * the fragment is destroyed, so later changes to the value are handled too; a view made anew
     * adds no second one.
     */
    private void handleJwt() {
        if (mUser.jwtToken != null || mJwtListener != null)
            return;

        String key = "/users/" + mUser.firebaseUid + "/jwt_token";
        mJwtReference = FirebaseDatabase.getInstance().getReference(key);
        mJwtListener = mJwtReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The callback can arrive after the fragment is detached; without a context the
                // user cannot be saved.
                if (getContext() == null)
                    return;

                // An absent key yields a null value; the listener stays attached and fires again
                // once the token is written.
                if (dataSnapshot.getValue() == null)
                    return;

                mUser.jwtToken = dataSnapshot.getValue().toString();
                mUser.save(getContext());
                // Other components learn of the new token through this event, which carries this
                // class as its source.
                EventBus.getDefault().post(new JwtEvent(MainTabsFragment.class));

                // The messaging token is sent only after a JWT exists and only if the user has
                // notifications on; the response handlers do nothing with the result.
                String firebaseToken = FirebaseInstanceId.getInstance().getToken();
                if (firebaseToken != null && mUser.notifications)
                    sendRequest(WebServices.UPDATE_FIREBASE_TOKEN, mOnFirebaseTokenUpdateResponseReady, firebaseToken);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    @Override
    public void onDestroy() {
        // mJwtReference is non-null whenever mJwtListener is, since handleJwt assigns both.
        if (mJwtListener != null)
            mJwtReference.removeEventListener(mJwtListener);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_add)
            moveToFragment(new MessageListFragment());
        // The add item still falls through to super, and super's result is what this method
        // returns.
        return super.onOptionsItemSelected(item);
    }

    private void setupViews() {
        prepareSecurityNote();
        prepareTabs();
        setupViewPager();
    }

    private void prepareSecurityNote() {
        mSecurityMessageTextView = (TextView) findViewById(R.id.txt_security_message);
        findViewById(R.id.btn_got_it)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The flag is saved before hiding, so the note stays gone the next time
                        // the view is built.
                        mUser.gotSecurityNote = true;
                        mUser.save(getContext());
                        visibilityHandler.hide(true);
                    }
                });
        mSecurityNoteLayout = findViewById(R.id.layout_security_note);
        visibilityHandler = new ViewVisibilityHandler(mSecurityNoteLayout);
        // Initial visibility depends only on the saved flag.
        mSecurityNoteLayout.setVisibility(mUser.gotSecurityNote ? View.GONE : View.VISIBLE);
    }

    private void prepareTabs() {
        mSentTab = (TabCheckableTextView) findViewById(R.id.tab_sent);
        mReceivedTab = (TabCheckableTextView) findViewById(R.id.tab_received);

        mSentTab.setOnClickListener(mOnTabClickListener);
        mReceivedTab.setOnClickListener(mOnTabClickListener);

        // Anonymous users get no tab bar; the pager below is still set up.
        if (mUser.isAnonymous())
            findViewById(R.id.layout_tabs).setVisibility(View.GONE);
    }

    private void setupViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.pager);
        if (mSimplePagerAdapter == null) {
            mSimplePagerAdapter = new SimplePagerAdapter(getChildFragmentManager());
            mSimplePagerAdapter.addFragment(ChatListFragment.newInstance(Chat.TYPE_OUT));
            // The incoming page is added only for phone users, so the adapter holds one or two
            // pages.
            if (mUser.isViaPhone())
                mSimplePagerAdapter.addFragment(ChatListFragment.newInstance(Chat.TYPE_IN));
        } else {
            mSimplePagerAdapter = mSimplePagerAdapter.clone(getChildFragmentManager());
        }

        // Example: at -1 with two pages, left-to-right picks 0 and right-to-left would pick 1, the
        // rightmost page.
        if (mCurrentPosition == -1)
            mCurrentPosition = isLTR() ? 0 : mSimplePagerAdapter.getCount() - 1;

        // Reversing puts the first page on the right for right-to-left layouts; since isLTR
        // returns true, the original order is kept.
        if (!isLTR())
            Collections.reverse(mSimplePagerAdapter.getFragments());
        mViewPager.setAdapter(mSimplePagerAdapter);
        // A limit equal to the page count keeps every chat list page alive while swiping.
        mViewPager.setOffscreenPageLimit(mSimplePagerAdapter.getCount());
        mViewPager.setPageMargin(mViewPager.getResources().getDimensionPixelOffset(R.dimen.margin20));
        mViewPager.setCurrentItem(mCurrentPosition);
        mViewPager.addOnPageChangeListener(onPageChangeListener);
        // The listener is added after setCurrentItem and so misses that selection. This direct
        // call syncs mCurrentPosition, the checked tab and the note text.
        onPageChangeListener.onPageSelected(mCurrentPosition);
    }

    private void setTabSelected(int index) {
        mSentTab.setChecked(false);
        mReceivedTab.setChecked(false);
        // Mirrors the pager index back to tab order for right-to-left layouts: with two pages,
        // page 0 maps to tab 1. An index other than 0 or 1 leaves both tabs unchecked.
        if (!isLTR())
            index = mSimplePagerAdapter.getCount() - index - 1;
        switch (index) {
            case 0:
                mSentTab.setChecked(true);
                mSecurityMessageTextView.setText(R.string.note_security_sent);
                break;
            case 1:
                mReceivedTab.setChecked(true);
                mSecurityMessageTextView.setText(R.string.note_security_inbox);
        }
    }

    /*// ||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||
    //                                        LISTENERS & HANDLERS
    // ||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||*/

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Recording the position here is what lets setupViewPager restore the same page after
            // the view is recreated.
            mCurrentPosition = position;
            setTabSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private View.OnClickListener mOnTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tab_sent:
                    // The tab ids map to fixed pager positions. With only one page, ViewPager
                    // clamps position 1 to the last valid page, 0.
                    mViewPager.setCurrentItem(0);
                    break;
                case R.id.tab_received:
                    mViewPager.setCurrentItem(1);
                    break;
            }
        }
    };

    /*// ||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||
    //                                        RESPONSES
    // ||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||*/

    private OnResponseReady mOnFirebaseTokenUpdateResponseReady = new OnResponseReady() {
        @Override
        public void onFailure(Response response) {

        }

        @Override
        public void onSuccess(Response response) {

        }
    };

    /**
     * Switches to the incoming page for a notification. It returns early while the pager or
     * adapter is not yet built, or when the notification is null.
     */
    public void handleNotification(NotificationVO notification) {
        if (mViewPager == null
                || mSimplePagerAdapter == null
                || notification == null)
            return;

        // creatorUserId must be a decimal number; otherwise Long.parseLong throws
        // NumberFormatException.
        long userId = Long.parseLong(notification.creatorUserId);
        // A notification created by the current user, or an adapter with only the outgoing page,
        // leaves the pager where it is.
        if (mUser.id == userId || mSimplePagerAdapter.getCount() <= 1)
            return;

        // Position 1 is the incoming page when pages are in left-to-right order.
        mViewPager.setCurrentItem(1);
    }

    // Layout direction is always treated as left-to-right.
    private boolean isLTR() {
        return true;
    }
}
