/*
 * Shows one newest-first list that merges bill-payment and remittance transactions, reading both
 * from the local database. Swipe-to-refresh, paging and tab visibility start server requests for
 * both kinds. The success and error callbacks of these requests all call query(true). query reads
 * both tables on a background thread, merges and sorts the rows, and setData refills the shared
 * data list that the adapter renders. Tapping a payment that is neither EXPIRED nor POSTED first
 * fetches its current status, stores any change and records an event, then opens the details
 * screen. The isDone flag is shared by the load callbacks, the scroll listener and
 * setUserVisibleHint.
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
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Adapters.ListAdapters.history.SevenConnectHistoryAdapter;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Listeners.EndlessRecyclerViewScrollListener;
import com.soldevex.loyalty.Models.History.PaymentTransactions;
import com.soldevex.loyalty.Models.History.RemittanceTransactions;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.history.ViewTransactionsActivity;
import com.soldevex.loyalty.screens.transactions.GeneralTransactionDetailsActivity;
import com.soldevex.loyalty.screens.transactions.RemittanceTransactionDetailsActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.DataActivity;
import com.soldevex.loyalty.screens.utils.RecyclerLinearWrapLayoutManager;
import com.soldevex.loyalty.service.ClevertapErrorHandlerService;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.billers.Get7PayTransactionList;
import com.soldevex.loyalty.tools.httprequest.requests.billers.Get7PayTransactionRequest;
import com.soldevex.loyalty.tools.httprequest.requests.billers.Get7PayTransactionStatus;
import com.soldevex.loyalty.tools.httprequest.requests.billers.GetRemittanceTransactionList;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.AsyncResponseListener;
import com.soldevex.loyalty.tools.httprequest.response.Biller7Pay.GetTransactionListResponse;
import com.soldevex.loyalty.tools.httprequest.response.Biller7Pay.StatusFor7PayTransactionResponse;
import com.soldevex.loyalty.tools.httprequest.response.history.RemittanceHistoryResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The host activity is cast to CliqqActivity, DataActivity and ViewTransactionsActivity in
 * different methods, so it must be all three for those paths to run without a ClassCastException.
 */
public class SevenConnectHistoryFragment extends Fragment  {

    private View layout;

    private Boolean onNewLoad = false;

    /**
     * The adapter is given this exact list instance, so setData clears and refills it in place
     * rather than assigning a new list. Because the field outlives the view, rows loaded earlier
     * survive view recreation.
     */
    public ArrayList<Object> data;
    public SevenConnectHistoryAdapter adapter_history;
    public LinearLayoutManager linearLayoutManager;
    public RecyclerView rv_history;
    private View progressBar;
    /**
     * Page size for both server lists. setLoading divides by the literal 10, so the two values
     * move together.
     */
    private int limit = 10;

    private ProgressDialog progressDialog;

