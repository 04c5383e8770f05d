/*
 * Hosts one fragment at a time in the container view of its layout and swaps fragments on request.
 * On a fresh start onCreate builds the first fragment from the class name passed in the launching
 * intent, or from getDefaultFragmentName, and hands it the intent extras as arguments. Later swaps
 * go through moveToFragment, which records each one on the back stack, or through
 * moveToFragmentDelayed, which waits FRAGMENT_DELAY milliseconds on a handler made on the main
 * thread. The pending navigation is held in one field, so only the latest request is kept, and
 * onStop and onStart pause and resume it.
 */
package com.selbevik.easydriod.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import com.selbevik.easydriod.fragments.EasydroidFragment;

import org.selbevik.easydroid.R;

public class EasydroidFragmentActivity extends EasydroidActivity {

    /**
     * Intent extra key whose string value is the fully qualified class name of the fragment to
     * show first.
     */
    public static final String FRAGMENT_NAME = "FRAGMENT_NAME";
    /**
     * Delay in milliseconds before a delayed navigation commits; onStart waits this long again for
     * a navigation held back by onStop.
     */
    public static final int FRAGMENT_DELAY = 300;

    protected Toolbar toolbar;

    /**
     * Handler for delayed fragment navigation
     */
    private Handler mNavigationHandler;

    /**
     * Runnable of handler
     */
    private NavigationRunnable mNavigationRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNavigationHandler = new Handler();
        // The layout must contain a view with id container; a view with id toolbar is optional.
        setContentView(getLayoutResId());
        prepareToolbar();
        // When the activity is recreated the fragment manager restores the earlier fragments
        // itself, so the first fragment is only added on a fresh start.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment = Fragment.instantiate(this, getIntent().hasExtra(FRAGMENT_NAME) ? getIntent().getStringExtra(FRAGMENT_NAME) : getDefaultFragmentName());
            // Every intent extra, FRAGMENT_NAME included, becomes the fragment's arguments.
            fragment.setArguments(getIntent().getExtras());
            ft.replace(R.id.container, fragment);
            ft.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A navigation that onStop held back goes ahead after the full delay.
        if (mNavigationRunnable != null)
            mNavigationHandler.postDelayed(mNavigationRunnable, FRAGMENT_DELAY);
    }

    @Override
    protected void onStop() {
        // Once stopped the state is saved, and a commit then would throw.
        mNavigationHandler.removeCallbacks(mNavigationRunnable);
        super.onStop();
    }

    /**
     * Subclasses override this to pick the fragment shown when the intent names none.
     */
    protected String getDefaultFragmentName() {
        return EasydroidFragment.class.getName();
    }

    private void prepareToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);

    }

    protected int getLayoutResId() {
        return R.layout.activity_easydroid_fragment;
    }

    protected void moveToFragmentDelayed(Fragment f) {
        // Drops any navigation still waiting, so of two quick calls only the second fragment is
        // shown.
        mNavigationHandler.removeCallbacks(mNavigationRunnable);
        mNavigationRunnable = new NavigationRunnable(f);
        mNavigationHandler.postDelayed(mNavigationRunnable, FRAGMENT_DELAY);
    }

    protected void moveToFragment(Fragment f) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_enter, R.anim.slide_leave, R.anim.slide_enter, R.anim.slide_leave);
        // Replacing with a back stack entry lets the back key bring the previous fragment back
        // with the same slide animations.
        ft.replace(R.id.container, f, null);
        ft.addToBackStack(null);
        ft.commit();
    }

    private class NavigationRunnable implements Runnable {

        private Fragment fragment;

        public NavigationRunnable(Fragment f) {
            fragment = f;
        }

        @Override
        public void run() {
            // Cleared first so a later onStart does not post a navigation that has already run.
            mNavigationRunnable = null;
            moveToFragment(fragment);
        }
    }
}
