/*
 * Loads one fixed web page into the shared web-view screen by passing its address to setWebUrl
 * after the base onCreate setup.
 */
package com.soldevex.loyalty.screens.openpoints;

import android.os.Bundle;

import com.soldevex.loyalty.screens.utils.CliqqActivityWebView;

public class OpenpointsLocationsActivity extends CliqqActivityWebView {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load webpage
        String webSource = "https://opevent.e21magicmedia.com.tw/passport/en/cooperate.html";
        setWebUrl(webSource);
    }

}
