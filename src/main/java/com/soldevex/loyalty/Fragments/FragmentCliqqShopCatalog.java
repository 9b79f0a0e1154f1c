/*
 * Shows the shop catalog list together with the user's points balance. onCreateView fills the list
 * at once from the local database and reads the balance from CacheManager. Two seconds after
 * onActivityCreated, loader 3 starts on the activity's LoaderManager, and cliqqShopCallback then
 * swaps the loader's result into the list and hides the progress bar. A swipe-to-refresh only
 * sends a local broadcast. onPause cancels any pending GetCliqqShopCatalogRequest and any
 * AsyncTask handed in through setAsyncTask. The adapter holds the same data list instance, so the
 * list is cleared and refilled in place rather than replaced.
 */
package com.soldevex.loyalty.Fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Adapters.ListAdapters.CliqqShopAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.utils.RecyclerLinearWrapLayoutManager;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GetCliqqShopCatalogRequest;
import com.soldevex.loyalty.tools.loaders.GetCliqqShopCatalogLoader;
import com.soldevex.loyalty.tools.loaders.LoaderErrorHandler;

import java.math.BigDecimal;
import java.util.ArrayList;

public class FragmentCliqqShopCatalog extends DataFragment {
    private ProgressBar pb_loading;
    /**
     * Used only to record an exception thrown while setting the points text.
     */
    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private RecyclerView recyclerView;
    /**
     * Handed to the adapter in onCreateView, so every later update must change this same instance.
     */
    private ArrayList<IDisplayableContent> data;
    private CliqqShopAdapter adapter;
    /**
     * Supplied from outside through setAsyncTask and only ever cancelled here, in onPause.
     */
    private AsyncTask<Void,Void,Void> asyncTask;
    /**
     * Built in onCreateLoader, so it stays null until a new loader has been created.
     */
    private LoaderErrorHandler errorHandler;

