/*
 * Base screen that, whenever a layout resource is set, looks up an optional loading area and
 * swipe-to-refresh view and colors the refresh spinner. Subclasses use it to show or hide the
 * progress bar and the error text.
 */
package com.soldevex.loyalty.screens.utils;

import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.soldevex.loyalty.R;

public abstract class DataActivity extends CliqqActivity {

    public View layout;
    private View loadHandler;
    public SwipeRefreshLayout layout_swipeRefreshLayout;

    /**
     * Does nothing until a layout containing load_handler has been set through
     * setContentView(int).
     */
    public void hideErrorMessage() {
        if (loadHandler != null) {
            loadHandler.findViewById(R.id.tv_errorMessage).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner when the screen pauses, so it is not left running on return.
        if (layout_swipeRefreshLayout != null) {
            layout_swipeRefreshLayout.destroyDrawingCache();
            layout_swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // Only this layout-resource overload captures the two views. Both stay null when the
        // layout lacks those ids, and the other methods then skip their work.
        loadHandler = findViewById(R.id.load_handler);
        layout_swipeRefreshLayout = findViewById(R.id.layout_swiperefresh);
        if (layout_swipeRefreshLayout != null) {
            final int cliqqwifi = ContextCompat.getColor(this, R.color.cliqqwifi_primary);
            final int cliqqecommerce = ContextCompat.getColor(this, R.color.cliqqecommerce_primary);
            final int cliqqrewards = ContextCompat.getColor(this, R.color.cliqqrewards_primary);
            final int cliqqwallet = ContextCompat.getColor(this, R.color.cliqqwallet_primary);
            // The spinner cycles through the four colors in this order.
            layout_swipeRefreshLayout.setColorSchemeColors(cliqqwifi,cliqqecommerce,cliqqrewards,cliqqwallet);
        }
    }

    public void setProgressBarVisible(boolean show) {
        if (loadHandler != null) {
            View progressBar = loadHandler.findViewById(R.id.pb_loading);
            if (show)
                progressBar.setVisibility(View.VISIBLE);
            else
                progressBar.setVisibility(View.GONE);
        }
    }
}
