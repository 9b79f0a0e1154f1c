/*
 * Shows the wallet history as two lists, pending and processed, both rebuilt from the local
 * ORMLite database. Network refreshes start from WalletCredentialsII.doWalletActivity, which runs
 * on swipe-refresh and when the page becomes visible before a load has finished. Its callbacks
 * lead to ropcListener, which fires three page-0 history requests, and each of those reports to
 * historyListener, which re-runs query(true). An access-token-expired error leads to a
 * credential-token fetch. The PIN screen is launched with request code 0 for passcode setup and 1
 * for accepting or rejecting a money request, and reports back through onActivityResult. The click
 * handlers, network callbacks and lifecycle methods share pendingData, processedData,
 * currentHistory and isDone.
 */
package com.soldevex.loyalty.Fragments.history;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.soldevex.loyalty.Adapters.ListAdapters.history.PendingCliqqPayHistoryAdapter;
import com.soldevex.loyalty.Adapters.ListAdapters.history.ProcessedCliqqPayHistoryAdapter;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.Exceptions.BadAccessTokenException;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Listeners.EndlessRecyclerViewScrollListener;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.transactions.GeneralTransactionDetailsActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.DataActivity;
import com.soldevex.loyalty.screens.utils.RecyclerLinearWrapLayoutManager;
import com.soldevex.loyalty.screens.utils.WalletCredentialsII;
import com.soldevex.loyalty.screens.wallet.WalletPinActivity;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.GetAllWalletTransactions;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.ReceivedBrandPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.ReceivedGiftsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.ReceivedPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.SentBrandPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.SentPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.GetTransferMoneyRequestsHistory;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.GetWalletTransactionHistoryRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.RefreshROPCTokenRequest;
import com.soldevex.loyalty.tools.httprequest.response.HasPinResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment that must be hosted by an activity that is both a DataActivity and a CliqqActivity,
 * because different paths cast getActivity() to each of them.
 */
public class CliqqPayHistoryFragment extends Fragment {


    public PendingCliqqPayHistoryAdapter adapter_pending_history;
    public RecyclerView rv_pending_history;
    
    public ProcessedCliqqPayHistoryAdapter adapter_processed_history;
    public RecyclerView rv_processed_history;

    /**
     * These list objects are handed to the adapters in onCreateView and are later refilled in
     * place by setPendingData and setProcessedData, never replaced, so the adapters keep the same
     * objects.
     */
    public ArrayList<History> pendingData;
    public ArrayList<History> processedData;

    /**
     * Used only by clevertapEventHandler to send the accept or reject request event.
     */
    public NetcoreUtils nc = new NetcoreUtils();
    /**
     * Receives the message of each ClosedDatabaseHelperException caught in the credential flow.
     */
    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();


    private View layout;
    /**
     * Assigned only inside onLoadMore. onCreateView uses a local variable of the same name, so
     * this stays null until the first load-more. Until then historyListener neither hides it nor
     * sets isDone.
     */
    private View progressBar;
    /**
     * Built in onCreateView, dismissed by the credential listeners, and set to null in onDestroy.
     * errorListener rebuilds it when it is null.
     */
    private ProgressDialog progressDialog;

    private SwipeRefreshLayout layout_swipeRefreshLayout;
    /**
     * Record that showDetails renders and showError describes. It is set by the click handlers and
     * by a successful request update in onActivityResult.
     */
    private History currentHistory;
    /**
     * Past-tense action word placed into showError's message. It is set only on the failure paths
     * of onActivityResult.
     */
    private String currentAction;

    /**
     * Assigned twice in onCreateView. The second assignment, for the processed list, is the one
     * the scroll listener in setListener receives.
     */
    public LinearLayoutManager linearLayoutManager;

    /**
     * Set to false on create and on swipe-refresh, and to true by historyListener once progressBar
     * is non-null. While it is false, setUserVisibleHint reruns the credential flow. setLoading
     * also reads it.
     */
    private boolean isDone;

