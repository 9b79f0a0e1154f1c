/*
 * Passes a fixed about-page web address to setWebUrl after the inherited onCreate has run.
 */
package com.soldevex.loyalty.screens.misc;

import android.os.Bundle;

import com.soldevex.loyalty.screens.utils.CliqqActivityWebView;

public class AboutAppActivity extends CliqqActivityWebView
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setWebUrl("https://app.example/about");
    }
}