    /*************************************
     * Initialize Methods
     * view initialization and data filling
     *************************************/
    private void initializeErrorHandler() {
        // The list view is handed to LoaderErrorHandler together with the error message view, with
        // null as the first argument. It reads the inflated layout, so this must run after
        // onCreateView.
        ArrayList<View> mViewsToBeRemoved = new ArrayList<View>();
        mViewsToBeRemoved.add(layout.findViewById(R.id.rv_offers));


        errorHandler = new LoaderErrorHandler(null, (TextView) layout.findViewById(R.id.tv_errorMessage), mViewsToBeRemoved);
    }
    /*************************************
     * Life Cycle Methods
     *************************************/
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {

        Boolean isActivityFinishing = false;
        if(getActivity() != null)
            isActivityFinishing = getActivity().isFinishing();

        // pb_loading is assigned in onCreateView, which runs before onActivityCreated, so null
        // means no view was built. The load is also skipped while the activity is finishing.
        if (pb_loading != null && !isActivityFinishing) {
            pb_loading.setVisibility(View.VISIBLE);
            // The loader start waits 2000 ms, and getActivity() is checked again inside because
            // the fragment may have been detached during the wait.
            new Handler().postDelayed(() ->
            {
                try {
                    if (getActivity() != null) {
                        // Id 3 on the activity-wide LoaderManager. initLoader reuses a live loader
                        // with this id instead of building a new one, and it redelivers that
                        // loader's last result. The id must differ from other loaders on the same
                        // activity, such as id 1 in FragmentRewardsCatalog.
                        getActivity().getSupportLoaderManager()
                                .initLoader(3, null, cliqqShopCallback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 2000);
        }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_catalog, container, false);
        initializeContentView();

        layout_swipeRefreshLayout.setOnRefreshListener(swipeRefreshListner);

        //set the recycler view
        recyclerView = (RecyclerView) layout.findViewById(R.id.rv_offers);

        RecyclerView.LayoutManager layoutManager = new RecyclerLinearWrapLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        data = new ArrayList<IDisplayableContent>();
        // Filled synchronously from stored rows, so items appear before the network loader reports
        // back.
        GetCliqqShopCatalogLoader.loadCliqqShopFromDatabase(getHelper(), data);
        pb_loading = (ProgressBar) layout.findViewById(R.id.pb_loading);

        adapter = new CliqqShopAdapter(getActivity(),data);
        recyclerView.setAdapter(adapter);

        TextView tv_cliqq_shop_description = (TextView)layout.findViewById(R.id.tv_cliqq_shop_description);
        TextView tv_cliqq_shop_points = (TextView)layout.findViewById(R.id.tv_cliqq_shop_points);
        TextView tv_select_item_to_redeem = (TextView)layout.findViewById(R.id.tv_select_item_to_redeem);
        TextView tv_deduction_reminder = (TextView)layout.findViewById(R.id.tv_deduction_reminder);

        // The cached value must be a decimal string, or the BigDecimal constructor throws. A
        // missing value shows the fixed text 0.00.
        String balance = CacheManager.get("rewards_balance");

        if(balance != null) {
            BigDecimal bigDecimalBalance = new BigDecimal(balance);
            String plural_s = "";
            // The plural is used only for balances strictly above one: a balance of 1 gives
            // "point" and 2.5 gives "points". The number itself comes from
            // BalanceUtils.displaySpecific.
            if(bigDecimalBalance.compareTo(BigDecimal.ONE) > 0 )
                plural_s = "s";
            String displaySpecific = BalanceUtils.displaySpecific(bigDecimalBalance);
            String limitedBalance = displaySpecific + " point" + plural_s;
            try{
                tv_cliqq_shop_points.setText(limitedBalance);
            }
            catch(Exception e)
            {
                crashlytics.recordException(e);
                tv_cliqq_shop_points.setText(limitedBalance);
            }
        }
        else
            tv_cliqq_shop_points.setText("0.00");

        // FragmentRewardsCatalog inflates the same layout without touching these views, so they
        // are made visible only here.
        tv_cliqq_shop_description.setVisibility(View.VISIBLE);
        tv_cliqq_shop_points.setVisibility(View.VISIBLE);
        tv_select_item_to_redeem.setVisibility(View.VISIBLE);
        tv_deduction_reminder.setVisibility(View.VISIBLE);

        return layout;
    }


    @Override
    public void onPause() {
        super.onPause();

        // cancel(true) may interrupt a running task's thread. Finished tasks are left alone.
        if (asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED)
            asyncTask.cancel(true);

        // Stops the refresh spinner so it is not left spinning after the pause.
        layout_swipeRefreshLayout.setRefreshing(false);
        CliqqAPI.cancel(GetCliqqShopCatalogRequest.class, getContext());
    }

    /*************************************
     * Events Methods
     * all the events happens here
     *************************************/
    private final SwipeRefreshLayout.OnRefreshListener swipeRefreshListner = () -> {
        System.out.println("Layout swipe refresh calling all cliqq items");
        try {
            // If this throws CliqqException, the spinner is stopped and the error is shown in a
            // dialog. Otherwise the refresh is left to whatever listens for GET_ALL_ITEMS, and the
            // spinner stays on until onLoadFinished or onPause turns it off.
            CliqqApp.ensureNetworkIsAvailable(getActivity(), "REFRESH");
            Intent getAllCliqqItems = new Intent();
            getAllCliqqItems.setAction("com.soldevex.loyalty.tools.GET_ALL_ITEMS");
            if(getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(getAllCliqqItems);
            }
        }
        catch (CliqqException ex)
        {
            layout_swipeRefreshLayout.setRefreshing(false);
            DialogUtils.displayDialog(getActivity(), ex);
        }
    };

    private final LoaderManager.LoaderCallbacks<ArrayList<IDisplayableContent>> cliqqShopCallback = new LoaderManager.LoaderCallbacks<ArrayList<IDisplayableContent>>() {
        @NonNull
        @Override
        public Loader<ArrayList<IDisplayableContent>> onCreateLoader(int arg0, Bundle arg1) {
            // The error handler is rebuilt from the current layout each time a new loader is
            // created.
            initializeErrorHandler();
            return GetCliqqShopCatalogLoader.getInstance(getActivity(), errorHandler);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<ArrayList<IDisplayableContent>> arg0) {
            CliqqAPI.cancel(GetCliqqShopCatalogRequest.class, getContext());
        }

        @Override
        public void onLoadFinished(@NonNull Loader<ArrayList<IDisplayableContent>> arg0, ArrayList<IDisplayableContent> result) {

            // Refilling in place keeps the adapter's reference to the list valid.
            data.clear();
            data.addAll(result);

            try {


                // Clearing the pooled view holders before notifying makes the RecyclerView build
                // fresh rows instead of reusing ones kept from the previous list.
                recyclerView.getRecycledViewPool().clear();
                adapter.notifyDataSetChanged();

                Boolean isActivityFinishing = false;
                if(getActivity() != null)
                    isActivityFinishing = getActivity().isFinishing();

                // The progress bar and the refresh spinner are switched off only while the
                // activity is not finishing.
                if (pb_loading != null && !isActivityFinishing) {
                    pb_loading.setVisibility(View.GONE);
                    layout_swipeRefreshLayout.setRefreshing(false);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

        }

    };

    /**
     * Only one task is kept, and a later call replaces the earlier one as the task that onPause
     * cancels.
     */
    public void setAsyncTask(AsyncTask<Void, Void, Void> asyncTask) {
        this.asyncTask = asyncTask;
    }
}
