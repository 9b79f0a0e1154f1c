/*
 * Base screen for an offers list: a subclass supplies query(Boolean), and setData pushes a list
 * into the adapter backed by the data field. onCreate builds the list and calls query(false) for
 * stored data; onResume shows the progress bar and calls refresh, as does a swipe that passes the
 * network check. refresh chains two requests, account rewards and then CliqqShop items, storing
 * each response through the database helper before going on, and ends with query(true). Only
 * setData calls with isFromServer true hide the progress bar and stop the swipe spinner.
 */
package com.soldevex.loyalty.screens.rewards;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Adapters.ListAdapters.OffersCliqqShopAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Models.Lists.AccountCliqqShopItem;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.utils.DataActivity;
import com.soldevex.loyalty.screens.utils.RecyclerLinearWrapLayoutManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.response.AccountCliqqShopResponse;
import com.soldevex.loyalty.tools.httprequest.response.AccountOfferResponse;
import com.soldevex.loyalty.tools.httprequest.response.AsyncResponseListener;

import java.util.ArrayList;
import java.util.List;

public abstract class OffersListActivity extends DataActivity {
    /**
     * Shared Crashlytics instance, used here to log a closed database helper when the CliqqShop
     * request cannot be started.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    private OffersCliqqShopAdapter adapter_offers_cliqqshop;
    private RecyclerView rv_list;
    /**
     * Backing list handed to the adapter in onCreate; setData clears and refills this same
     * instance instead of replacing it.
     */
    private ArrayList<IDisplayableContent> data;

    private void refresh() {

        // Shared by both requests: a failure at either step hides the progress bar (only while the
        // app is visible) and still calls query(true).
        Response.ErrorListener errorAccountRewards = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                ProgressBar pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
                if (pb_loading != null){
                    if (CliqqApp.isActivityVisible()) {
                        pb_loading.setVisibility(View.GONE);
                    }
                }
                OffersListActivity.this.query(true);
            }
        };
        AsyncResponseListener<AccountOfferResponse, ArrayList<AccountOffer>> successListener2 = new AsyncResponseListener<AccountOfferResponse, ArrayList<AccountOffer>>() {
            @Override
            public ArrayList<AccountOffer> work(AccountOfferResponse response) {
                ArrayList<AccountOffer> query = null;
                try {
                    // Stores the offers through the helper; if the helper is closed, the exception
                    // is printed, null is returned, and onFinished still goes on to the CliqqShop
                    // request.
                    query = response.createOrUpdate(getHelper());
                } catch (ClosedDatabaseHelperException e) {
                    e.printStackTrace();
                }
                return query;
            }

            @Override
            public void onFinished(ArrayList<AccountOffer> arrayList) {

                // The second request is started only from here, so CliqqShop items are fetched
                // only after the offers have been processed.
                AsyncResponseListener successListener3 = new AsyncResponseListener<AccountCliqqShopResponse, ArrayList<AccountCliqqShopItem>>() {
                    @Override
                    public ArrayList<AccountCliqqShopItem> work(AccountCliqqShopResponse response) {
                        ArrayList<AccountCliqqShopItem> query = null;
                        try {
                            query = response.createOrUpdate(getHelper());
                        } catch (ClosedDatabaseHelperException e) {
                            e.printStackTrace();
                        }
                        return query;
                    }

                    @Override
                    public void onFinished(ArrayList<AccountCliqqShopItem> arrayList) {
                        // End of the chain: query(true) marks this load as coming from the server.
                        OffersListActivity.this.query(true);
                    }
                };
                try {
                    // If the helper is already closed, this request is not sent, the message goes
                    // to Crashlytics, and query(true) is not reached on this path.
                    CliqqAPI.getInstance(getApplicationContext()).getAccountCliqqShop(getHelper(), successListener3, errorAccountRewards, getApplicationContext());
                } catch (ClosedDatabaseHelperException e) {
                    e.printStackTrace();
                    crashlytics.log(e.getMessage());

                }
            }
        };

        // Any exception while starting the first request is printed and the chain stops there.
        try {
            CliqqAPI.getInstance(getApplicationContext()).getAccountRewards(successListener2, errorAccountRewards);
        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    public abstract void query(Boolean isFromServer);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        if (data == null)
            data = new ArrayList<>();

        if (adapter_offers_cliqqshop == null)
            adapter_offers_cliqqshop = new OffersCliqqShopAdapter(this, data);

        layout_swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                System.out.println("Layout swipe refresh calling all offers");
                try {
                    // If this check throws CliqqException, refresh is skipped and the spinner is
                    // stopped at once.
                    CliqqApp.ensureNetworkIsAvailable(OffersListActivity.this, "REFRESH");
                    refresh();
                } catch (CliqqException e) {
                    layout_swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        if (rv_list == null) {
            rv_list = (RecyclerView) findViewById(R.id.rv_list);

            if (rv_list != null) {
                // The list does not take focus and uses RecyclerLinearWrapLayoutManager, vertical
                // and not reversed.
                rv_list.setFocusable(false);
                rv_list.setAdapter(adapter_offers_cliqqshop);
                rv_list.setLayoutManager(new RecyclerLinearWrapLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            }
        }


        // Shows stored data first; server data arrives later through a refresh.
        query(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ProgressBar pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        if (pb_loading != null) {

            if (!isFinishing()) {
                pb_loading.setVisibility(View.VISIBLE);
            }
        }
        // refresh runs on every resume, including the first one after onCreate, so the server is
        // contacted each time the screen returns to the front.
        refresh();
    }

    /**
     * After a 200 ms pause off the main thread, the shared list is replaced and the adapter is
     * notified on the main thread.
     */
    public void setData(final List data, final Boolean isFromServer) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {

                try {
                    OffersListActivity.this.data.clear();
                    OffersListActivity.this.data.addAll(data);
                    // The recycled view pool is emptied before notifyDataSetChanged so no item
                    // view cached for the old list is reused.
                    rv_list.getRecycledViewPool().clear();
                    adapter_offers_cliqqshop.notifyDataSetChanged();

                    // Loads with isFromServer false leave the progress bar and the swipe spinner
                    // running until a server load arrives.
                    if (isFromServer) {
                        ProgressBar pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
                        if (pb_loading != null) {

                            if (!isFinishing() && CliqqApp.isActivityVisible()) {
                                pb_loading.setVisibility(View.GONE);
                            }

                        }

                        if (layout_swipeRefreshLayout != null) {
                            layout_swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
}
