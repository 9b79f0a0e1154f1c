/*
 * Shows a user's loyalty transaction history in two lists: pending rewards and processed
 * transactions. Opening the tab or pulling to refresh starts network loads for account rewards and
 * loyalty history. Each load's success or error callback re-reads the local ORMLite tables through
 * query, which runs the database work in an AsyncTask and hands the results to the two adapters.
 * hideLoading clears the spinner only after the load counter and the completion flags show that
 * those loads have reported back. Taps on processed rows open detail screens or dialogs, and
 * onDestroy cancels outstanding history requests.
 */
package com.soldevex.loyalty.Fragments.history;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;
import com.gdacciaro.iOSDialog.iOSDialog;
import com.gdacciaro.iOSDialog.iOSDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.soldevex.loyalty.Adapters.ListAdapters.OffersCliqqShopAdapter;
import com.soldevex.loyalty.Adapters.ListAdapters.history.ProcessedPointsHistoryAdapter;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Listeners.EndlessRecyclerViewScrollListener;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.Lists.AccountCliqqShopItem;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.history.ViewTransactionsActivity;
import com.soldevex.loyalty.screens.rewards.CliqqShopDetailsActivity;
import com.soldevex.loyalty.screens.rewards.RewardsDetailsActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.DataActivity;
import com.soldevex.loyalty.screens.utils.RecyclerLinearWrapLayoutManager;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.EarningNewBrandPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.EarningNewPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.GetLoyaltyHistoryRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.ReceivedBrandPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.ReceivedGiftsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.ReceivedPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.SentBrandPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.SentPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.SpentBrandPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.SpentPointsRequest;
import com.soldevex.loyalty.tools.httprequest.response.AccountCliqqShopResponse;
import com.soldevex.loyalty.tools.httprequest.response.AccountOfferResponse;
import com.soldevex.loyalty.tools.httprequest.response.AsyncResponseListener;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PointsHistoryFragment extends Fragment implements ProcessedPointsHistoryAdapter.HistoryItemViewHolder.ClickListener {

    private View layout;

    /**
     * Mixed list of AccountOffer, AccountCliqqShopItem and History objects. The same instance is
     * handed to the processed adapter, so setProcessedData refills it in place rather than
     * replacing it.
     */
    public ArrayList<Object> processedData;
    public RecyclerView rv_processed_history;
    public ProcessedPointsHistoryAdapter adapter_processed_history;

    /**
     * Backing list of the pending adapter. It is refilled in place for the same reason as
     * processedData.
     */
    public ArrayList<IDisplayableContent> pendingData;
    public RecyclerView rv_pending_history;
    public OffersCliqqShopAdapter adapter_pending_history;

    /**
     * Assigned twice in onCreateView. Its final value is the processed list's manager, and that is
     * the one the endless scroll listener in setListener watches.
     */
    public LinearLayoutManager linearLayoutManager;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;

    public NetcoreUtils nc = new NetcoreUtils();
    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    private SwipeRefreshLayout layout_swipeRefreshLayout;
    /**
     * Callback for the account rewards request. work stores the response through the host
     * activity's database helper, and onFinished marks that load complete and rebuilds both lists
     * from the database.
     */
    private AsyncResponseListener<AccountOfferResponse, ArrayList<AccountOffer>> successOffersListenerAsync = new AsyncResponseListener<AccountOfferResponse, ArrayList<AccountOffer>>() {
        @Override
        public ArrayList<AccountOffer> work(AccountOfferResponse response) {
            try {
                // Without an attached activity there is no helper to write to, so work returns
                // null and onFinished still runs the refresh.
                if (getActivity() != null) {
                    return response.createOrUpdate(((CliqqActivity) getActivity()).getHelper());
                }
            } catch (ClosedDatabaseHelperException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onFinished(ArrayList<AccountOffer> result) {
            isAccountRewardsFinished = true;
            // true marks the refresh as following a network response.
            query(true);
        }
    };
    /**
     * A failed rewards request still sets the flag and re-queries, so the spinner is not left
     * waiting for a success that will never come.
     */
    public final Response.ErrorListener accountErrorListener = (VolleyError error) -> {
        isAccountRewardsFinished = true;
        query(true);
    };
    /**
     * Same pattern for the shop request: the flag is set on failure too, so waiting logic that
     * checks it is not blocked.
     */
    public final Response.ErrorListener cliqqShopErrorListener = (VolleyError error) -> {
        isCliqqShopFinished = true;
        query(true);
    };
    /**
     * Shop counterpart of successOffersListenerAsync. It guards against a null response before
     * writing to the database.
     */
    private AsyncResponseListener<AccountCliqqShopResponse, ArrayList<AccountCliqqShopItem>> successCliqqShopListenerAsync = new AsyncResponseListener<AccountCliqqShopResponse, ArrayList<AccountCliqqShopItem>>() {
        @Override
        public ArrayList<AccountCliqqShopItem> work(AccountCliqqShopResponse response) {
            try {
                if (response != null) {
                    if (getActivity() != null) {
                        return response.createOrUpdate(((CliqqActivity) getActivity()).getHelper());
                    }
                }
            } catch (ClosedDatabaseHelperException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onFinished(ArrayList<AccountCliqqShopItem> result) {
            isCliqqShopFinished = true;
            query(true);
        }
    };
    /**
     * Completion flags for the two reward loads. They are cleared in onCreateView and again by
     * hideLoading once a cycle ends.
     */
    private boolean isCliqqShopFinished;
    private boolean isAccountRewardsFinished;

    /**
     * Rebuilds both lists from the local database and is called after every network callback and
     * on resume. It does nothing when the fragment has no activity. The two result lists are
     * created here, filled on a pool thread, and read in onPostExecute on the main thread.
     */
    public void query(final Boolean fromApi) {
        if (getActivity() != null) {
            final List querySortedProcessed = new ArrayList();
            final List querySortedPending = new ArrayList();
            // executeOnExecutor uses the thread pool, so overlapping refreshes from several
            // callbacks can run at the same time instead of queuing behind each other.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                public Boolean doInBackground(Void... params) {

                    try {
                        //Retrieve data from DB
                        if (getActivity() != null) {
                            // Accounts Offers
                            Dao<AccountOffer, String> account_offer_dao = ((CliqqActivity) getActivity()).getHelper().getAccountOfferDao();

                            QueryBuilder<AccountOffer, String> available_offers_query;
                            available_offers_query = account_offer_dao.queryBuilder();
                            Where available_offers_where = available_offers_query.where();

                            // Pending offers are built from four status and expiry pairs joined by
                            // OR. Available, Unused and Used offers each count if they expire
                            // strictly after now, and Unused offers also count when they have no
                            // expiry date.
                            Where available_offers_AND_date_expired = available_offers_where.and(
                                    available_offers_where.eq("status", AccountOffer.Status.Available),
                                    available_offers_where.gt("dateExpired", Calendar.getInstance().getTime()));
                            Where unused_offers_AND_empty_date_expired = available_offers_where.and(
                                    available_offers_where.eq("status", AccountOffer.Status.Unused),
                                    available_offers_where.isNull("dateExpired"));
                            Where unused_offers_AND_date_expired = available_offers_where.and(
                                    available_offers_where.eq("status", AccountOffer.Status.Unused),
                                    available_offers_where.gt("dateExpired", Calendar.getInstance().getTime()));
                            Where used_offers_AND_date_expired = available_offers_where.and(
                                    available_offers_where.eq("status", AccountOffer.Status.Used),
                                    available_offers_where.gt("dateExpired", Calendar.getInstance().getTime()));

                            // ORMLite combines the four clauses built above into a single OR. Each
                            // earlier and() call consumed its two sub-clauses, so only these four
                            // remain on the stack.
                            available_offers_where.or(
                                    available_offers_AND_date_expired
                                    , unused_offers_AND_empty_date_expired
                                    , unused_offers_AND_date_expired
                                    , used_offers_AND_date_expired
                            );
                            // false sorts descending, so the newest offers come first in the
                            // pending list.
                            available_offers_query.orderBy("dateCreated", false);
                            List<AccountOffer> availableAccountOffers = available_offers_query.query();

                            //CliqqShop
                            Dao<AccountCliqqShopItem, String> account_cliqqshop_dao = ((CliqqActivity) getActivity()).getHelper().getAccountCliqqShopDao();
                            QueryBuilder<AccountCliqqShopItem, String> account_cliqqshop_query;
                            account_cliqqshop_query = account_cliqqshop_dao.queryBuilder();
                            Where account_cliqqshop_where = account_cliqqshop_query.where();

                            // Shop items count as pending when they are Available with a future
                            // expiry, or when they are For_Pickup whatever their expiry.
                            Where available_cliqqshop_AND_date_expired = account_cliqqshop_where.and(
                                    account_cliqqshop_where.eq("status", AccountCliqqShopItem.Status.Available),
                                    account_cliqqshop_where.gt("dateExpired", Calendar.getInstance().getTime()));
                            Where for_pickup_cliqqshop_AND_empty_date_expired = account_cliqqshop_where.eq("status", AccountCliqqShopItem.Status.For_Pickup);

                            account_cliqqshop_where.or(
                                    available_cliqqshop_AND_date_expired
                                    , for_pickup_cliqqshop_AND_empty_date_expired
                            );
                            account_cliqqshop_query.orderBy("dateCreated", false);

                            List<AccountCliqqShopItem> availableCliqqShopItems = account_cliqqshop_query.query();

                            // Only the pending offers are copied into the pending result here.
                            querySortedPending.addAll(availableAccountOffers);

                            QueryBuilder<AccountOffer, String> pickedup_offers_query;
                            pickedup_offers_query = account_offer_dao.queryBuilder();
                            Where pickedup_offers_where = pickedup_offers_query.where();

                            // Claimed offers go to the processed list.
                            pickedup_offers_where.eq("status", AccountOffer.Status.Claimed);
                            pickedup_offers_query.orderBy("dateCreated", false);
                            List<AccountOffer> pickedupAccountOffers = pickedup_offers_query.query();

                            QueryBuilder<AccountOffer, String> expired_offers_query;
                            expired_offers_query = account_offer_dao.queryBuilder();
                            Where expired_offers_where = expired_offers_query.where();

                            // Despite its name, this clause picks Used offers whose expiry is
                            // already past. OR'd with status Expired, it forms the expired-offers
                            // set for the processed list.
                            Where available_offers_AND_date_Not_expired = expired_offers_where.and(
                                    expired_offers_where.eq("status", AccountOffer.Status.Used),
                                    expired_offers_where.lt("dateExpired", Calendar.getInstance().getTime()));

                            expired_offers_where.or(
                                    expired_offers_where.eq("status", AccountOffer.Status.Expired),
                                    available_offers_AND_date_Not_expired
                            );
                            expired_offers_query.orderBy("dateCreated", false);
                            List<AccountOffer> expiredAccountOffers = expired_offers_query.query();

                            QueryBuilder<AccountCliqqShopItem, String> picked_cliqqshop_query;
                            picked_cliqqshop_query = account_cliqqshop_dao.queryBuilder();
                            Where picked_cliqqshop_where = picked_cliqqshop_query.where();

                            picked_cliqqshop_where.eq("status", AccountCliqqShopItem.Status.Claimed);
                            picked_cliqqshop_query.orderBy("dateCreated", false);
                            List<AccountCliqqShopItem> pickedupCliqqShopItems = picked_cliqqshop_query.query();

                            QueryBuilder<AccountCliqqShopItem, String> expired_cliqqshop_query;
                            expired_cliqqshop_query = account_cliqqshop_dao.queryBuilder();
                            Where expired_cliqqshop_where = expired_cliqqshop_query.where();

                            expired_cliqqshop_where.eq("status", AccountCliqqShopItem.Status.Expired);
                            expired_cliqqshop_query.orderBy("dateCreated", false);
                            List<AccountCliqqShopItem> expiredCliqqShopItems = expired_cliqqshop_query.query();


                            //History
                            Dao<History, String> history_dao = ((CliqqActivity) getActivity()).getHelper().getDao(History.class);
                            QueryBuilder<History, String> history_query;
                            history_query = history_dao.queryBuilder();
                            Where history_where = history_query.where();
                            // History rows of the listed types are included. Sent and received
                            // gifts are included only when their giftType is not "Deals".
                            Where received_points_where = history_where.or(
                                    history_where.eq("type", History.HistoryType.received_brand_points),
                                    history_where.eq("type", History.HistoryType.received_points),
                                    history_where.eq("type", History.HistoryType.sent_brand_points),
                                    history_where.eq("type", History.HistoryType.sent_points),
                                    history_where.eq("type", History.HistoryType.earned_brand_points),
                                    history_where.eq("type", History.HistoryType.earned_points),
                                    history_where.eq("type", History.HistoryType.spent_points),
                                    history_where.eq("type", History.HistoryType.spent_brand_points),
                                    history_where.eq("type", History.HistoryType.topup_history),
                                    history_where.eq("type", History.HistoryType.deal_stamps),
                                    history_where.eq("type", History.HistoryType.deal_raffles),
                                    history_where.and(history_where.eq("type", History.HistoryType.sent_gifts),
                                            history_where.ne("giftType", "Deals"))
                                    ,
                                    history_where.and(history_where.eq("type", History.HistoryType.received_gifts),
                                            history_where.ne("giftType", "Deals"))
                            );
                            history_query.orderBy("dateCreated", false);
                            List<History> historyList = history_query.query();

                            // The five processed sources are concatenated and then merged into one
                            // timeline by queryComparator, so the database ordering of each
                            // sub-query only matters for ties.
                            querySortedProcessed.addAll(expiredAccountOffers);
                            querySortedProcessed.addAll(expiredCliqqShopItems);
                            querySortedProcessed.addAll(pickedupAccountOffers);
                            querySortedProcessed.addAll(pickedupCliqqShopItems);
                            querySortedProcessed.addAll(historyList);
                            //sort the list in descending order based on their dates
                            Collections.sort(querySortedProcessed, queryComparator);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                @Override
                public void onPostExecute(Boolean status) {
                    // Runs on the main thread: both adapters are refreshed, then hideLoading
                    // checks whether this callback was the last one the screen was waiting for.
                    setPendingData(querySortedPending, fromApi);
                    setProcessedData(querySortedProcessed, fromApi);
                    hideLoading();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Ends one load cycle. Setting isDone to true also lets the scroll listener's setLoading
     * adjust paging again, and it tells the host activity that the points history has loaded.
     */
    private void hideLoading(){
        // The spinner hides only when the loads this screen starts are done: the history request
        // counter at zero plus the account rewards flag (no shop load is started here). Both flags
        // are reset afterwards, so the next refresh has to set them again before the spinner can clear.
        if (GetLoyaltyHistoryRequest.apiCtr == 0 && isAccountRewardsFinished) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            isDone = true;
            layout_swipeRefreshLayout.setRefreshing(false);

            isCliqqShopFinished = false;
            isAccountRewardsFinished = false;
            if(getActivity() != null && !getActivity().isFinishing()){
                ((ViewTransactionsActivity)getActivity()).setPointsHistoryAsLoaded();
            }
        }
    }

    /**
     * Connects row taps to itemClicked and attaches paging to the processed list. It is only
     * called on the first visible load, from setUserVisibleHint.
     */
    private void setListener() {
        //Item Click
        adapter_processed_history.setClickListener(this);

        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                try {

                    progressBar = layout.findViewById(R.id.pb_loading);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    if (getActivity() != null) {
                        DatabaseHelper helper = ((DataActivity) getActivity()).getHelper();
                        isCliqqShopFinished = true;
                        isAccountRewardsFinished = true;
                        // The history request is made with true as its first argument here. The
                        // first-load and refresh calls pass false.
                        CliqqAPI.getInstance(FacebookSdk.getApplicationContext())
                                .getLoyaltyHistoryRequest(true, helper, historyListener, FacebookSdk.getApplicationContext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void setLoading(Boolean isLoading, int totalItemCount) {
                // only adjust paging once the previous load has completed
                if (isLoading && isDone) {
                    int page = totalItemCount / 10;
                    if (this.currentPage == page) {
                        isDone = false;
                    } else {
                        page--;
                        currentPage = page;
                        loading = false;
                        isDone = false;
                    }
                }
            }
        };
        rv_processed_history.addOnScrollListener(scrollListener);
    }

    /**
     * Copies the query result into the shared pending list and notifies the adapter. The empty
     * message is shown when objects is null or empty and cleared otherwise. A null objects makes
     * addAll throw, which is caught, so the old contents stay cleared.
     */
    private void setPendingData(List objects, Boolean fromApi) {
        try {
            pendingData.clear();
            pendingData.addAll(objects);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            adapter_pending_history.notifyDataSetChanged();
            TextView tv_errorMessage = layout.findViewById(R.id.tv_errorMessage_pending);

            if (tv_errorMessage != null) {
                if (fromApi) {
                    if (objects == null || objects.isEmpty()) {
                        tv_errorMessage.setText("No pending transactions found.");
                    } else {
                        tv_errorMessage.setText("");
                    }
                } else {
                    if (objects == null || objects.isEmpty()) {
                        tv_errorMessage.setText("No pending transactions found.");
                    } else {
                        tv_errorMessage.setText("");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Processed-list counterpart of setPendingData, with its own empty-state TextView and message.
     */
    private void setProcessedData(List<Object> objects, Boolean fromApi) {
        try {
            processedData.clear();
            processedData.addAll(objects);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            adapter_processed_history.notifyDataSetChanged();
            TextView tv_errorMessage = layout.findViewById(R.id.tv_errorMessage_processed);

            if (tv_errorMessage != null) {
                if (fromApi) {
                    if (objects == null || objects.isEmpty()) {
                        tv_errorMessage.setText("No transactions found.");
                    } else {
                        tv_errorMessage.setText("");
                    }
                } else {
                    if (objects == null || objects.isEmpty()) {
                        tv_errorMessage.setText("No transactions found.");
                    } else {
                        tv_errorMessage.setText("");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * State for the deferred dialogs that onResume shows once. It is not filled by the code here.
     */
    private History currentHistory;
    private String currentAction;
    /**
     * Both flags are set to false in onCreateView, and onResume clears each one before showing its
     * dialog so it appears only once.
     */
    private Boolean displayDialog, displayError;

    private void showDetails() {
        if (getActivity() != null && !getActivity().isFinishing() && currentHistory != null) {
            DialogUtils.displayDialog(this.getActivity(), currentHistory.getTitle(), currentHistory.getSubtitle());
        }
    }

    /**
     * The message is built from currentAction, the formatted amount from BalanceUtils.displayCash
     * and the sender of currentHistory.
     */
    private void showError() {
        if (getActivity() != null && !getActivity().isFinishing() && currentHistory != null) {
            String message = "Successfully " + currentAction + " the " + BalanceUtils.displayCash(currentHistory.getAmount()) + " request from "
                    + currentHistory.getSender() + " but was not able to update the list." +
                    " Please refresh.";
            DialogUtils.displayDialog(this.getActivity(), "Error", message);
        }
    }

    /**
     * Opens the matching detail for a processed row: offers and shop items open their detail
     * activities with the object as an extra, and History rows show an iOS-style dialog with the
     * row's title and subtitle.
     */
    @Override
    public void itemClicked(View view, int position) {

        try {
            if (processedData.get(position) instanceof AccountOffer) {
                AccountOffer accountOffer = (AccountOffer) processedData.get(position);

                Intent offer_details_intent = new Intent(getContext(), RewardsDetailsActivity.class);
                offer_details_intent.putExtra("account_offer", accountOffer);
                startActivity(offer_details_intent);
            } else if (processedData.get(position) instanceof AccountCliqqShopItem) {
                AccountCliqqShopItem accountCliqqShopItem = (AccountCliqqShopItem) processedData.get(position);

                Intent offer_details_intent = new Intent(getContext(), CliqqShopDetailsActivity.class);
                offer_details_intent.putExtra("account_cliqq_shop_item", accountCliqqShopItem);
                startActivity(offer_details_intent);
            } else if (processedData.get(position) instanceof History) {
                try {
                    History history = (History) processedData.get(position);

                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    new iOSDialogBuilder(getActivity())
                            .setTitle(history.getTitle())
                            .setSubtitle(history.getSubtitle())
                            .setBoldPositiveLabel(true)
                            .setCancelable(true)
                            .setPositiveListener("Continue", (iOSDialog dialog) -> {
                                dialog.dismiss();
                            })
                            .build().show();
                    // Returns right after showing the dialog. An exception while building it is
                    // only printed.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            crashlytics.log(e.getLocalizedMessage());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater
            , final ViewGroup container
            , Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_list_view_transactions, container, false);

        // Pending
        if (pendingData == null) {
            // Existing lists are kept when the view is recreated, so the new adapters start with
            // the data already loaded.
            pendingData = new ArrayList();
        }
        adapter_pending_history = new OffersCliqqShopAdapter(this.getContext(), pendingData, R.layout.row_pending_points_history);
        rv_pending_history = (RecyclerView) layout.findViewById(R.id.rv_list_pending);
        if (rv_pending_history != null && adapter_pending_history != null) {
            // Each list gets its own wrap-content manager. The field ends up holding the processed
            // list's manager because that assignment runs second.
            linearLayoutManager = new RecyclerLinearWrapLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false);
            rv_pending_history.setFocusable(false);
            rv_pending_history.setAdapter(adapter_pending_history);
            rv_pending_history.setLayoutManager(linearLayoutManager);
        }

        // Processed
        if (processedData == null) {
            processedData = new ArrayList();
        }
        adapter_processed_history = new ProcessedPointsHistoryAdapter(this.getActivity(), processedData);
        rv_processed_history = (RecyclerView) layout.findViewById(R.id.rv_list_processed);
        if (rv_processed_history != null && adapter_processed_history != null) {
            linearLayoutManager = new RecyclerLinearWrapLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false);
            rv_processed_history.setFocusable(false);
            rv_processed_history.setAdapter(adapter_processed_history);
            rv_processed_history.setLayoutManager(linearLayoutManager);
        }

        //default flag values
        isDone = false;
        // Resets the one-shot dialog flags each time the view is created.
        displayDialog = displayError = false;

        progressDialog = new ProgressDialog(this.getActivity());
        progressDialog.setTitle("Processing Request");
        progressDialog.setMessage("Loading... Processing Request. Please wait...");
        progressDialog.setCancelable(false);
        // The spinner starts visible and is hidden right away only when the host activity reports
        // that the points history was already loaded.
        progressBar = layout.findViewById(R.id.pb_loading);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (getActivity() != null && !getActivity().isFinishing()) {
            ((DataActivity) getActivity()).hideErrorMessage();
            if(((ViewTransactionsActivity)getActivity()).isPointsHistoryLoaded()){
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        layout_swipeRefreshLayout = layout.findViewById(R.id.layout_swiperefresh);
        if (layout_swipeRefreshLayout != null) {
            layout_swipeRefreshLayout.setColorSchemeColors(
                    ContextCompat.getColor(getActivity(), R.color.cliqqwifi_primary),
                    ContextCompat.getColor(getActivity(), R.color.cliqqecommerce_primary),
                    ContextCompat.getColor(getActivity(), R.color.cliqqrewards_primary),
                    ContextCompat.getColor(getActivity(), R.color.cliqqwallet_primary)
            );
        }

        if (layout_swipeRefreshLayout != null) {
            // A pull to refresh re-requests only account rewards and history, so no shop callback
            // is waited for.
            layout_swipeRefreshLayout.setOnRefreshListener(() -> {
                // Clearing isDone keeps the scroll listener from adjusting paging while the
                // refresh is in flight. The inline spinner is hidden because the swipe indicator
                // shows progress instead.
                isDone = false;

                ProgressBar pb_loading = layout.findViewById(R.id.pb_loading);
                if (pb_loading != null) {
                    pb_loading.setVisibility(View.GONE);
                }

                CliqqAPI.getInstance(FacebookSdk.getApplicationContext())
                        .getAccountRewards(successOffersListenerAsync, accountErrorListener);

                try {
                    HashMap<String, Object> eventMap = new HashMap<>();

                    // The activity cast and the request are inside the try, so a failure there is
                    // tracked as a Manage_Transaction_Error event instead of propagating.
                    DatabaseHelper helper = ((DataActivity) getActivity()).getHelper();
                    CliqqAPI.getInstance(FacebookSdk.getApplicationContext())
                            .getLoyaltyHistoryRequest(false, helper, historyListener, FacebookSdk.getApplicationContext());
                    eventMap.put("manage_transaction_viewed", "success");
                    nc.trackEvent("Manage_Transaction", eventMap);
                } catch (Exception e) {
                    nc.trackEvent("Manage_Transaction_Error");
                    e.printStackTrace();
                }
            });
        }
        // Resetting the shared counter and both flags means hideLoading waits for this screen's
        // own loads rather than any earlier ones.
        GetLoyaltyHistoryRequest.apiCtr = 0;
        this.isCliqqShopFinished = false;
        this.isAccountRewardsFinished = false;
        return layout;
    }

    /**
     * Dismisses and drops the progress dialog so it does not outlive the fragment, then cancels
     * each history sub-request class so no callback runs after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // release progress dialog
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        CliqqAPI.cancel(ReceivedPointsRequest.class, FacebookSdk.getApplicationContext());
        CliqqAPI.cancel(ReceivedBrandPointsRequest.class, FacebookSdk.getApplicationContext());
        CliqqAPI.cancel(SentPointsRequest.class, FacebookSdk.getApplicationContext());
        CliqqAPI.cancel(SentBrandPointsRequest.class, FacebookSdk.getApplicationContext());
        CliqqAPI.cancel(ReceivedGiftsRequest.class, FacebookSdk.getApplicationContext());
        CliqqAPI.cancel(EarningNewPointsRequest.class, FacebookSdk.getApplicationContext());
        CliqqAPI.cancel(EarningNewBrandPointsRequest.class, FacebookSdk.getApplicationContext());
        CliqqAPI.cancel(SpentPointsRequest.class, FacebookSdk.getApplicationContext());
        CliqqAPI.cancel(SpentBrandPointsRequest.class, FacebookSdk.getApplicationContext());
    }

    /**
     * Re-reads the database each time the fragment resumes, so changes made on detail screens show
     * up. At most one deferred dialog is shown, with details taking priority over the error.
     */
    @Override
    public void onResume() {
        super.onResume();
        query(false);
        if (displayDialog) {
            displayDialog = false;
            showDetails();
        } else if (displayError) {
            displayError = false;
            showError();
        }
    }

    /**
     * Both outcomes of the history load rebuild the lists. The error path must re-query too, so
     * hideLoading gets a chance to run.
     */
    private final ResponseListenerAdapter<ArrayList<History>> historyListener = new ResponseListenerAdapter<ArrayList<History>>() {
        @Override
        public void onReceiveErrorResponse(VolleyError error) {
            query(true);
        }

        @Override
        public void onReceiveResponse(ArrayList<History> response) {
            query(true);
        }
    };

    /**
     * Set to true when a load cycle completes and cleared when paging or a refresh starts. It
     * gates the paging logic in setLoading and the first-load branch in setUserVisibleHint.
     */
    private boolean isDone; //    variable used to check if still loading
    /**
     * Orders items newest first using each type's creation date. An object of any other type is
     * given the current time. For example, if o1 is dated later than o2, date2.compareTo(date1) is
     * negative, so o1 sorts ahead of o2.
     */
    private Comparator queryComparator = (Comparator) (o1, o2) -> {
        Date date1 = Calendar.getInstance().getTime();
        Date date2 = Calendar.getInstance().getTime();

        if (o1 instanceof AccountOffer) {
            date1 = ((AccountOffer) o1).getDateCreated();
        } else if (o1 instanceof History) {
            date1 = ((History) o1).getDateCreated();
        } else if (o1 instanceof AccountCliqqShopItem) {
            date1 = ((AccountCliqqShopItem) o1).getDateCreated();
        }

        if (o2 instanceof AccountOffer) {
            date2 = ((AccountOffer) o2).getDateCreated();//DESCENDING
        } else if (o2 instanceof History) {
            date2 = ((History) o2).getDateCreated();//DESCENDING
        } else if (o2 instanceof AccountCliqqShopItem) {
            date2 = ((AccountCliqqShopItem) o2).getDateCreated();
        }

        return date2.compareTo(date1);
    };

    /**
     * Starts loading when the tab becomes visible. The first time, if the activity has not yet
     * loaded the history, it attaches the listeners and fires both network loads. Otherwise it
     * only tries to end the load cycle and re-reads the database.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && !isDone) {

            // The check on the activity's loaded flag keeps a recreated fragment from issuing the
            // network loads again once the activity has a result.
            if (getActivity() != null && !((ViewTransactionsActivity)getActivity()).isPointsHistoryLoaded()) {
                setListener();
                CliqqAPI.getInstance(FacebookSdk.getApplicationContext())
                        .getAccountRewards(successOffersListenerAsync, accountErrorListener);

                try {
                    DatabaseHelper helper = ((DataActivity) getActivity()).getHelper();
                    CliqqAPI.getInstance(FacebookSdk.getApplicationContext())
                            .getLoyaltyHistoryRequest(false, helper, historyListener, FacebookSdk.getApplicationContext());

                    HashMap<String, Object> eventMap = new HashMap<>();
                    eventMap.put("manage_transaction_viewed", "success");

                    nc.trackEvent("Manage_Transaction", eventMap);
                } catch (Exception e) {
                    HashMap<String, Object> eventMap = new HashMap<>();
                    eventMap.put("error", "No internet connection");
                    nc.trackEvent("Manage_Transaction_Error", eventMap);
                    e.printStackTrace();
                }
            }else{
                hideLoading();
                query(false);
            }
        }else if (isVisibleToUser){
            hideLoading();
            query(false);
        }
    }
}
