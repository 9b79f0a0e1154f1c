/*
 * Builds a three-page tabbed history screen: it creates the pager adapter on the support fragment
 * manager, binds it to the pager and the sliding tab strip, styles every tab label black and bold,
 * and opens the page named by the "selected" intent extra. Two flags track whether the points
 * history and SevenConnect history have loaded. onCreate resets both flags to false, and only the
 * two setter methods set them to true.
 */
package com.soldevex.loyalty.screens.history;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.utils.DataActivity;
import com.soldevex.loyalty.screens.utils.SlidingTabLayout;

public class ViewTransactionsActivity extends DataActivity
{
    private boolean isPointsHistoryLoaded;
    private boolean isSevenConnectHistoryLoaded;

    public boolean isPointsHistoryLoaded() {
        return isPointsHistoryLoaded;
    }

    public boolean isSevenConnectHistoryLoaded() {
        return isSevenConnectHistoryLoaded;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_view_transactions);
        initializeAppBar(this);

        FragmentManager fm = getSupportFragmentManager();
        ViewTransactionsAdapter adapter = new ViewTransactionsAdapter(fm);

        ViewPager pager = findViewById(R.id.viewpager);
        if (pager != null) {
            pager.setAdapter(adapter);
        }

        SlidingTabLayout tabLayout = findViewById(R.id.sliding_tab);
        if (tabLayout != null)
        {
            tabLayout.setDistributeEvenly(true);
            tabLayout.setViewPager(pager);
            // The colorizer ignores the position, so every tab gets the same orange_outline color.
            tabLayout.setCustomTabColorizer(position ->  ContextCompat.getColor(this, R.color.orange_outline));
        }

        //
        // changes color of text
        //
        if (tabLayout != null)
        {
            ViewGroup view = tabLayout.getTabStrip();

            int count = view.getChildCount();
            for (int i = 0; i < count; i++)
            {
                // The cast assumes every child of the tab strip is a TextView, and any other child
                // type throws ClassCastException.
                TextView tv = (TextView) view.getChildAt(i);
                tv.setTextColor(Color.BLACK);
                tv.setTypeface(Typeface.DEFAULT_BOLD);
            }
        }

        //
        // change selected
        //
        String selected = getIntent().getStringExtra("selected");
        // The extra is compared without regard to case, so "PESO" opens page 1 and "SevenConnect"
        // opens page 2. A null extra, or any other value, leaves the pager on page 0.
        if (pager != null)
        {
            if (selected != null && selected.equalsIgnoreCase("peso"))
            {
                pager.setCurrentItem(1);
            }
            else if (selected != null && selected.equalsIgnoreCase("sevenconnect"))
            {
                pager.setCurrentItem(2);
            }
        }

        // Both flags are cleared at the end of onCreate, so a recreated activity starts with both
        // histories marked as not loaded.
        isPointsHistoryLoaded = false;
        isSevenConnectHistoryLoaded = false;
    }

    public void setPointsHistoryAsLoaded()
    {
        isPointsHistoryLoaded = true;
    }

    public void setSevenConnectHistoryLoaded()
    {
        isSevenConnectHistoryLoaded = true;
    }

}