    /**
     * Routes a tap by the runtime type of the row: payments go to
     * GeneralTransactionDetailsActivity, and remittances go to
     * RemittanceTransactionDetailsActivity.
     */
    private SevenConnectHistoryAdapter.HistoryItemViewHolder.ClickListener clickListener = new SevenConnectHistoryAdapter.HistoryItemViewHolder.ClickListener() {
        @Override
        public void itemClicked(View view, final int position) {
            try {
                if (data.get(position) instanceof PaymentTransactions) {
                    PaymentTransactions paymentTransactions = (PaymentTransactions) data.get(position);
                    // Payments without a payId ignore taps.
                    if (paymentTransactions.getPayId() != null) {
                        // Keeps the status from before the refresh so the status callback below
                        // can tell whether it changed. The field is shared, so each tap overwrites
                        // it.
                        A_STATUS = paymentTransactions.getStatus();
                        // These two statuses open the details straight from the cached row, with
                        // no network call.
                        if(paymentTransactions.getStatus().equalsIgnoreCase("EXPIRED") || paymentTransactions.getStatus().equalsIgnoreCase("POSTED")){
                            Intent intent = new Intent(getContext(), GeneralTransactionDetailsActivity.class);
                            intent.putExtra("paymentTransaction", paymentTransactions);
                            startActivity(intent);
                        } else {
                            // This local dialog shadows the field of the same name. Cancelling it
                            // asks CliqqAPI to cancel the pending status request.
                            ProgressDialog progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setMessage("Please wait...\nGetting details of your transaction...");
                            progressDialog.setOnCancelListener(e -> {
                                CliqqAPI.cancel(Get7PayTransactionStatus.class, getActivity());
                            });
                            progressDialog.show();
                            // The success lambda handles a parsed status. The error lambda can
                            // also carry a status in its message, and both paths end by opening
                            // the details screen.
                            CliqqAPI.getInstance(getActivity()).get7PayTransactionStatus(paymentTransactions.getPayId(),
                                    paymentTransactions.getMerchantRef(),
                                    paymentTransactions.getItemcode(), (response) -> {
                                        // Skips everything, including dismissing the dialog, once
                                        // the fragment is detached or the activity is finishing.
                                        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                                            StatusFor7PayTransactionResponse paymentHistoryResponse = null;
                                            try {
                                                // A body that fails to parse leaves the response
                                                // null. The update is then skipped, but the details
                                                // still open with the old status.
                                                paymentHistoryResponse = new GsonBuilder().create().fromJson(response.message, StatusFor7PayTransactionResponse.class);
                                            } catch (RuntimeException e) {
                                                e.printStackTrace();
                                            }
                                            // update transaction
                                            if (paymentHistoryResponse != null) {
                                                paymentTransactions.setStatus(paymentHistoryResponse.paymentStatus);
                                                String newStatus = "";
                                                newStatus = paymentHistoryResponse.paymentStatus;
                                                try {
                                                    DatabaseHelper databaseHelper = ((CliqqActivity) getActivity()).getHelper();
                                                    // Only a real change is reported. Example: A_STATUS
                                                    // "PENDING" with a new status of "POSTED" sends
                                                    // a_status=PENDING and b_status=POSTED.
                                                    if (!A_STATUS.equals(newStatus)) {
                                                        clevertapEventHandler(paymentTransactions.getDisplayName(),paymentTransactions.getAmount().toPlainString(),A_STATUS,newStatus);
                                                    }
                                                    // A database failure here is only printed. The
                                                    // in-memory row already holds the new status, so the
                                                    // details screen shows it anyway.
                                                    GetTransactionListResponse.updateStatus(databaseHelper, paymentHistoryResponse.paymentStatus, paymentTransactions);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            Intent intent = new Intent(getContext(), GeneralTransactionDetailsActivity.class);
                                            intent.putExtra("paymentTransaction", paymentTransactions);
                                            if (getActivity() != null && !getActivity().isFinishing()) {
                                                progressDialog.dismiss();
                                            }
                                            startActivity(intent);
                                        }
                            }, (error) -> {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    String errorMessage = error.getMessage();
                                    // Only CliqqVolleyError gets the dialog message and an error
                                    // event. The category comes from an exact, case-insensitive
                                    // match: the timeout text maps to connection_timeout, the
                                    // generic text maps to down_server, and anything else maps to
                                    // internet_connection.
                                    if (error instanceof CliqqVolleyError) {
                                        errorMessage = ((CliqqVolleyError) error).getDialogMessage();
                                        if ("Timeout for connection exceeded".equalsIgnoreCase(errorMessage)) {
                                            ClevertapErrorHandlerService.clevertapEventErrorHandler("App_Transactions_Select_E", errorMessage, "connection_timeout",
                                                    null, null, null, null, null,
                                                    null, "ACTIVE", "ACTIVE", FacebookSdk.getApplicationContext());
                                        } else if ("Sorry an error occured. Please try again.".equalsIgnoreCase(errorMessage)) {
                                            ClevertapErrorHandlerService.clevertapEventErrorHandler("App_Transactions_Select_E", errorMessage, "down_server",
                                                    null, null, null, null, null,
                                                    null, "ACTIVE", "ACTIVE", FacebookSdk.getApplicationContext());
                                        } else {
                                            ClevertapErrorHandlerService.clevertapEventErrorHandler("App_Transactions_Select_E", errorMessage, "internet_connection",
                                                    null, null, null, null, null,
                                                    null, "ACTIVE", "ACTIVE", FacebookSdk.getApplicationContext());
                                        }
                                    }
                                    try {
                                        // The error message may itself be a status JSON, which is
                                        // then applied as on success. Gson returns null for a null
                                        // message, so reading paymentStatus throws and the catch
                                        // below opens the details unchanged.
                                        StatusFor7PayTransactionResponse seven7PayHistory = new GsonBuilder().create().fromJson(errorMessage, StatusFor7PayTransactionResponse.class);
                                        paymentTransactions.setStatus(seven7PayHistory.paymentStatus);
                                        try {
                                            GetTransactionListResponse.updateStatus(((CliqqActivity) getActivity()).getHelper(), seven7PayHistory.paymentStatus, paymentTransactions);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        Intent intent = new Intent(getContext(), GeneralTransactionDetailsActivity.class);
                                        intent.putExtra("paymentTransaction", paymentTransactions);
                                        // getActivity() was checked as non-null at the top of this
                                        // lambda, so it is not checked again here.
                                        if (!getActivity().isFinishing()) progressDialog.dismiss();
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Intent intent = new Intent(getContext(), GeneralTransactionDetailsActivity.class);
                                        intent.putExtra("paymentTransaction", paymentTransactions);
                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                            progressDialog.dismiss();
                                        }
                                        startActivity(intent);
                                    }
                                }
                            });
                        }
                    }
                }
                // Remittances open only when they have a sevenPayID, and they need no status
                // request.
                if (data.get(position) instanceof RemittanceTransactions) {
                    RemittanceTransactions remittanceTransactions = (RemittanceTransactions) data.get(position);
                    if(remittanceTransactions.getSevenPayID() != null) {
                        Intent intent = new Intent(getContext(), RemittanceTransactionDetailsActivity.class);
                        intent.putExtra("remittanceTransaction", remittanceTransactions);
                        startActivity(intent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public ClevertapErrorHandlerService ces;

    public String A_STATUS;

    /**
     * Builds the four-key map (type, amount, status before, status after) and sends it as the
     * status-change event through NetcoreUtils.
     */
    private void clevertapEventHandler(String transactionType, String amount, String aStatus, String bStatus) {
        HashMap<String, Object> prodViewedAction = new HashMap<String, Object>();
        prodViewedAction.put("transaction_type", transactionType);
        prodViewedAction.put("amount", amount);
        prodViewedAction.put("a_status", aStatus);
        prodViewedAction.put("b_status", bStatus);
        NetcoreUtils netcoreUtils = new NetcoreUtils();
        netcoreUtils.trackEvent("App_Transactions_Select_StatusChange", prodViewedAction);
    }

    /**
     * The parsed list passed in is ignored. Success and failure both rebuild the screen from the
     * database, so cached rows still show when the request fails.
     */
    private final ResponseListenerAdapter<ArrayList<PaymentTransactions>> historyListener = new ResponseListenerAdapter<ArrayList<PaymentTransactions>>() {
        @Override
        public void onReceiveResponse(ArrayList<PaymentTransactions> content) {
            query(true);
        }

        @Override
        public void onReceiveErrorResponse(VolleyError error) {
            query(true);
        }
    };

    /**
     * True once a load has finished (hideLoading, remittance onFinished) and false while a new
     * fetch is pending. setLoading and setUserVisibleHint read it.
     */
    private boolean isDone;
    private SwipeRefreshLayout layout_swipeRefreshLayout;

    /*
      Get Remittance History
     */
    private AsyncResponseListener<RemittanceHistoryResponse, ArrayList<RemittanceTransactions>> rHistoryListener = new AsyncResponseListener<RemittanceHistoryResponse, ArrayList<RemittanceTransactions>>() {
        @Override
        public ArrayList<RemittanceTransactions> work(RemittanceHistoryResponse response) {
            // Stores the server rows through createOrUpdate so that query can read them back. A
            // null response or a missing activity returns null without touching the database.
            ArrayList<RemittanceTransactions> remittanceTransactions = null;
            if (response != null && getActivity() != null) {
                try {
                    remittanceTransactions = response.createOrUpdate(((CliqqActivity) getActivity()).getHelper());
                } catch (ClosedDatabaseHelperException e) {
                    e.printStackTrace();
                }
            }
            return remittanceTransactions;
        }

        @Override
        public void onFinished(ArrayList<RemittanceTransactions> remittanceTransactions) {
            // The returned list is not used. Marking isDone and rereading the database is what
            // updates the screen.
            isDone = true;
            query(true);
        }
    };

    /**
     * A failed remittance request still rereads the database so stored rows are shown.
     */
    public final Response.ErrorListener rHistoryErrorListener = error -> {
        query(true);
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_list_view_seven_connect, container, false);

        if (data == null) {
            data = new ArrayList<>();
        }
        // A new adapter is made for each view, but it always wraps the same data list.
        adapter_history = new SevenConnectHistoryAdapter(this.getActivity(), data);
        rv_history = layout.findViewById(R.id.rv_list);
        if (rv_history != null && adapter_history != null) {
            linearLayoutManager = new RecyclerLinearWrapLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            rv_history.setFocusable(false);
            rv_history.setAdapter(adapter_history);
            rv_history.setLayoutManager(linearLayoutManager);
        }

        isDone = false;
        // setListener uses adapter_history, linearLayoutManager and rv_history, so it must run
        // after they are set above.
        setListener();


        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Processing Request");
        progressDialog.setMessage("Loading... Processing Request. Please wait...");
        progressDialog.setCancelable(false);
        // The spinner shows until a load ends. It starts hidden if the activity reports that this
        // history already loaded once.
        ProgressBar layout_progressBar = layout.findViewById(R.id.pb_loading);
        if (layout_progressBar != null) {
            layout_progressBar.setVisibility(View.VISIBLE);
        }
        if(getActivity() != null && !getActivity().isFinishing()){
            ((DataActivity) getActivity()).hideErrorMessage();
            if (((ViewTransactionsActivity) getActivity()).isSevenConnectHistoryLoaded()) {
                if (layout_progressBar != null) {
                    layout_progressBar.setVisibility(View.GONE);
                }
            }
        }

        layout_swipeRefreshLayout = layout.findViewById(R.id.layout_swiperefresh);
        if (layout_swipeRefreshLayout != null) {
            // The refresh spinner cycles through these four colours.
            layout_swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.cliqqwifi_primary),
                    ContextCompat.getColor(getActivity(), R.color.cliqqecommerce_primary),
                    ContextCompat.getColor(getActivity(), R.color.cliqqrewards_primary),
                    ContextCompat.getColor(getActivity(), R.color.cliqqwallet_primary));
        }

        if (layout_swipeRefreshLayout != null) {
            // A refresh restarts both lists at offset 0. Only ClosedDatabaseHelperException from
            // getHelper is caught here.
            layout_swipeRefreshLayout.setOnRefreshListener(() -> {
                isDone = false;
                try {
                    new Get7PayTransactionRequest(((DataActivity) getActivity()).getHelper(), 0, historyListener, historyListener, getContext());
                    CliqqAPI.getInstance(FacebookSdk.getApplicationContext())
                            .getTransactionListFromLoyalty(limit, 0, rHistoryListener, rHistoryErrorListener);
                } catch (ClosedDatabaseHelperException e) {
                    e.printStackTrace();
                }
            });
        }

        return layout;
    }

    @Override
    public void onDestroy() {
        // Asks CliqqAPI to cancel requests of both list request classes.
        super.onDestroy();
        if (progressDialog != null)
            progressDialog = null;
        CliqqAPI.cancel(GetRemittanceTransactionList.class, getActivity());
        CliqqAPI.cancel(Get7PayTransactionList.class, getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops only the reference to the loading dialog. The dialog is not dismissed here.
        // The list requests run on while stopped, so their callbacks still end the loading;
        // onDestroy cancels them.
        if (progressDialog != null)
            progressDialog = null;
    }

    private void setListener() {
        adapter_history.setClickListener(clickListener);

        // Requests the next page of both lists when the endless-scroll listener asks for more.
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int offset, int totalItemsCount) {
                try {
                    progressBar = layout.findViewById(R.id.pb_loading);
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                    DataActivity activity = (DataActivity) getActivity();
                    if (activity != null) {
                        // With fewer rows than one page, paging restarts at offset 0 rather than
                        // using the listener's offset. Example: 7 rows gives 0, while 25 rows
                        // passes the given offset.
                        new Get7PayTransactionRequest(activity.getHelper(),
                                totalItemsCount < limit ? 0 : offset,
                                historyListener, historyListener, getContext());
                        CliqqAPI.getInstance(FacebookSdk.getApplicationContext())
                                .getTransactionListFromLoyalty(limit, totalItemsCount < limit ? 0 : offset, rHistoryListener, rHistoryErrorListener);
                    } else {
                        // With no activity, the error callbacks are invoked directly with null.
                        // Each only calls query(true), which does nothing while getActivity() is
                        // null.
                        historyListener.onReceiveErrorResponse(null);
                        rHistoryErrorListener.onErrorResponse(null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void setLoading(Boolean value, int itemCount) {
                // Acts only when a load has finished. pageCount is itemCount / 10 in integer
                // division. Example: 25 rows gives 2. If currentPage is not 2, it becomes 1 and
                // the inherited loading flag is cleared so the next scroll can load again. In
                // every case isDone is reset.
                if(value && isDone) {
                    int pageCount = (int) itemCount / 10;
                    if(currentPage == pageCount){
                        isDone = false;
                    } else {
                        currentPage = pageCount - 1;
                        loading = false;
                        isDone = false;
                    }
                }
            }
        };
        rv_history.addOnScrollListener(scrollListener);

    }

    /**
     * checkIfLoading only decides whether setData also hides pb_loading. Each call starts its own
     * background read, and the last one to finish sets the list.
     */
    public void query(Boolean checkIfLoading) {
        if (getActivity() != null) {
            // Filled on the background thread and read in onPostExecute.
            final List<Object> all7PayTransactions = new ArrayList<>();
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        // If the fragment detaches mid-read, getActivity() is null and the
                        // exception is caught. The list then stays empty, and setData shows the
                        // empty message.
                        Dao paymentTransactionsDao = ((CliqqActivity) getActivity()).getHelper().getDao(PaymentTransactions.class);
                        Dao remittanceTransactionsDao = ((CliqqActivity) getActivity()).getHelper().getDao(RemittanceTransactions.class);
                        QueryBuilder pQueryBuilder = paymentTransactionsDao.queryBuilder();
                        QueryBuilder rQueryBuilder = remittanceTransactionsDao.queryBuilder();
                        Where pWhere = pQueryBuilder.where();
                        Where rWhere = rQueryBuilder.where();
                        // Payments without an id and remittances without a sevenPayID are
                        // excluded.
                        pWhere.isNotNull("id");
                        rWhere.isNotNull("sevenPayID");
                        // Each table comes back newest first (false is descending). The two
                        // results are concatenated, so the merged list is sorted again below.
                        pQueryBuilder.orderBy("dateCreated", false);
                        rQueryBuilder.orderBy("dateCreated", false);
                        List<PaymentTransactions> paymentTransactions = pQueryBuilder.query();
                        List<RemittanceTransactions> remittanceTransactions = rQueryBuilder.query();
                        all7PayTransactions.addAll(paymentTransactions);
                        all7PayTransactions.addAll(remittanceTransactions);
                        Collections.sort(all7PayTransactions, queryComparator);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Always true, and onPostExecute ignores the value.
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean isSuccess) {
                    setData(all7PayTransactions, checkIfLoading);
                    hideLoading();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Orders rows by dateCreated, newest first. An object of neither type keeps the current time
     * and sorts as newest. A null date makes compareTo throw, which the catch in query absorbs.
     */
    private Comparator queryComparator = (o1, o2) -> {
        Date d1 = Calendar.getInstance().getTime();
        Date d2 = Calendar.getInstance().getTime();
        if(o1 instanceof PaymentTransactions) {
            d1 = ((PaymentTransactions) o1).getDateCreated();
        } else if (o1 instanceof RemittanceTransactions) {
            d1 = ((RemittanceTransactions) o1).getDateCreated();
        }
        if(o2 instanceof PaymentTransactions) {
            d2 = ((PaymentTransactions) o2).getDateCreated();
        } else if (o2 instanceof RemittanceTransactions) {
            d2 = ((RemittanceTransactions) o2).getDateCreated();
        }
        // Reversed operands give descending order. Example: d1 = 1 March and d2 = 5 March gives a
        // positive result, so o2 is placed first.
        return d2.compareTo(d1);
    };

    /**
     * The progressBar field is set only in onLoadMore, so the first load's spinner is hidden by
     * setData instead. Marking the activity as loaded makes later view creation skip the spinner
     * and makes setUserVisibleHint skip refetching.
     */
    private void hideLoading() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        isDone = true;
        layout_swipeRefreshLayout.setRefreshing(false);
        if(getActivity() != null && !getActivity().isFinishing()) {
            ((ViewTransactionsActivity) getActivity()).setSevenConnectHistoryLoaded();
        }
    }

    /**
     * Null or empty history shows "No transactions found." and any rows clear the message. The two
     * branches differ only in whether pb_loading is also hidden. A null history makes addAll
     * throw, and the first catch absorbs it.
     */
    private void setData(List<Object> history, Boolean checkIfLoading) {
        try {
            this.data.clear();
            this.data.addAll(history);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            adapter_history.notifyDataSetChanged();
            TextView tv_errorMessage = layout.findViewById(R.id.tv_errorMessage);
            if (tv_errorMessage != null) {
                if (checkIfLoading) {
                    ProgressBar pb_loading = layout.findViewById(R.id.pb_loading);
                    if (pb_loading != null) pb_loading.setVisibility(View.GONE);
                    if (history != null && !history.isEmpty()) {
                        tv_errorMessage.setText("");
                    } else {
                        tv_errorMessage.setText("No transactions found.");
                    }
                } else {
                    if (history != null && !history.isEmpty()) tv_errorMessage.setText("");
                    else tv_errorMessage.setText("No transactions found.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while updating views still hides the spinner.
            ProgressBar pb_loading = layout.findViewById(R.id.pb_loading);
            if (pb_loading != null) pb_loading.setVisibility(View.GONE);
        }
    }

    /**
     * Called as the tab becomes visible or hidden, and possibly before onCreateView. It fetches
     * page 0 from both sources when no load has finished and the activity has not recorded one. It
     * fetches again if the loaded list is empty. Otherwise it rereads the database.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !isDone && getActivity() != null
                && !((ViewTransactionsActivity) getActivity()).isSevenConnectHistoryLoaded()) {
            try {
                new Get7PayTransactionRequest(((DataActivity) getActivity()).getHelper(), 0, historyListener, historyListener, getContext());
                CliqqAPI.getInstance(FacebookSdk.getApplicationContext())
                .getTransactionListFromLoyalty(limit, 0, rHistoryListener, rHistoryErrorListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (isVisibleToUser && getActivity() != null && data.size() == 0) {
            try {
                new Get7PayTransactionRequest(((DataActivity) getActivity()).getHelper(), 0, historyListener, historyListener, getContext());
                CliqqAPI.getInstance(FacebookSdk.getApplicationContext())
                .getTransactionListFromLoyalty(limit, 0, rHistoryListener, rHistoryErrorListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (isVisibleToUser) {
            // hideLoading runs at once, before the background query posts its rows.
            query(false);
            hideLoading();
        }
    }
}
