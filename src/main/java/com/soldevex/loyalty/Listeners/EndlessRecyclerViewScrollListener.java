/*
 * Three fields hold the state: currentPage, loading and previousTotalItemCount. Each scroll first
 * resets on a shrunken list, then ends a pending load once the item count has grown, reports the
 * state, and only then may start a new load.
 */
package com.soldevex.loyalty.Listeners;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Pages a history list: when the user scrolls within visibleThreshold rows of its end, the next
 * page (currentPage + 1, the first load being page 0) is asked for through onLoadMore, and no other
 * until the list grows. While a load is pending each scroll reports setLoading(loading, item count),
 * so a screen whose load came back empty can step currentPage back or clear loading.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    /**
     * How many rows from the end trigger the next page. With 20 items, a last visible position of
     * 15 gives 20 > 20, which is false, so nothing loads; a position of 16 gives 21 > 20, which
     * loads page 1.
     */
    private static final int visibleThreshold = 5;
    private static final int startingPageIndex = 0;

    public int currentPage = startingPageIndex;
    /**
     * Starts true so the first scrolls wait for the initial page to arrive before asking for more.
     */
    public boolean loading = true;
    private int previousTotalItemCount = 0;

    private final LinearLayoutManager layoutManager;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        // a shorter list was put in: start over
        if (totalItemCount < previousTotalItemCount) {
            currentPage = startingPageIndex;
            previousTotalItemCount = totalItemCount;
            // Only an emptied list forces loading back on; a shorter list that is not empty keeps
            // its current loading value.
            if (totalItemCount == 0) loading = true;
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        setLoading(loading, totalItemCount);

        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            // The page is raised before onLoadMore so the callback receives the page to fetch, and
            // loading is set afterwards so the next scroll waits for the list to grow.
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

    /**
     * An empty hook for subclasses that want the loading state on every scroll.
     */
    public void setLoading(Boolean loading, int totalItemCount) {
    }
}
