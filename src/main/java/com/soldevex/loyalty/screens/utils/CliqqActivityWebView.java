/*
 * Subclasses must load a page only after super.onCreate, since browser is assigned there. Every
 * finished page hides the progress view and stops the refresh spinner, so the progress view is
 * gone after the first load. webUrl is static and so holds the last page set or posted by any of
 * these screens.
 */
package com.soldevex.loyalty.screens.utils;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.soldevex.loyalty.R;

/**
 * Base of the screens that show a web page: the app bar, a progress bar while the first page
 * loads, and the page in a WebView that pull-to-refresh reloads.
 */
public class CliqqActivityWebView extends CliqqActivity {

    /** The page last set or posted. */
    public static String webUrl;
    public WebView browser;
    public SwipeRefreshLayout layout_swipeRefresh;

    /** Lets pages ask for the location, and grants it for the session. */
    public class GeoWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            callback.invoke(origin, true, false);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        initializeAppBar(this);

        browser = findViewById(R.id.browser);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                findViewById(R.id.activity_progress).setVisibility(View.GONE);
                // layout_swipeRefresh is assigned only after this client is installed, but pages
                // finish after onCreate has returned, so it is set by then.
                layout_swipeRefresh.setRefreshing(false);
            }
        });

        layout_swipeRefresh = findViewById(R.id.layout_swiperefresh);
        layout_swipeRefresh.setOnRefreshListener(() -> browser.reload());
    }

    public void setWebUrl(String webUrl) {
        // A static field, so it is shared by every instance, not kept per screen.
        CliqqActivityWebView.webUrl = webUrl;
        browser.loadUrl(webUrl);
    }

    /** Loads the page with a POST of data (form-urlencoded). */
    public void postWebUrl(String webUrl, String data) {
        CliqqActivityWebView.webUrl = webUrl;
        // getBytes uses the platform's default charset.
        browser.postUrl(webUrl, data.getBytes());
    }

    public WebView getBrowser() {
        return browser;
    }
}
