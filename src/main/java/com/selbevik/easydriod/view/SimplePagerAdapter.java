/*
 * Pager adapter over two parallel lists, fragments and their titles, kept aligned by index through
 * addFragment. It also relays activity results and permission results to each fragment it holds,
 * and page selection to the selected fragment when it is an EasydroidFragment.
 */
package com.selbevik.easydriod.view;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.selbevik.easydriod.fragments.EasydroidFragment;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class SimplePagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> mFragments = new ArrayList<>();
    private List<String> mFragmentTitles = new ArrayList<>();

    public SimplePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Adds the fragment with an empty title so both lists keep the same length for getPageTitle.
     */
    public void addFragment(Fragment fragment) {
        addFragment(fragment, "");
    }

    public void addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mFragmentTitles.add(title);
    }

    /**
     * The clone receives the same list objects, not copies, so fragments added to either adapter
     * appear in both.
     */
    public SimplePagerAdapter clone(FragmentManager manager) {
        SimplePagerAdapter clone = new SimplePagerAdapter(manager);
        clone.setFragments(this.mFragments);
        clone.setFragmentTitles(this.mFragmentTitles);
        return clone;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitles.get(position);
    }

    public List<Fragment> getFragments() {
        return mFragments;
    }

    /**
     * Replaces the list reference without touching the titles; a caller must keep both lists the
     * same length, or getPageTitle throws for positions that have no title.
     */
    public void setFragments(List<Fragment> fragments) {
        mFragments = fragments;
    }

    public List<String> getFragmentTitles() {
        return mFragmentTitles;
    }

    public void setFragmentTitles(List<String> fragmentTitles) {
        mFragmentTitles = fragmentTitles;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Fragment f : mFragments)
            f.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Fragment f : mFragments)
            f.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only EasydroidFragment pages are notified; a position outside the list throws.
     */
    public void onPageSelected(int position) {
        Fragment fragment = mFragments.get(position);
        if (fragment instanceof EasydroidFragment) {
            ((EasydroidFragment) fragment).onPageSelected();
        }
    }

}
