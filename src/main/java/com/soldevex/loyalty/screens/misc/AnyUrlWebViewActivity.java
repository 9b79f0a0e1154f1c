/*
 * Adds only the reading of the url extra to the base web view screen; without that extra,
 * setWebUrl is never called.
 */
package com.soldevex.loyalty.screens.misc;

import android.os.Bundle;

import com.soldevex.loyalty.screens.utils.CliqqActivityWebView;

/**
 * Shows the page of the "url" extra in the shared web view screen; the store locator opens its
 * terms links here.
 */
public class AnyUrlWebViewActivity extends CliqqActivityWebView {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            setWebUrl(url);
        }
    }
}
