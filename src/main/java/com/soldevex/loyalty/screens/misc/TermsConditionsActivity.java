/*
 * Shows the terms page in the inherited web view; onCreate lets the base class set up, then loads
 * one fixed address through setWebUrl.
 */
package com.soldevex.loyalty.screens.misc;

import android.os.Bundle;

import com.soldevex.loyalty.screens.utils.CliqqActivityWebView;

public class TermsConditionsActivity extends CliqqActivityWebView {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWebUrl("https://loyalty.example/terms");
    }
}
