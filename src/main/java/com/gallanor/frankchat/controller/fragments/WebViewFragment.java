/*
 * Shows one URL in a WebView under a given title, both taken from the arguments that newInstance
 * sets. SettingsFragment opens it this way for the terms page.
 */
package com.gallanor.frankchat.controller.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallanor.R;

/**
 * Shows one web page, e.g. the terms, under the given title.
 */
public class WebViewFragment extends BaseFrankChatFragment {
    private static final String EXTRA_URL = "URL";
    private static final String EXTRA_TITLE = "TITLE";

    public static WebViewFragment newInstance(String url, String title) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_URL, url);
        bundle.putString(EXTRA_TITLE, title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments are read without a null check, so the fragment must be created through
        // newInstance.
        setActionbarTitle(getArguments().getString(EXTRA_TITLE));

        WebView webView = (WebView) findViewById(R.id.web_view);
        // Links open inside this view instead of leaving the app for a browser.
        webView.setWebViewClient(new WebViewClient());
        // The client is set before loading, so it already applies to the first page.
        webView.loadUrl(getArguments().getString(EXTRA_URL));
    }
}
