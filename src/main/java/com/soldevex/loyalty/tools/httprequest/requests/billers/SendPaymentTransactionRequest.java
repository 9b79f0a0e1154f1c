/*
 * Sends payment details to the payment host's reference endpoint as a GET with every value in the
 * query and no body, using JSON headers and parsing the reply into a MessageResponse. It carries
 * the same fields as the form-based transaction request except itemCode and email. It also spells
 * the first key merchantId rather than merchantID.
 */
package com.soldevex.loyalty.tools.httprequest.requests.billers;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.util.Map;

public class SendPaymentTransactionRequest extends JsonObjectRequest<MessageResponse>
{
	public SendPaymentTransactionRequest(String[] params, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener)
	{
		super(Method.GET, "reference", makeQuery(params), null, MessageResponse.class, listener, errorListener, "payment");
	}

	/**
	 * @param params 0 = merchantId
	 *               1 = merchantRef
	 *               2 = amount
	 *               3 = token
	 *               4 = transactionDescription
	 *               5 = receiptRemarks
	 *               6 = payLoad
	 */
	private static Query makeQuery(String[] params)
	{
		// params must hold at least seven entries, or indexing throws
		// ArrayIndexOutOfBoundsException. Entries past index 6 are ignored.
		Query query = Query.create("merchantId", params[0]);
		query = Query.append(query, Query.create("merchantRef", params[1]));
		query = Query.append(query, Query.create("amount", params[2]));
		query = Query.append(query, Query.create("token", params[3]));
		query = Query.append(query, Query.create("transactionDescription", params[4]));
		query = Query.append(query, Query.create("receiptRemarks", params[5]));
		query = Query.append(query, Query.create("payLoad", params[6]));
		// returnPaymentDetails is fixed to Y and appended last, after the seven caller values.
		query = Query.append(query, Query.create("returnPaymentDetails", "Y"));
		return query;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		// These headers replace the ones the parent class would otherwise return.
		return Headers.createJsonHeaders();
	}

	@Override
	public VolleyError parseNetworkError(VolleyError volleyError)
	{
		return super.parseNetworkError(volleyError);
	}
}
