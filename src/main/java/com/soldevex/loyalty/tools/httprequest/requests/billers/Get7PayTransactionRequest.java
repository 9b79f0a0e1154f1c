/*
 * Fetches one page of payment transactions from the rewards host and stores each one in the local
 * database. The constructor wires an AsyncResponseListener with two steps. Its work step turns
 * each returned element into a saved PaymentTransactions entry, and its onFinished step forwards
 * the collected list to the caller's listener. The constructor then sends a POST with limit and
 * offset through CliqqAPI.
 */
package com.soldevex.loyalty.tools.httprequest.requests.billers;

import android.content.Context;

import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.Models.History.PaymentTransactions;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.response.AsyncResponseListener;
import com.soldevex.loyalty.tools.httprequest.response.Biller7Pay.GetTransactionListResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Get7PayTransactionRequest
{
	public Get7PayTransactionRequest(final DatabaseHelper helper, int page, final ResponseListenerAdapter<ArrayList<PaymentTransactions>> listener, ResponseListenerAdapter<ArrayList<PaymentTransactions>> errorListener, Context context)
	{
		final ArrayList<PaymentTransactions> paymentTransactions = new ArrayList<PaymentTransactions>();
		AsyncResponseListener<GetTransactionListResponse, ArrayList<PaymentTransactions>> o = new AsyncResponseListener<GetTransactionListResponse, ArrayList<PaymentTransactions>>()
		{
			@Override
			public ArrayList<PaymentTransactions> work(GetTransactionListResponse response)
			{
				// A null response yields an empty list. An element whose createOrUpdate throws is
				// skipped after its trace is printed, so the list may hold fewer entries than the
				// response.
				if (response != null) for (GetTransactionListResponse.TransactionElement transactionElement : response.data)
				{
					try
					{
						PaymentTransactions transactions = transactionElement.createOrUpdate(helper);
						paymentTransactions.add(transactions);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				return paymentTransactions;
			}

			@Override
			public void onFinished(ArrayList<PaymentTransactions> paymentTransactions)
			{
				listener.onResponse(paymentTransactions);
			}
		};
		// Pages are zero-based and hold ten entries each: page 0 starts at offset 0, and page 3
		// starts at offset 30.
		int limit = 10;
		int offset = page * limit; // Offset is the page number times the page size, without any overlap
		JSONObject json = new JSONObject();
		try
		{
			json.put("limit", limit);
			json.put("offset", offset);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		CliqqAPI.getInstance(context).getTransactionListFromRedemptionHost(json, o, errorListener);
	}
}
