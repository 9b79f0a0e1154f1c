/*
 * Builds a POST request that creates a biller payment transaction and sends its details as a
 * URL-encoded form instead of JSON. The constructor only stores the values. getBody assembles the
 * form from them when the body is asked for, and getBodyContentType labels it so the server reads
 * it as form data. The account email is looked up through the database helper each time the body
 * is built, so it reflects whichever account is current then.
 */
package com.soldevex.loyalty.tools.httprequest.requests.billers;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.Biller7Pay.CreateTransactionForBillerResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class Create7PayTransaction extends JsonObjectRequest<CreateTransactionForBillerResponse>
{
	private final String merchantId;
	private final String merchantRef;
	private final String amount;
	private final String token;
	private final String transactionDescription;
	private final String receiptRemarks;
	private final String payLoad;
	private final String itemCode;
	private final DatabaseHelper helper;


	/**
	 * The JSON object passed to super is empty. The body is produced by the getBody override
	 * below, which is why every value is kept in a field.
	 */
	public Create7PayTransaction(DatabaseHelper helper, String merchantId, String merchantRef, String amount, String token, String transactionDescription, String receiptRemarks, String payLoad, String itemCode, Response.Listener<CreateTransactionForBillerResponse> listener, Response.ErrorListener errorListener)
	{
		super(Method.POST, "reference", null, new JSONObject(), CreateTransactionForBillerResponse.class, listener, errorListener, "payment");
		this.merchantId = merchantId;
		this.merchantRef = merchantRef;
		this.amount = amount;
		this.token = token;
		this.transactionDescription = transactionDescription;
		this.receiptRemarks = receiptRemarks;
		this.payLoad = payLoad;
		this.itemCode = itemCode;
		this.helper = helper;
	}

	@Override
	public byte[] getBody()
	{
		Query query;
		query = Query.create("merchantID", merchantId);
		query = Query.append(query, Query.create("merchantRef", merchantRef));
		query = Query.append(query, Query.create("amount", amount));
		query = Query.append(query, Query.create("token", token));
		query = Query.append(query, Query.create("transactionDescription", transactionDescription));
		query = Query.append(query, Query.create("receiptRemarks", receiptRemarks));
		query = Query.append(query, Query.create("payLoad", payLoad));
		query = Query.append(query, Query.create("itemCode", itemCode));
		query = Query.append(query, Query.create("returnPaymentDetails", "Y"));
		Account account = AccountManager.getInstance(helper);
		// The email pair is added only when all four checks pass. An account with an empty email
		// string, for example, yields a form of exactly nine pairs and no email key.
		if (helper != null && account != null && account.getEmail() != null && !account.getEmail().isEmpty())
		{
			query = Query.append(query, Query.create("email", account.getEmail()));
		}
		byte[] result = null;
		if (query != null)
		{
			try
			{
				// Every Java platform must support UTF-8, so the catch branch is not expected to
				// run. If it did, null would be returned in place of a body.
				result = query.toString().getBytes("utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", query.toString(), "utf-8");
				return null;
			}
		}
		return result;
	}

	@Override
	public String getBodyContentType()
	{
		// The charset named here matches the one getBody uses to encode the bytes.
		return String.format("application/x-www-form-urlencoded; charset=%s", "UTF-8");
	}
}
