/*
 * Fetches one page of wallet transactions, stores each as a History row, sends analytics events
 * through NetcoreUtils, and hands the saved rows to the listener.
 */
package com.soldevex.loyalty.tools.httprequest;

import android.content.Context;

import com.android.volley.Response;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.tools.httprequest.response.AsyncResponseListener;
import com.soldevex.loyalty.tools.httprequest.response.WalletTransactionHistoryResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class GetAllWalletTransactions {
    /**
     * An instance field, so each request has its own list; work appends to it and returns that
     * same list.
     */
    private final ArrayList<History> allWalletHistory = new ArrayList<>();

    public NetcoreUtils nc = new NetcoreUtils();
    public GetAllWalletTransactions(final DatabaseHelper helper, int offset, final Response.Listener<ArrayList<History>> listener, Response.ErrorListener errorListener, Context context) {

        HashMap<String, Object> map = new HashMap<>();



        AsyncResponseListener<WalletTransactionHistoryResponse, ArrayList<History>> responseListener =
                new AsyncResponseListener<WalletTransactionHistoryResponse, ArrayList<History>>() {
                    @Override
                    public ArrayList<History> work(WalletTransactionHistoryResponse response) {
                        for (WalletTransactionHistoryResponse.Transactions m :
                                response.data.transactions) {
                            try {

                                // An entry that fails to save is skipped and reported as a
                                // Manage_Transaction_Error event with a fixed error message, then
                                // its trace is printed.
                                History history = m.createOrUpdate(helper);
                                allWalletHistory.add(history);
                            } catch (Exception e) {
                                HashMap<String, Object> map = new HashMap<>();

                                map.put("error", "No internet connection");

                                nc.trackEvent("Manage_Transaction_Error", map);
                                e.printStackTrace();
                            }
                        }
                        return allWalletHistory;
                    }

                    @Override
                    public void onFinished(ArrayList<History> result) {
                        listener.onResponse(result);
                    }
                };
        // The viewed event is sent as soon as the request is issued, before any reply arrives.
        map.put("manage_transaction_viewed","success");


        nc.trackEvent("Manage_Transaction", map);
        // Ten transactions per page; offset 1 starts at item 10.
        CliqqAPI.getInstance(context).getWalletTransactionHistory(10, offset * 10, responseListener, errorListener);
    }
}