    /**
     * Called once the credential flow has passed. It loads the TOTP key and server time, then
     * requests page 0 of the transfer/request, cash-in and wallet histories. historyListener
     * receives both the success and the error of each request. The Boolean argument is never read.
     */
    private final Response.Listener<Boolean> ropcListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean response) {
            // Dismissal is wrapped so that a failure to dismiss cannot stop the reload below.
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Skips all work once the fragment is detached or its activity is finishing, since
            // each step below needs the activity.
            if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                if (getContext() != null) {
                    try {
                        // getHelper can throw ClosedDatabaseHelperException. This call sits in its
                        // own try so the history requests below still run.
                        DatabaseHelper helper = ((CliqqActivity) getActivity()).getHelper();
                        WalletCredentialsII.getTotpKey(helper, errorListener, getContext());
                        WalletCredentialsII.getServerTime(getContext(), errorListener);
                    } catch (ClosedDatabaseHelperException e) {
                        e.printStackTrace();
                        crashlytics.log(e.getMessage());
                    }
                    try {
                        ((DataActivity)getActivity()).setProgressBarVisible(true);
                        DatabaseHelper helper = ((DataActivity)getActivity()).getHelper();
                        // GET Cliqq Wallet transfer/send money and request history
                        new GetAllWalletTransactions(helper, 0, historyListener, historyListener, FacebookSdk.getApplicationContext());
                        // GET Cliqq move money history
                        CliqqAPI.getInstance(FacebookSdk.getApplicationContext()).getWalletCashInHistory(helper, 0, historyListener, historyListener, FacebookSdk.getApplicationContext());
                        // GET Cliqq Wallet actual history
                        CliqqAPI.getInstance(FacebookSdk.getApplicationContext()).getWalletHistory(helper, 0, historyListener, historyListener, FacebookSdk.getApplicationContext());  
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    };

    /**
     * Routes to the PIN screen with request code 0. result and hasPin both true gives "set
     * passcode". result true with hasPin false gives "reset passcode". result false with hasPin
     * false gives "register passcode". result false with hasPin true, or either flag null, opens
     * nothing.
     */
    private final Response.Listener<HasPinResponse> inquirePinListener = new Response.Listener<HasPinResponse>() {
        @Override
        public void onResponse(HasPinResponse response) {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(response != null) {
                // Returning here avoids unboxing a null Boolean in the checks below.
                if(response.result == null || response.hasPin == null) {
                    return;
                } else if (response.result && response.hasPin){
                if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                    Intent myIntent = new Intent(getActivity(), WalletPinActivity.class);
                    myIntent.putExtra("toDo", "set passcode");
                    startActivityForResult(myIntent, 0);
                    }
                } else if (response.result) {
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        Intent myIntent = new Intent(getActivity(), WalletPinActivity .class);
                        myIntent.putExtra("toDo", "reset passcode");
                        startActivityForResult(myIntent, 0);
                    }
                }
                else if (!response.hasPin) {
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        Intent myIntent = new Intent(getActivity(), WalletPinActivity .class);
                        myIntent.putExtra("toDo", "register passcode");
                        startActivityForResult(myIntent, 0);
                    }
                }

            }
        }
    };

    /**
     * Handles failures of the TOTP-key and server-time calls made from ropcListener. A 401 sends
     * the user to login. A CliqqVolleyError whose dialog message equals the expired-token text
     * starts a new credential-token fetch. Any other CliqqVolleyError is ignored, and other errors
     * are only printed.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            if (volleyError instanceof CliqqVolleyError) {
                CliqqVolleyError error = (CliqqVolleyError) volleyError;
                // The login redirect happens only when the host is a CliqqActivity, since
                // escortUserToLogin belongs to that class.
                if (error.getResponseStatus() == 401) {
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        if (getActivity() instanceof CliqqActivity) {
                            ((CliqqActivity) getActivity()).escortUserToLogin(new BadAccessTokenException(getActivity()));
                        }
                    }
                } else if ("the access token expired".equalsIgnoreCase(error.getDialogMessage())) {
                    try {
                        // The dialog may have been cleared in onDestroy, so it is built again
                        // here.
                        if (progressDialog == null) {
                            // A dialog rebuilt here gets only a message. The title and
                            // non-cancelable setting from onCreateView are not applied again.
                            progressDialog = new ProgressDialog(getActivity());
                        }
                        String ropcLoadingMessage = "Connecting to your CLiQQ Wallet account... Please wait.";
                        progressDialog.setMessage(ropcLoadingMessage);
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.show();
                            // Any exception from fetchRopcToken, including
                            // ClosedDatabaseHelperException, is swallowed by the catch below, and
                            // the dialog is left showing.
                            fetchRopcToken();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                volleyError.printStackTrace();
            }
        }
    };

    /**
     * Asks WalletCredentialsII for a credential token. The result goes to refreshRopcListener and
     * PIN-state replies go to inquirePinListener. The call is made only while the fragment is
     * attached and the helper exists.
     */
    private void fetchRopcToken() throws ClosedDatabaseHelperException {
        // The cast happens before the guard below, so a host that is not a CliqqActivity throws
        // ClassCastException here.
        DatabaseHelper helper = ((CliqqActivity) getActivity()).getHelper();
        if (isAdded() && helper != null && getActivity() != null && !getActivity().isFinishing()) {
            WalletCredentialsII.getCredentialToken(helper, inquirePinListener, refreshRopcListener, getActivity());
        }
    }

    /**
     * Receives the token outcome as a plain Object. The String "true" means success and hands off
     * to ropcListener. A CliqqVolleyError with 401 goes to login. Any other CliqqVolleyError
     * restarts doWalletActivity with the same three listeners. Any other object is ignored.
     */
    private final Response.Listener<Object> refreshRopcListener = new Response.Listener<Object>() {
        @Override
        public void onResponse(Object pass) {
            // This equals compares against the String "true", so a Boolean true object does not
            // match and falls to the else branch.
            if (pass.equals("true")) {
                ropcListener.onResponse(true);
            } else {
                if (pass instanceof CliqqVolleyError) {
                    CliqqVolleyError cliqqError = (CliqqVolleyError)pass;
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        if (cliqqError.getResponseStatus() == 401) {
                            ((CliqqActivity) getActivity()).escortUserToLogin(new BadAccessTokenException(getActivity()));
                        }
                        else {
                            try {
                                DatabaseHelper helper = ((CliqqActivity) getActivity()).getHelper();
                                // Retrying with refreshRopcListener again means each non-401 error
                                // can trigger another round of the credential flow.
                                WalletCredentialsII.doWalletActivity(helper, ropcListener, inquirePinListener, refreshRopcListener, getContext());
                            } catch (ClosedDatabaseHelperException e) {
                                e.printStackTrace();
                                crashlytics.log(e.getMessage());
                                // The dialog is dismissed only when the retry cannot get a helper.
                                // Otherwise the retry's listeners dismiss it.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Sends one analytics event carrying the amount, the sender's toString(), the current
     * formatted time and an accept flag. The accept flag is "Y" when isAccepted is true and "N"
     * otherwise.
     */
    private void clevertapEventHandler(BigDecimal amount, Contact sender, boolean isAccepted) {
        String datetime = DateUtils.smtDateTimeFormat(new Date());
        HashMap<String, Object> eventProperties = new HashMap<>();
        // floatValue narrows the BigDecimal, so amounts with many digits are sent as the nearest
        // float.
        eventProperties.put("amount", amount.floatValue());
        eventProperties.put("sender_details", sender.toString());
        eventProperties.put("datetime", datetime);
        if (isAccepted) {
            eventProperties.put("accept_request", "Y");
            // Both branches use the same event name. Only the accept_request property tells an
            // accept from a reject.
            nc.trackEvent("eWallet_Receive_Request_final", eventProperties);
        } else {
            eventProperties.put("accept_request", "N");
            nc.trackEvent("eWallet_Receive_Request_final", eventProperties);
        }
    }

    /**
     * Opens the details screen for an add-money (cash-in) record. Every field travels as an Intent
     * extra, with amounts as plain strings and dates formatted below.
     */
    private void displayAddMoneyHistory(History history) {
        Intent addMoneyDetails = new Intent(getActivity(), GeneralTransactionDetailsActivity.class);
        // Dates are formatted in English month names at the fixed GMT+8 offset, whatever the
        // device zone. For example, a UTC instant of 04:30 shows as 12:30 PM.
        DateFormat format = new SimpleDateFormat("MMM dd, yyyy h:mm a",  Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // The message shows the expiry through DateUtils.displayDetailsDate, while the expiryDate
        // extra uses the GMT+8 format above, so the two strings can be formatted differently.
        addMoneyDetails.putExtra("message", "Please present this barcode to any 7-Eleven store " +
                "and pay the amount displayed below on or before " + DateUtils.displayDetailsDate(history.getExpiryDateTime()));
        addMoneyDetails.putExtra("type", "Add e-Money");
        addMoneyDetails.putExtra("mobileNumber", CacheManager.getMobileNumber());
        addMoneyDetails.putExtra("status", history.getStatus());
        addMoneyDetails.putExtra("netAmountCredited", history.getAmount().toPlainString());
        addMoneyDetails.putExtra("amount", history.getAmount().toPlainString());
        addMoneyDetails.putExtra("dateCreated", format.format(history.getDateCreated()));
        addMoneyDetails.putExtra("referenceNumber", history.getId());
        BigDecimal fee = history.getConvenienceFee();
        // A missing convenience fee counts as zero, so both the fee and totalAmount extras are
        // always filled.
        if(fee == null) {
            fee = BigDecimal.ZERO;
        }
        addMoneyDetails.putExtra("fee", fee.toPlainString());
        // totalAmount is amount plus fee, using BigDecimal scale rules. For example, 500.00 plus
        // 15.00 gives "515.00", and with a null fee it gives "500.00".
        addMoneyDetails.putExtra("totalAmount", history.getAmount().add(fee).toPlainString());
        addMoneyDetails.putExtra("barcode", history.getSevenConnect());
        addMoneyDetails.putExtra("expiryDate", format.format(history.getExpiryDateTime()));
        startActivity(addMoneyDetails);
    }

    /**
     * Wires the item click handlers and one endless-scroll listener. It must run after
     * onCreateView has created the adapters and found both RecyclerViews. Otherwise the click
     * wiring is skipped and the null views throw inside the try.
     */
    private void setListener() {
        // Both click listeners are set only when both adapters exist.
        if (adapter_pending_history != null && adapter_processed_history != null) {
            adapter_pending_history.setClickListener(pendingClickListener);
            adapter_processed_history.setClickListener(processedClickListener);
        }
        try {
            // Built on linearLayoutManager, which at this point is the processed list's layout
            // manager.
            EndlessRecyclerViewScrollListener endlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    try {
                        // The only assignment of the progressBar field. After this,
                        // historyListener can hide it and set isDone.
                        progressBar = layout.findViewById(R.id.pb_loading);

                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        DataActivity activity = (DataActivity)getActivity();

                        if (activity != null) {

                            DatabaseHelper helper = activity.getHelper();
                            // GET Cliqq Wallet transfer/send money and request history
                            new GetAllWalletTransactions(helper, page, historyListener, historyListener, getContext());
                            // GET Cliqq move money history
                            CliqqAPI.getInstance(getContext()).getWalletCashInHistory(helper, page, historyListener, historyListener, getContext());
                            // GET Cliqq Wallet actual history
                            CliqqAPI.getInstance(getContext()).getWalletHistory(helper, page, historyListener, historyListener, getContext());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void setLoading(Boolean isTakenEmpty, int page) {
                    if (isTakenEmpty && isDone) {
                        if (page/10 == currentPage) {
                            isDone = false;
                        } else {
                            currentPage = (page/10) - 1;
                            loading = false;
                            isDone = false;
                        }
                    }
                }
            };
            // The same listener instance is attached to both lists, so both share one page counter
            // and loading state.
            rv_pending_history.addOnScrollListener(endlessRecyclerViewScrollListener);
            rv_processed_history.addOnScrollListener(endlessRecyclerViewScrollListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pending list clicks. A money request addressed to the user's own number opens an
     * Accept/Reject/Cancel dialog. Any other request, and every type other than cash-in, shows the
     * text details. Cash-in records open the add-money screen.
     */
    private PendingCliqqPayHistoryAdapter.HistoryItemViewHolder.ClickListener pendingClickListener = new PendingCliqqPayHistoryAdapter.HistoryItemViewHolder.ClickListener() {
        @Override
        public void itemClicked(View view, int position) {
            try {
                // The size check drops clicks on positions that no longer exist after a refill.
                if (pendingData.size() > position) {
                    History history = pendingData.get(position);
                    if(history == null) {
                        return;
                    } else if(history.getType().equals(History.HistoryType.wallet_request) || history.getType().equals(History.HistoryType.wallet_request_non_cliqq)) {
                        // Only a request whose recipient is the user's own number can be accepted
                        // or rejected. Requests sent by the user fall through to showDetails.
                        if (history.getRecipient() != null && history.getRecipient().isMyNumber())
                        {
                            AlertDialog.Builder alertDialog = DialogUtils.createDialogWihNeutral(getActivity(),
                                    history.getTitle(),
                                    history.getSubtitle(),
                                    "ACCEPT",
                                    "REJECT",
                                    "CANCEL",
                                    (dialog, which) -> {
                                        // Accept: the event is logged before the PIN screen opens,
                                        // so it is sent even if the PIN is later cancelled.
                                        // "confirmed" comes back through onActivityResult with
                                        // request code 1.
                                        clevertapEventHandler(history.getAmount(), history.getSender(), true);
                                        Intent pin = new Intent(getActivity(), WalletPinActivity.class);
                                        pin.putExtra("action", "confirmed");
                                        pin.putExtra("referenceNumber", history.getId());
                                        pin.putExtra("history", history);
                                        pin.putExtra("toDo", "action for request");
                                        startActivityForResult(pin, 1);
                                    },
                                    (dialog, which) -> {
                                        // Reject follows the same path as accept, but sends
                                        // "rejected" as the action and logs the event with the
                                        // accept flag off.
                                        clevertapEventHandler(history.getAmount(), history.getSender(), false);
                                        Intent pin = new Intent(getActivity(), WalletPinActivity.class);
                                        pin.putExtra("action", "rejected");
                                        pin.putExtra("referenceNumber", history.getId());
                                        pin.putExtra("history", history);
                                        pin.putExtra("toDo", "action for request");
                                        startActivityForResult(pin, 1);
                                    },
                                    (dialog, which) -> {
                                    });
                            if (alertDialog != null) {
                                alertDialog.show();
                            }
                        }
                        else
                        {
                            // currentHistory must be set before showDetails, because showDetails
                            // reads only that field.
                            currentHistory = history;
                            showDetails();
                        }
                    } else if (history.getType().equals(History.HistoryType.wallet_cash_in)) {
                        // The cash-in screen takes its history as an argument. currentHistory is
                        // still set here for later use by showError.
                        currentHistory = history;
                        displayAddMoneyHistory(history);
                    } else {
                        currentHistory = history;
                        showDetails();
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Processed list clicks. Every type except cash-in gets the same text details through
     * currentHistory. The separate request/transfer and non-CLiQQ branches do the same thing.
     */
    private ProcessedCliqqPayHistoryAdapter.HistoryItemViewHolder.ClickListener processedClickListener = new ProcessedCliqqPayHistoryAdapter.HistoryItemViewHolder.ClickListener() {
        @Override
        public void itemClicked(View view, int position) {
            try {
                // There is no size check here. An out-of-range position throws
                // IndexOutOfBoundsException from ArrayList.get, and the general catch below
                // absorbs it.
                History history = processedData.get(position);
                if(history == null) {
                    return;
                } else if(history.getType().equals(History.HistoryType.wallet_request) || history.getType().equals(History.HistoryType.wallet_transfer)) {
                    currentHistory = history;
                    showDetails();
                } else if (history.getType().equals(History.HistoryType.wallet_request_non_cliqq)) {
                    currentHistory = history;
                    showDetails();
                } else if (history.getType().equals(History.HistoryType.wallet_cash_in)) {
                    // Unlike the pending handler, this path leaves currentHistory unchanged.
                    displayAddMoneyHistory(history);
                } else {
                    currentHistory = history;
                    showDetails();
                }
            } catch(ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Refills the pending list in place and refreshes its adapter. It then sets the empty-state
     * text: "No pending transactions found." for an empty or null list, and a blank string
     * otherwise. shouldReset adds hiding of the loading bar.
     */
    private void setPendingData(List<History> list, Boolean shouldReset) {
        try {
            pendingData.clear();
            // A null list makes addAll throw after clear has already run. The catch leaves the
            // list empty, and the code below still updates the view.
            pendingData.addAll(list);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            adapter_pending_history.notifyDataSetChanged();
            TextView errorMessage = (TextView) layout.findViewById(R.id.tv_errorMessage_pending);
            if (errorMessage != null) {
                // Both branches set the same text. The only difference is that the reset path also
                // hides pb_loading, which is the path historyListener uses after a network
                // response.
                if (shouldReset) {
                    ProgressBar progressBar = layout.findViewById(R.id.pb_loading);
                    if(progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if(list == null || list.isEmpty()) {
                        errorMessage.setText("No pending transactions found.");
                    } else {
                        errorMessage.setText("");
                    }
                } else {
                    if(list == null || list.isEmpty()) {
                        errorMessage.setText("No pending transactions found.");
                    } else {
                        errorMessage.setText("");
                    }
                }
            }
        } catch (Exception e) {
            // The loading bar is hidden here too, so a view failure does not leave it spinning.
            e.printStackTrace();
            ProgressBar progressBar = layout.findViewById(R.id.pb_loading);
            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Works like setPendingData for the processed list. The empty-state text is "No transactions
     * found.".
     */
    private void setProcessedData(List<History> list, Boolean shouldReset) {
        try {
            processedData.clear();
            processedData.addAll(list);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            adapter_processed_history.notifyDataSetChanged();
            TextView errorMessage = (TextView) layout.findViewById(R.id.tv_errorMessage_processed);
            if (errorMessage != null) {
                if (shouldReset) {
                    ProgressBar progressBar = layout.findViewById(R.id.pb_loading);
                    if(progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if(list == null || list.isEmpty()) {
                        errorMessage.setText("No transactions found.");
                    } else {
                        errorMessage.setText("");
                    }
                } else {
                    if(list == null || list.isEmpty()) {
                        errorMessage.setText("No transactions found.");
                    } else {
                        errorMessage.setText("");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ProgressBar progressBar = layout.findViewById(R.id.pb_loading);
            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Shows currentHistory in a simple dialog with an OKAY button. A title of "SEND" (any case)
     * becomes "Sent" plus the peso_symbol string, the plain amount and " e-Money". A confirmed
     * non-CLiQQ request, or a title of "RECEIVE", becomes the matching "Received" text. Anything
     * else keeps its own title and subtitle.
     */
    private void showDetails() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if(currentHistory != null) {
                String tempTitle;
                String tempSubtitle;

                // Example: a title of "send" with an amount of 250.50 gives "Sent " + peso_symbol
                // + "250.50 e-Money", and the subtitle is unchanged.
                if (currentHistory.getTitle().equalsIgnoreCase("SEND")) {
                    tempTitle = "Sent " + getResources().getString(R.string.peso_symbol) + currentHistory.getAmount().toPlainString() + " e-Money";
                    tempSubtitle = currentHistory.getSubtitle();
                } else if (currentHistory.getType().equals(History.HistoryType.wallet_request_non_cliqq) && currentHistory.getStatus().equalsIgnoreCase("CONFIRMED")) {
                    // For a confirmed non-CLiQQ request, the subtitle is replaced by getFrom()
                    // instead of the stored subtitle.
                    tempTitle = "Received " + getResources().getString(R.string.peso_symbol) + currentHistory.getAmount().toPlainString() + " e-Money";
                    tempSubtitle = currentHistory.getFrom();
                } else {
                    if (currentHistory.getTitle().equalsIgnoreCase("RECEIVE")) {
                        tempTitle = "Received " + getResources().getString(R.string.peso_symbol) + currentHistory.getAmount().toPlainString() + " e-Money";
                        tempSubtitle = currentHistory.getSubtitle();

                    } else {
                        tempTitle = currentHistory.getTitle();
                        tempSubtitle = currentHistory.getSubtitle();
                    }
                }

                // The dialog is cancelable, and its positive button just dismisses it.
                new iOSDialogBuilder(getActivity())
                        .setTitle(tempTitle)
                        .setSubtitle(tempSubtitle)
                        .setBoldPositiveLabel(true)
                        .setCancelable(true)
                        .setPositiveListener("OKAY", iOSDialog::dismiss)
                        .build()
                        .show();
            }
        }
    }

    /**
     * Tells the user that the accept or reject went through but the list could not be updated.
     * Nothing is shown when currentHistory is null.
     */
    private void showError() {
        if (getActivity() != null && !getActivity().isFinishing() && currentHistory != null) {
            // The amount and sender come from currentHistory as last set by a click or a
            // successful update, not from the history returned by the PIN screen.
            String message = "Successfully " + currentAction + " the " +  BalanceUtils.displayCash(currentHistory.getAmount()) + " request from " + currentHistory.getSender() + " but was not able to update the list. Please refresh.";
            DialogUtils.displayDialog(getActivity(), "Error", message);
        }
    }

    /**
     * Handles PIN screen results. Request code 0 is passcode setup: a result extra of 0 reports
     * sign-in and reloads history, and any other value still goes through ropcListener. Request
     * code 1 is the accept/reject of a money request. A result of 0 writes the new status to the
     * database and shows the updated record, and a failure to write or to get the helper shows the
     * error dialog.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 0) { // Pin Setting
            // A missing result extra defaults to -1, which counts as failure.
            int pinResultCode = data.getIntExtra("result", -1);
            if (pinResultCode == 0) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    String title = "Success";
                    String message = "You are now signed in to your CLiQQ Wallet account.";
                    DialogUtils.displayDialog(getContext(), title, message);
                }
                // ropcListener also fetches the TOTP key and server time and requests page 0 of
                // the three histories.
                ropcListener.onResponse(true);
                try {
                    ((DataActivity)getActivity()).setProgressBarVisible(true);
                    DatabaseHelper helper = ((DataActivity)getActivity()).getHelper();
                    // GET Cliqq Wallet transfer/send money and request history
                    new GetAllWalletTransactions(helper, 0, historyListener, historyListener, FacebookSdk.getApplicationContext());
                    // GET Cliqq move money history
                    CliqqAPI.getInstance(FacebookSdk.getApplicationContext()).getWalletCashInHistory(helper, 0, historyListener, historyListener, FacebookSdk.getApplicationContext());
                    // GET Cliqq Wallet actual history
                    CliqqAPI.getInstance(FacebookSdk.getApplicationContext()).getWalletHistory(helper, 0, historyListener, historyListener, FacebookSdk.getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // ropcListener never reads its argument, so false runs the same path as true.
                ropcListener.onResponse(false);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 1) { // Pin Checking - Action for Request
                // The history and action come back in the result extras. They are the ones put on
                // the pin Intent by the pending click handler.
                History history = (History)data.getSerializableExtra("history");
                String action = data.getStringExtra("action");

                try {
                    CliqqActivity activity = (CliqqActivity)this.getActivity();

                    if (activity != null) {
                        DatabaseHelper helper = activity.getHelper();
                        int pinResultCode = data.getIntExtra("result", -1);

                        // Any non-zero PIN result on this path does nothing. The request keeps its
                        // old status.
                        if (pinResultCode == 0) {
                            // The database update decides which path runs. Only when it succeeds
                            // are the lists re-read and the record shown with its new status.
                            if(History.updateWalletRequestHistory(history.getId(), action, helper)) {
                                query(false);
                                // The status is set on this deserialized copy so that showDetails
                                // sees the new action. For example, "confirmed" on a non-CLiQQ
                                // request gives the "Received" title.
                                history.setStatus(action);
                                currentHistory = history;
                                showDetails();
                            } else {
                                currentAction = action;
                                showError();
                            }
                        }
                    } else {
                        // With no host activity, there is no helper to write with, so this is
                        // reported like a failed update.
                        currentAction = action;
                        showError();
                    }
                } catch (ClosedDatabaseHelperException e) {
                    e.printStackTrace();
                    currentAction = action;
                    showError();
                }
        }
    }

    /**
     * Inflates the view and binds both lists to adapters that share the backing lists. It builds
     * the processing dialog and shows the loading bars, then wires swipe-refresh to the credential
     * flow. It fills the lists from the local database before attaching the click and scroll
     * listeners.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_list_view_transactions, container, false);

        // The backing lists are created only once per fragment instance, so a recreated view keeps
        // the previous records until the next query.
        if (pendingData == null) {
            pendingData = new ArrayList<>();
        }

        // Adapters are created fresh for each view and receive the retained list.
        adapter_pending_history = new PendingCliqqPayHistoryAdapter(getActivity(), pendingData);

        rv_pending_history = layout.findViewById(R.id.rv_list_pending);

        if (rv_pending_history != null) {
            if (adapter_pending_history != null) {
                // Each list gets its own layout manager, but both are stored in the same field.
                linearLayoutManager = new RecyclerLinearWrapLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                rv_pending_history.setFocusable(false);
                rv_pending_history.setAdapter(adapter_pending_history);
                rv_pending_history.setLayoutManager(linearLayoutManager);
            }
        }

        if (processedData == null) {
            processedData = new ArrayList<>();
        }

        adapter_processed_history = new ProcessedCliqqPayHistoryAdapter(getActivity(), processedData);

        rv_processed_history = layout.findViewById(R.id.rv_list_processed);

        if (rv_processed_history != null) {
            if (adapter_processed_history != null) {
                linearLayoutManager = new RecyclerLinearWrapLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                rv_processed_history.setFocusable(false);
                rv_processed_history.setAdapter(adapter_processed_history);
                rv_processed_history.setLayoutManager(linearLayoutManager);
            }
        }

        // Resetting isDone here means the next setUserVisibleHint(true) runs the credential flow
        // again.
        isDone = false;

        // The default dialog is non-cancelable. The credential listeners are responsible for
        // dismissing it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Processing Request");
        progressDialog.setMessage("Loading... Processing Request. Please wait...");
        progressDialog.setCancelable(false);

        // This local variable shadows the field, so the field stays null here.
        ProgressBar progressBar = layout.findViewById(R.id.pb_loading);

        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // This cast throws ClassCastException if the host is not a DataActivity.
        DataActivity activity = (DataActivity)getActivity();

        if (activity != null) {
            activity.hideErrorMessage();
            activity.setProgressBarVisible(true);
        }

        layout_swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.layout_swiperefresh);

        if (layout_swipeRefreshLayout != null) {
            layout_swipeRefreshLayout.setColorSchemeColors(
                    ContextCompat.getColor(getActivity(), R.color.cliqqwifi_primary),
                    ContextCompat.getColor(getActivity(), R.color.cliqqecommerce_primary),
                    ContextCompat.getColor(getActivity(), R.color.cliqqrewards_primary),
                    ContextCompat.getColor(getActivity(), R.color.cliqqwallet_primary));
        }

        if(layout_swipeRefreshLayout != null) {
            // A pull-to-refresh clears isDone and restarts the credential flow. The spinner stops
            // only when historyListener runs.
            layout_swipeRefreshLayout.setOnRefreshListener(() -> {
                isDone = false;
                try {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        if (getContext() != null) {
                            DatabaseHelper helper = ((CliqqActivity) getActivity()).getHelper();
                            WalletCredentialsII.doWalletActivity(helper, ropcListener, inquirePinListener, refreshRopcListener, getContext());
                        }
                    }
                } catch (ClosedDatabaseHelperException e) {
                    e.printStackTrace();
                    crashlytics.log(e.getMessage());
                }
            });
        }

        // Getting local CLiQQ Pay transaction history
        query(false);

        // Setting click and scroll listeners
        setListener();

        return layout;

    }

    /**
     * Shared result handler for all three history requests, on success and on error alike. The
     * response list is never read. Instead, query(true) rebuilds both lists from the local
     * database, so it can run up to three times per load.
     */
    private final ResponseListenerAdapter<ArrayList<History>> historyListener = new ResponseListenerAdapter<ArrayList<History>>() {
        @Override
        public void onReceiveResponse(ArrayList<History> response) {
            // isDone becomes true only after onLoadMore has assigned the progressBar field.
            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
                isDone = true;
            }

            // layout_swipeRefreshLayout is dereferenced without a null check, so this assumes the
            // layout contains layout_swiperefresh.
            layout_swipeRefreshLayout.setRefreshing(false);
            // shouldReset is true here, so the loading bar is hidden once the lists are refilled.
            query(true);
        }

        @Override
        public void onReceiveErrorResponse(VolleyError error) {
            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
                isDone = true;
            }

            layout_swipeRefreshLayout.setRefreshing(false);
            query(true);
        }
    };

    /**
     * Dismisses the dialog and clears the reference. It then cancels in-flight requests by their
     * request class.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The reference is set to null after dismissing, and errorListener rebuilds the dialog if
        // it fires later.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        CliqqAPI.cancel(ReceivedPointsRequest.class, FacebookSdk.getApplicationContext());
        CliqqAPI.cancel(ReceivedBrandPointsRequest.class, FacebookSdk.getApplicationContext());
        CliqqAPI.cancel(SentPointsRequest.class, FacebookSdk.getApplicationContext());
        CliqqAPI.cancel(SentBrandPointsRequest.class, FacebookSdk.getApplicationContext());
        CliqqAPI.cancel(ReceivedGiftsRequest.class, FacebookSdk.getApplicationContext());
        CliqqAPI.cancel(GetTransferMoneyRequestsHistory.class, FacebookSdk.getApplicationContext());
        CliqqAPI.cancel(GetWalletTransactionHistoryRequest.class, FacebookSdk.getApplicationContext());
        CliqqAPI.cancel(RefreshROPCTokenRequest.class, getContext());
    }

    /**
     * Reads every wallet-type History row, newest first, and splits the rows into pending and
     * processed before handing both to the views. Any failure, including a non-DataActivity host,
     * is only printed, and the lists stay as they were.
     */
    public void query(Boolean shouldReset){
        if (getActivity() != null) {
            try {

                DatabaseHelper helper = ((DataActivity)getActivity()).getHelper();

                // Falls back to OpenHelperManager when the activity has no helper, so the query
                // can still run.
                if (helper == null) {
                    helper = OpenHelperManager.getHelper(getContext(),
                            DatabaseHelper.class);
                }

                // History rows are keyed by a String id.
                Dao<History, String> dao = helper.getDao(History.class);
                QueryBuilder<History, String> queryBuilder = dao.queryBuilder();
                Where<History, String> where = queryBuilder.where();

                where.or(where.eq("type", History.HistoryType.wallet_transfer),
                        where.eq("type", History.HistoryType.wallet_credit),
                        where.eq("type", History.HistoryType.wallet_debit),
                        where.eq("type", History.HistoryType.wallet_cash_in),
                        where.eq("type", History.HistoryType.wallet_request),
                        where.eq("type", History.HistoryType.wallet_redeem),
                        where.eq("type", History.HistoryType.wallet_request_non_cliqq),
                        where.eq("type", History.HistoryType.wallet_transaction_reversal),
                        where.eq("type", History.HistoryType.wallet_transaction_return));

                // The false flag orders the rows descending, so the newest dateCreated comes
                // first.
                queryBuilder.orderBy("dateCreated", false);

                List<History> dds = queryBuilder.query();

                List<History> processedList = new ArrayList<>();
                List<History> pendingList = new ArrayList<>();

                for (History history : dds) {
                    // Pending means a status of "pending" in any case and not expired. An expired
                    // pending record falls through to the checks below.
                    if(history != null && history.getStatus() != null && history.getStatus().equalsIgnoreCase("pending") && !history.isExpired()) {
                        pendingList.add(history);
                    } else if(history == null || (history.getType().equals(History.HistoryType.wallet_request) && !history.getStatus().equalsIgnoreCase("REJECTED"))
                            || History.HistoryType.wallet_credit == history.getType() ||
                            (history.getType().equals(History.HistoryType.wallet_cash_in) && history.isExpired())) {
                        // These rows are dropped: requests in any status other than REJECTED,
                        // every wallet_credit, and expired cash-ins. For example, a CONFIRMED
                        // request appears in neither list, while a REJECTED one is processed.
                        continue;
                    } else {
                        // Everything else lands here, including non-pending transfers and expired
                        // pending transfers.
                        processedList.add(history);
                    }
                }

                // Pending is set before processed, and both use the same shouldReset flag.
                setPendingData(pendingList, shouldReset);
                setProcessedData(processedList, shouldReset);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * When the page becomes visible and no network load has finished (isDone false), the
     * credential flow starts again. Otherwise, if the field progress bar exists, it is hidden and
     * the lists are re-read from the database.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isDone therefore controls whether each visit goes to the network or only to the local
        // database.
        if (isVisibleToUser && !isDone && getActivity() != null) {
            try {
                DatabaseHelper helper = ((CliqqActivity) getActivity()).getHelper();
                WalletCredentialsII.doWalletActivity(helper, ropcListener, inquirePinListener, refreshRopcListener, getContext());
            } catch (ClosedDatabaseHelperException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }

        } else if (isVisibleToUser && progressBar != null && getActivity() != null && !getActivity().isFinishing()){
            // This branch needs the progressBar field, which is set only after the first
            // load-more. Until then, a visit with isDone true does nothing.
            progressBar.setVisibility(View.GONE);
            query(false);
        }
    }

}
