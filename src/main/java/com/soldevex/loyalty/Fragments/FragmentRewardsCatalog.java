/*
 * Shows the offers catalog in the same layout as the shop catalog, but leaves the balance header
 * hidden. onCreateView loads offers from the database and runs GetOffersCatalogLoader's filtering
 * over that list in place. Two seconds after onActivityCreated, loader 1 starts on the activity's
 * LoaderManager, and offersCallback swaps its result into the shared list and hides the progress
 * bar. Swipe-to-refresh sends an ALL_OFFERS local broadcast. onPause and onLoaderReset both cancel
 * the rewards, coupons and shop catalog request types.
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
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.soldevex.loyalty.Adapters.ListAdapters.OffersAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.utils.RecyclerLinearWrapLayoutManager;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.coupons.GetCouponsCatalogRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GetCliqqShopCatalogRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GetRewardsCatalogRequest;
import com.soldevex.loyalty.tools.loaders.GetOffersCatalogLoader;
import com.soldevex.loyalty.tools.loaders.LoaderErrorHandler;

import java.util.ArrayList;

public class FragmentRewardsCatalog extends DataFragment {
    private ProgressBar pb_loading;
    private RecyclerView recyclerView;
    /**
     * Handed to OffersAdapter, so updates must change this instance in place.
     */
    private ArrayList<IDisplayableContent> data;
    private OffersAdapter adapter;
    /**
     * Supplied through setAsyncTask and cancelled in onPause if still unfinished.
     */
    private AsyncTask<Void,Void,Void> asyncTask;
    /**
     * Assigned in onCreateLoader only, so it is null until a new loader has been built.
     */
    private LoaderErrorHandler errorHandler;

    /*************************************
     * Initialize Methods
     * view initialization and data filling
     *************************************/
    private void initializeErrorHandler() {
        // Hands the list view and the error message view to LoaderErrorHandler. It reads the
        // inflated layout, so it needs onCreateView to have run.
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

        // pb_loading is set in onCreateView, which runs first, and the load is skipped if the
        // activity is finishing.
        if (pb_loading != null && !isActivityFinishing) {
            pb_loading.setVisibility(View.VISIBLE);
            // After the 2000 ms delay the fragment may be detached, hence the second getActivity()
            // check.
            new Handler().postDelayed(() ->
            {
                try {
                    if (getActivity() != null) {
                        // Id 1 keeps this loader apart from the shop catalog's id 3 on the same
                        // activity LoaderManager. An existing loader with id 1 is reused and
                        // redelivers its last result.
                        getActivity().getSupportLoaderManager()
                                .initLoader(1, null, offersCallback);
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
        // Filtering works on the rows just loaded, so it must come after loadOffersFromDatabase.
        // Both run before the adapter exists, so this first fill needs no change notification.
        GetOffersCatalogLoader.loadOffersFromDatabase(getHelper(), data);
        GetOffersCatalogLoader.performOffersFiltering(getHelper(), data);
        pb_loading = (ProgressBar) layout.findViewById(R.id.pb_loading);

        adapter = new OffersAdapter(getActivity(),data);
        recyclerView.setAdapter(adapter);

        return layout;
    }


    @Override
    public void onPause() {
        super.onPause();

        // cancel(true) may interrupt the task's thread if it is running.
        if (asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED)
            asyncTask.cancel(true);

        // All three request types are cancelled for this context, the same set as in
        // onLoaderReset.
        layout_swipeRefreshLayout.setRefreshing(false);
        CliqqAPI.cancel(GetRewardsCatalogRequest.class, getContext());
        CliqqAPI.cancel(GetCouponsCatalogRequest.class, getContext());
        CliqqAPI.cancel(GetCliqqShopCatalogRequest.class, getContext());
    }

    /*************************************
     * Events Methods
     * all the events happens here
     *************************************/
    private final SwipeRefreshLayout.OnRefreshListener swipeRefreshListner = () -> {
        System.out.println("Layout swipe refresh calling all offers");
        try {
            // If this throws CliqqException, the spinner stops and a dialog shows the error.
            // Otherwise the spinner stays on until onLoadFinished or onPause.
            CliqqApp.ensureNetworkIsAvailable(getActivity(), "REFRESH");
            Intent getAllOffersIntent = new Intent();
            getAllOffersIntent.setAction("com.soldevex.loyalty.tools.ALL_OFFERS");
            // The activity is read once, so the null check and the broadcast use the same
            // reference.
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null) {
                LocalBroadcastManager.getInstance(fragmentActivity).sendBroadcast(getAllOffersIntent);
            }
        }
        catch (CliqqException ex)
        {
            layout_swipeRefreshLayout.setRefreshing(false);
            DialogUtils.displayDialog(getActivity(), ex);
        }
    };

    private final LoaderManager.LoaderCallbacks<ArrayList<IDisplayableContent>> offersCallback = new LoaderManager.LoaderCallbacks<ArrayList<IDisplayableContent>>() {
        @NonNull
        @Override
        public Loader<ArrayList<IDisplayableContent>> onCreateLoader(int arg0, Bundle arg1) {
            // A fresh error handler is built from the current layout each time a new loader is
            // created.
            initializeErrorHandler();
            return GetOffersCatalogLoader.getInstance(getActivity(), errorHandler);

        }

        @Override
        public void onLoaderReset(@NonNull Loader<ArrayList<IDisplayableContent>> arg0) {
            CliqqAPI.cancel(GetRewardsCatalogRequest.class, getContext());
            CliqqAPI.cancel(GetCouponsCatalogRequest.class, getContext());
            CliqqAPI.cancel(GetCliqqShopCatalogRequest.class, getContext());
        }

        @Override
        public void onLoadFinished(@NonNull Loader<ArrayList<IDisplayableContent>> arg0, ArrayList<IDisplayableContent> result) {

            // Clearing and adding into the same list keeps the adapter's reference valid.
            data.clear();
            data.addAll(result);

            try {


                // Emptying the view pool first makes the RecyclerView build new rows rather than
                // reuse ones kept from the old list.
                recyclerView.getRecycledViewPool().clear();
                adapter.notifyDataSetChanged();

                Boolean isActivityFinishing = false;
                if(getActivity() != null)
                    isActivityFinishing = getActivity().isFinishing();

                // The progress bar and the spinner are hidden only while the activity is not
                // finishing.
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
     * Only the latest task is kept for onPause to cancel.
     */
    public void setAsyncTask(AsyncTask<Void, Void, Void> asyncTask) {
        this.asyncTask = asyncTask;
    }
}
