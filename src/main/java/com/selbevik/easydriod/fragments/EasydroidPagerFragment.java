/*
 * Hosts child fragments in a ViewPager linked to a tab bar, and keeps the selected page across
 * view recreation and saved instance state. Subclasses supply the pages through getFragments and
 * call initializeViewPager once root holds the tabs and pager views. onPageSelected tracks the
 * selection. mSavePosition survives onDestroyView and the saved Bundle, while mPosition is reset
 * so that a rebuilt pager records the page again.
 */
package com.selbevik.easydriod.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbevik.easydriod.model.PageEntity;
import com.selbevik.easydriod.view.SimplePagerAdapter;
import com.selbevik.easydriod.view.custom.CustomTabLayout;

import java.util.ArrayList;
import java.util.List;

import org.selbevik.easydroid.R;

@Deprecated
public class EasydroidPagerFragment extends EasydroidFragment implements ViewPager.OnPageChangeListener {
    private static final String KEY_SAVED_POSITION = "SAVED_POSITION";

    protected SimplePagerAdapter simplePagerAdapter;
    protected CustomTabLayout tabLayout;
    protected ViewPager viewPager;

    /**
     * -1 means none; mPosition is the page last recorded, and mSavePosition is the page to
     * restore.
     */
    protected int mPosition = -1, mSavePosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the page that onSaveInstanceState stored; when the key is absent it stays -1,
        // and setupViewPager then falls back to getInitialPosition.
        if (savedInstanceState != null)
            mSavePosition = savedInstanceState.getInt(KEY_SAVED_POSITION, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_pager, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SAVED_POSITION, mSavePosition);
    }

    protected void initializeViewPager() {
        setupView();
        setupViewPager();
    }


    private void setupView() {
        tabLayout = (CustomTabLayout) root.findViewById(R.id.tabs);
        viewPager = (ViewPager) root.findViewById(R.id.pager);
    }

    private void setupViewPager() {
        // The first setup builds the adapter from getFragments; after a view rebuild the existing
        // adapter is cloned onto the current child FragmentManager instead of asking for the pages
        // again.
        if (simplePagerAdapter == null) {
            List<PageEntity> fragments = getFragments();
            simplePagerAdapter = new SimplePagerAdapter(getChildFragmentManager());
            for (PageEntity entity : fragments)
                simplePagerAdapter.addFragment(entity.fragment, entity.title);
        } else
            simplePagerAdapter = simplePagerAdapter.clone(getChildFragmentManager());
        viewPager.setAdapter(simplePagerAdapter);
        // By default the limit equals the page count, so every page is kept alive.
        viewPager.setOffscreenPageLimit(getOffScreenPageLimit());
        int position;
        if (mSavePosition == -1)
            position = getInitialPosition();
        else
            position = mSavePosition;
        Log.i(getClass().getSimpleName(), "PagerSetup, Selecting  : " + position);
        viewPager.setCurrentItem(position);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setupWithViewPager(viewPager);
        // The listener is added after setCurrentItem, so the initial selection is passed to
        // onPageSelected by hand to record it.
        viewPager.addOnPageChangeListener(this);
        onPageSelected(position);
        onPostPrepared();
    }

    protected int getOffScreenPageLimit() {
        return simplePagerAdapter.getCount();
    }

    protected int getInitialPosition() {
        // Defaults to the last page; with 3 pages, for example, this gives position 2.
        return simplePagerAdapter.getCount() - 1;
    }

    protected List<PageEntity> getFragments() {
        return new ArrayList<>();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (mPosition != position) {
            Log.i(getClass().getSimpleName(), "Page Selected : " + position);
            mSavePosition = position;
            mPosition = position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onDestroyView() {
        // Reset so that onPageSelected on the rebuilt pager records the page again, even when it
        // is the same page.
        mPosition = -1;
        super.onDestroyView();
    }

    protected void onPostPrepared() {

    }


}
