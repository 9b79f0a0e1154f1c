/*
 * Keeps a row of tab views in step with a ViewPager. setViewPager builds one tab per adapter page
 * into the inner TabStrip and registers InternalViewPagerListener. On each scroll that listener
 * moves the strip's bar, scrolls the row to the tab and passes the call on to an optional outside
 * listener. The strip stores the selected position and scroll offset and paints the bar from them
 * in onDraw. The tab style setters take effect only at the next setViewPager.
 */
package com.soldevex.loyalty.screens.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page of a ViewPager, with a bar under the selected one. Tapping a tab
 * shows its page; swiping moves the bar. Tabs are TextViews unless setCustomTabView names a layout.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Chooses the bar colour on every draw, from the position of the tab the bar starts at; during
     * a swipe that is the left page.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * The only child of the scroll view; its child at index i is the tab of page i, which
     * scrolling and drawing rely on.
     */
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private boolean distributeEvenly;
    /**
     * 0 means the default bold, padded TextView is built in code.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the view's width, so evenly distributed tabs fill it.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.colorizer = tabColorizer;
        // Redraws so the new colour shows without waiting for a scroll.
        tabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Gets every pager callback after the tabs have reacted to it.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public LinearLayout getTabStrip() {
        return tabStrip;
    }

    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager == null) return;
        viewPager.addOnPageChangeListener(new InternalViewPagerListener());
        PagerAdapter adapter = viewPager.getAdapter();
        // A pager without an adapter gives an empty row.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View tabView;
            TextView tabTitle;
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                // If the layout lacks that id, tabTitle is null and the tab stays without text.
                tabTitle = tabView.findViewById(tabViewTextViewId);
            } else {
                tabTitle = new TextView(getContext());
                tabTitle.setGravity(Gravity.CENTER);
                tabTitle.setTypeface(Typeface.DEFAULT_BOLD);
                int padding = dp(16);
                tabTitle.setPadding(padding, padding, padding, padding);
                tabView = tabTitle;
            }
            if (distributeEvenly) {
                // A view inflated against the strip already carries LinearLayout params; a
                // TextView built in code has none yet.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                if (lp == null) lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                // Width 0 with weight 1 gives every tab an equal share of the strip.
                lp.width = 0;
                lp.weight = 1;
                tabView.setLayoutParams(lp);
            }
            if (tabTitle != null) tabTitle.setText(adapter.getPageTitle(i));
            final int position = i;
            // The click only changes the page; the bar then follows through the pager's callbacks.
            tabView.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabStrip.addView(tabView);
        }
        // Puts the bar under the current page at once instead of waiting for the first scroll.
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        // Brings the tab's left edge, moved on by the swipe's fraction of its width, to the row's
        // left edge: left 200, width 100 and offset 0.5 scroll to 250. HorizontalScrollView clamps
        // positions past the end.
        if (tab != null) scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The strip is updated before the row scrolls, and the outside listener is told last.
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (pageChangeListener != null) pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // Offset 0 snaps the bar under the chosen tab; setSelected lets tab drawables and
            // colour lists show the selected state.
            tabStrip.onPageScrolled(position, 0f);
            for (int i = 0; i < tabStrip.getChildCount(); i++) tabStrip.getChildAt(i).setSelected(i == position);
            if (pageChangeListener != null) pageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /** The tabs' row; draws the selected tab's bar along its bottom. */
    private class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private TabColorizer colorizer;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default, so without this the bar is never painted.
            setWillNotDraw(false);
        }

        void onPageScrolled(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            // getChildAt gives null for a position with no tab, e.g. before any tabs exist.
            if (selected == null) return;
            int left = selected.getLeft();
            int right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            if (selectionOffset > 0f && next != null) {
                // Slides both edges toward the next tab by the offset: current 0..100 and next
                // 100..250 at 0.4 give 40..160.
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }
            indicatorPaint.setColor(colorizer != null ? colorizer.getIndicatorColor(selectedPosition) : 0xFF33B5E5);
            // A bar 3 dp tall along the strip's bottom edge.
            canvas.drawRect(left, getHeight() - dp(3), right, getHeight(), indicatorPaint);
        }
    }
}
