/*
 * Base fragment that holds an inflated layout and its optional swipe-to-refresh view, and gives
 * subclasses the hosting activity's database helper and DAOs. Subclasses assign layout first, then
 * call initializeContentView to find and colour the refresh view. Database lookups work only when
 * the host is a CliqqActivity and return null otherwise. onPause stops any running refresh
 * animation.
 */
package com.soldevex.loyalty.Fragments;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;

public abstract class DataFragment extends Fragment {

    /**
     * A subclass must assign this before initializeContentView or getLayout is used; nothing here
     * sets it.
     */
    public View layout;
    public SwipeRefreshLayout layout_swipeRefreshLayout;
    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Looks up R.id.layout_swiperefresh inside layout. If the layout has no such view, or the
     * fragment has no Context, no colours are applied.
     */
    public void initializeContentView()
    {
        layout_swipeRefreshLayout = layout.findViewById(R.id.layout_swiperefresh);
        if (layout_swipeRefreshLayout != null) {
            if (getContext() != null) {
                layout_swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.cliqqwifi_primary),
                        ContextCompat.getColor(getContext(), R.color.cliqqecommerce_primary),
                        ContextCompat.getColor(getContext(), R.color.cliqqrewards_primary),
                        ContextCompat.getColor(getContext(), R.color.cliqqwallet_primary));
            }
        }
    }

    @NonNull
    public View getLayout()
    {
        return this.layout;
    }

    /**
     * Empty hook for loader results, for subclasses to override.
     */
    public void onLoadFinished(Loader<ArrayList<IDisplayableContent>> loader, ArrayList<IDisplayableContent> data) {

    }

    /**
     * Replaces whatever is in the destination container with the fragment, tagged by its simple
     * class name. The transaction is committed only while the activity exists and is not
     * finishing, and is dropped otherwise. commitAllowingStateLoss avoids an exception once state
     * has been saved. Any exception is only printed.
     */
    public void addFragment(Fragment fragment, int destination){
        try {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(destination, fragment, fragment.getClass().getSimpleName());

                if (getActivity() != null && !getActivity().isFinishing()) {
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return layout_swipeRefreshLayout;
    }

    /**
     * Returns null when the host is not a CliqqActivity or its getHelper throws; a throw is both
     * reported to Crashlytics and printed.
     */
    public DatabaseHelper getHelper() {
        FragmentActivity fragmentActivity = getActivity();
        DatabaseHelper databaseHelper = null;
        if (fragmentActivity instanceof CliqqActivity) {
            CliqqActivity CliqqActivity = (CliqqActivity) fragmentActivity;
            try {
                databaseHelper = CliqqActivity.getHelper();
            } catch (Exception ex) {
                crashlytics.recordException(ex);
                ex.printStackTrace();
            }
        }
        return databaseHelper;
    }

    /**
     * The cast to D is unchecked, so a mismatched DAO type surfaces at the caller. Returns null in
     * the same cases as getHelper, but here failures are only printed.
     */
    public <D extends Dao<T, ?>, T> D getDao(Class<T> entity) {
        FragmentActivity fragmentActivity = getActivity();
        D helper = null;
        if (fragmentActivity instanceof CliqqActivity) {
            CliqqActivity CliqqActivity = (CliqqActivity) fragmentActivity;
            try {
                helper = (D) CliqqActivity.getHelper().getDao(entity);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return helper;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the refresh indicator so a refresh started before pausing does not still show as
        // running.
        if (layout_swipeRefreshLayout != null) {
            layout_swipeRefreshLayout.destroyDrawingCache();
            layout_swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Lets a subclass supply a refresh view found some other way than through
     * initializeContentView.
     */
    public void setswipeRefreshLayout (SwipeRefreshLayout swipeRefreshLayout){
        this.layout_swipeRefreshLayout = swipeRefreshLayout;
    }
}
