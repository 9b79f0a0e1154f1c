/*
 * Pager adapter for the rewards screen, with a single tab titled "Rewards Catalog". The page count
 * is the length of tabTitles. getItem returns the rewards catalogue fragment for every position,
 * reusing an instance the FragmentManager already holds and creating one only when none exists.
 */
package com.soldevex.loyalty.Adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.soldevex.loyalty.Fragments.FragmentCliqqShopCatalog;
import com.soldevex.loyalty.Fragments.FragmentRewardsCatalog;

import java.util.List;

public class RewardsCatalogueAdapter extends FragmentStatePagerAdapter {

    private final FragmentManager fragmentManager;

    private static final int POSITION_CLIQQSHOP = 0;
    private static final int POSITION_REWARDSCATALOG = 1;
    /**
     * Derived from tabTitles in the constructor, so adding a title adds a page; getPageTitle
     * indexes the same array.
     */
    private final int numberOfTabs;
    private final CharSequence[] tabTitles;
    public static final boolean showE1 = false;

    public RewardsCatalogueAdapter(FragmentManager fm) {
        super(fm);
        this.tabTitles = new CharSequence[]{
                "Rewards Catalog"
        };
        this.fragmentManager = fm;
        this.numberOfTabs = tabTitles.length;
    }

    @Override
    public int getCount() {
        return numberOfTabs;
    }

    /**
     * Returns the first FragmentCliqqShopCatalog among the manager's current fragments, or a new
     * one, using the same lookup as getFragmentRewards.
     */
    private FragmentCliqqShopCatalog getFragmentCliqqShop() {
        List<Fragment> list = fragmentManager.getFragments();
        if (list != null) {
            for (Fragment fragment : list) {
                if (fragment instanceof FragmentCliqqShopCatalog) {
                    return (FragmentCliqqShopCatalog) fragment;
                }
            }
        }
        return new FragmentCliqqShopCatalog();
    }

    private FragmentRewardsCatalog getFragmentRewards() {
        List<Fragment> list = fragmentManager.getFragments();
        if (list != null) {
            for (Fragment fragment : list) {
                if (fragment instanceof FragmentRewardsCatalog) {
                    return (FragmentRewardsCatalog) fragment;
                }
            }
        }
        return new FragmentRewardsCatalog();
    }

    @Override
    public Fragment getItem(int position) {
        // position is not consulted; with one page, position 0 is the only one requested.
        return getFragmentRewards();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Throws ArrayIndexOutOfBoundsException for a position past the end of tabTitles; the
        // pager requests only positions below getCount.
        return tabTitles[position];
    }
}
