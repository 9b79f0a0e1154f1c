/*
 * Supplies the three history pages to a ViewPager. The constructor creates one instance of each
 * history fragment, and getItem returns those same instances. Page titles come from a fixed array,
 * and its length is also the page count.
 */
package com.soldevex.loyalty.screens.history;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.soldevex.loyalty.Fragments.history.CliqqPayHistoryFragment;
import com.soldevex.loyalty.Fragments.history.PointsHistoryFragment;
import com.soldevex.loyalty.Fragments.history.SevenConnectHistoryFragment;

public class ViewTransactionsAdapter extends FragmentStatePagerAdapter
{
    private static final int POSITION_POINTS = 0;
    private static final int POSITION_PESOPLUS = 1;
    private static final int POSITION_SEVENCONNECT = 2;
    private final CharSequence tabTitles[] = new CharSequence[] {
        "CLiQQ Points", "  CLiQQ Pay  ", "Bills Payment"
    };
    /**
     * Derived from the title array, so the count is 3 and adding a title adds a page.
     */
    private final int numberOfTabs = tabTitles.length;
    private final PointsHistoryFragment pointsHistoryFragment;
    private final CliqqPayHistoryFragment cliqqPayHistoryFragment;
    private final SevenConnectHistoryFragment sevenConnectHistoryFragment;

    public ViewTransactionsAdapter(FragmentManager fm)
    {
        super(fm);

        pointsHistoryFragment = new PointsHistoryFragment();
        cliqqPayHistoryFragment = new CliqqPayHistoryFragment();
        sevenConnectHistoryFragment = new SevenConnectHistoryFragment();
    }

    @Override
    public int getCount()
    {
        return numberOfTabs;
    }

    @Override
    public Fragment getItem(int position)
    {
        switch (position)
        {
            case POSITION_POINTS:
                return pointsHistoryFragment;

            case POSITION_PESOPLUS:
                return cliqqPayHistoryFragment;

            case POSITION_SEVENCONNECT:
                return sevenConnectHistoryFragment;

            default:
                // The pager only asks for positions 0 to 2 because getCount returns 3, so this
                // blank fragment is a fallback.
                return new Fragment();
        }
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // There is no bounds check, so a position outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        return tabTitles[position];
    }

    @Override
    public void setPrimaryItem (ViewGroup container, int position, Object object)
    {
        // FragmentStatePagerAdapter.finishUpdate commits any pending fragment transaction the
        // adapter holds. The commit runs here before the primary item is switched.
        finishUpdate(null);
        super.setPrimaryItem(container, position, object);
    }
}
