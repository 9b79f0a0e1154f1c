/*
 * Passes orientation and reverseLayout straight to LinearLayoutManager and changes no measuring or
 * layout, so any wrap-height sizing comes from the base class.
 */
package com.soldevex.loyalty.screens.utils;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The LinearLayoutManager of the app's lists, several of which sit at wrap_content height inside
 * scrolling screens; LinearLayoutManager's auto-measure sizes the list to its rows there.
 */
public class RecyclerLinearWrapLayoutManager extends LinearLayoutManager {

    public RecyclerLinearWrapLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
