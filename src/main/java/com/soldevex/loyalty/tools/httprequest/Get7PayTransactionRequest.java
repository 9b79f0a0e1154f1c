/*
 * Fetches one page of payment transactions, ten per page, by sending a limit/offset JSON body
 * through CliqqAPI's redemption-host call. Each element of the reply is stored or updated through
 * the database helper, and the collected list goes to the success listener. All of this runs in
 * the constructor: it builds the response listener first and then issues the call. errorListener
 * is passed through unchanged.
 */
package com.soldevex.loyalty.tools.httprequest;

import android.content.Context;

import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.Models.History.PaymentTransactions;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;
import com.soldevex.loyalty.tools.requests.response.AsyncResponseListener;
import com.soldevex.loyalty.tools.requests.response.Biller7Pay.GetTransactionListResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Get7PayTransactionRequest {
  public Get7PayTransactionRequest(
    final DatabaseHelper helper,
    int page,
    final ResponseListenerAdapter<ArrayList<PaymentTransactions>> listener,
    ResponseListenerAdapter<ArrayList<PaymentTransactions>> errorListener,
    Context context
  ) {
    // One list per request; work() fills it on each reply element and returns it, and onFinished
    // hands that same list to the caller's listener.
    final ArrayList<PaymentTransactions> paymentTransactions = new ArrayList<>();

    AsyncResponseListener<GetTransactionListResponse, ArrayList<PaymentTransactions>>
        paymentHistoryListener =
        new AsyncResponseListener<GetTransactionListResponse, ArrayList<PaymentTransactions>>() {
          @Override protected ArrayList<PaymentTransactions> work(GetTransactionListResponse response) {
            for (GetTransactionListResponse.TransactionElement gtlr : response.data) {
              try {
                // An element that fails to save is logged and skipped, so the delivered list can
                // be shorter than the page, or empty.
                PaymentTransactions paymentTransaction = gtlr.createOrUpdate(helper);
                paymentTransactions.add(paymentTransaction);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }

            return paymentTransactions;
          }

          @Override public void onFinished(ArrayList<PaymentTransactions> result) {
            listener.onResponse(result);
          }
        };

    // The page number is zero-based and the page size is fixed at ten. For example, page 0 asks
    // for offset 0 and page 2 asks for offset 20.
    final int offset = page * 10;
    JSONObject json = new JSONObject();
    try {
      json.put("limit", 10);
      json.put("offset", offset);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    CliqqAPI.getInstance(context)
        .getTransactionListFromRedemptionHost(json, paymentHistoryListener, errorListener);
  }
}
