/*
 * Opens the login form in LoginActivity and taps the terms link. It checks that a WebViewFragment
 * takes the container, that its WebView loaded the terms address, and that the action bar shows
 * the terms title.
 */
package com.gallanor.frankchat.controller.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.gallanor.R;
import com.gallanor.frankchat.controller.activities.LoginActivity;
import com.selbevik.easydriod.activities.EasydroidFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    @Test
    public void termsLinkOnTheLoginFormShowsTheTermsPageUnderItsTitle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra(EasydroidFragmentActivity.FRAGMENT_NAME, LoginFragment.class.getName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

        activity.findViewById(R.id.layout_by_login_2).performClick();
        // The click's fragment swap is posted, so the looper is drained before the container is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WebViewFragment);
        WebView page = activity.findViewById(R.id.web_view);
        assertEquals("http://app-site.example/terms/", shadowOf(page).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.settings_terms), activity.getSupportActionBar().getTitle().toString());
    }
}
