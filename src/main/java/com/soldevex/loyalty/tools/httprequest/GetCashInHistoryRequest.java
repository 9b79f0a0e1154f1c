/*
 * Fetches one page of add-money history, saves each cash-in transaction as a History row, and
 * hands the saved rows to the listener.
 */
package com.soldevex.loyalty.tools.httprequest;

import android.content.Context;

import com.android.volley.Response;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.tools.httprequest.response.AddMoneyHistoryResponse;
import com.soldevex.loyalty.tools.httprequest.response.AsyncResponseListener;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;

class GetCashInHistoryRequest {
    /**
     * Page size is fixed at 10 and offset is a page number, so offset 3 asks for items starting at
     * 30.
     */
    public GetCashInHistoryRequest(final DatabaseHelper helper, int offset, final Response.Listener<ArrayList<History>> listener, Response.ErrorListener errorListener, Context context) {
        final ArrayList<History> allWalletHistory = new ArrayList<>();

        AsyncResponseListener<AddMoneyHistoryResponse, ArrayList<History>> responseListener =
                new AsyncResponseListener<AddMoneyHistoryResponse, ArrayList<History>>() {
                    @Override
                    public ArrayList<History> work(AddMoneyHistoryResponse addMoneyHistoryResponseClass) {
                        for (AddMoneyHistoryResponse.Transactions m :
                                addMoneyHistoryResponseClass.data.cashInTransactions) {
                            // Entries that fail to save are printed and dropped, so the list can
                            // hold fewer rows than the page returned.
                            try {
                                History history = m.createOrUpdate(helper);
                                allWalletHistory.add(history);
                            } catch (Exception e) {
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
        // errorListener goes straight to the API call, so request failures reach the caller
        // without passing through work.
        CliqqAPI.getInstance(context).getAddMoneyHistory(10, offset * 10, responseListener, errorListener);
    }
}
