/*
 * Cancels one money-transfer request by sending DELETE to its path, built from the reference
 * number, with an empty JSON body, and parses a MessageResponse. The class is package-private, so
 * only wallet-package code can create it. Its headers hold only the ROPC bearer token.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class CancelTransferRequest extends JsonObjectRequest<MessageResponse>
{
	/**
	 * String concatenation turns a null reference number into the literal path segment "null".
	 */
	public CancelTransferRequest(String referenceNumber, Response.Listener<MessageResponse> listener, Response.ErrorListener error)
	{
		super(Method.DELETE, "wallets/money-transfer-requests/" + referenceNumber,
				(Query)null, new JSONObject(), MessageResponse.class, listener, error, "wallet");
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		Map<String, String> headers = new HashMap<>();
		String token = "Bearer " + CacheManager.getWalletRopcToken();
		headers.put("Authorization", token);

		return headers;
	}
}
