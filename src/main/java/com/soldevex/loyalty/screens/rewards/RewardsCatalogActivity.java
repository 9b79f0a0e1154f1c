/*
 * Shows the rewards catalogue as pages of a ViewPager fed by RewardsCatalogueAdapter, with a white
 * SlidingTabLayout bound to it. The tab strip is given the custom_tab layout and even spacing
 * before being bound, and the label of its first tab is then restyled as a heading. The from extra
 * of the starting intent is read, but every branch installs the same white colorizer.
 */
package com.soldevex.loyalty.screens.rewards;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Adapters.RewardsCatalogueAdapter;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.SlidingTabLayout;

public class RewardsCatalogActivity extends CliqqActivity {

    public static final int OFFERS_CATALOG_LOADER = 1;
    public static final int CLIQQSHOP_CATALOG_LOADER = 3;
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_main_tab_manager);

        initializeAppBar(this);

        FragmentManager fragmentManager = getSupportFragmentManager();

        RewardsCatalogueAdapter adapter = new RewardsCatalogueAdapter(fragmentManager);

        ViewPager  viewPager = findViewById(R.id.viewpager);

        if (viewPager != null)
            viewPager.setAdapter(adapter);

        SlidingTabLayout mSlidingTabLayout = ((SlidingTabLayout) findViewById(R.id.sliding_tab));

        // These settings come before setViewPager, the call that binds the strip to the pager, so
        // the tabs use R.layout.custom_tab and its tabtext view.
        mSlidingTabLayout.setCustomTabView(R.layout.custom_tab, R.id.tabtext);
        mSlidingTabLayout.setDistributeEvenly(true);
        Intent intent = getIntent();
        mSlidingTabLayout.setBackgroundColor(Color.WHITE);

        mSlidingTabLayout.setViewPager(viewPager);

        // The extra may be missing, empty, "Home" or something else; in all four cases the
        // colorizer returns white for every position.
        String from = intent.getStringExtra("from");

        if (from != null) {
            if (!from.isEmpty()) {
                if (from.equals("Home")) {
                    mSlidingTabLayout.setCustomTabColorizer(position -> ContextCompat.getColor(RewardsCatalogActivity.this, android.R.color.white));

                } else {

                    mSlidingTabLayout.setCustomTabColorizer(position -> ContextCompat.getColor(RewardsCatalogActivity.this, android.R.color.white));
                }

            } else {
                mSlidingTabLayout.setCustomTabColorizer(position -> ContextCompat.getColor(RewardsCatalogActivity.this, android.R.color.white));
            }

        } else {
            mSlidingTabLayout.setCustomTabColorizer(position -> ContextCompat.getColor(RewardsCatalogActivity.this, android.R.color.white));
        }

        // Relies on the first tab view being a RelativeLayout that holds R.id.tabtext; a different
        // custom_tab root, or no tabs at all, would make the cast or the lookup fail.
        TextView tabTextView = (TextView) ((RelativeLayout)mSlidingTabLayout.getTabStrip().getChildAt(0)).findViewById(R.id.tabtext);

        tabTextView.setTextColor(Color.BLACK);
        // The label becomes black 22 dp text, aligned to the start and prefixed by two spaces.
        tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f);
        tabTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        String tabText = "  Rewards Catalog";
        tabTextView.setText(tabText);

        // All three callbacks are empty, so page changes trigger nothing beyond the tab strip's
        // own handling.
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
