/*
 * Fills two text views once from the launching intent, and nothing updates them afterwards.
 */
package com.soldevex.loyalty.screens.misc;

import android.os.Bundle;
import android.widget.TextView;

import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.StringUtils;

/**
 * One FAQ entry: the question (extra "title") and its answer (extra "subtitle"), which may hold
 * HTML.
 */
public class FaqsDetailsActivity extends CliqqActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqs_details);
        initializeAppBar(this);

        // A missing title shows as empty text, while the subtitle goes to StringUtils.fromHtml as
        // it is, even when null.
        String title = getIntent().getStringExtra("title");
        String subtitle = getIntent().getStringExtra("subtitle");

        ((TextView) findViewById(R.id.tv_title)).setText(title != null ? title : "");
        ((TextView) findViewById(R.id.tv_subtitle)).setText(StringUtils.fromHtml(subtitle));
    }
}
