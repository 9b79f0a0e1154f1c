/*
 * Sets the status of one money-transfer request, identified by its reference number, with a PUT
 * whose JSON body carries the action as the status value. No query is sent. getHeaders supplies
 * the cached wallet ROPC bearer token and a JSON content type.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.TransferMoneyResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionForTransferRequest extends JsonObjectRequest<TransferMoneyResponse>
{
	public ActionForTransferRequest(String referenceNumber, String action,
	                                Response.Listener<TransferMoneyResponse> listener, Response.ErrorListener error)
	{
		// The (Query) cast on null decides which constructor overload is used, the one that takes
		// a separate JSONObject body.
		super(
				Method.PUT,
				"wallets/money-transfer-requests/" + referenceNumber + "/status",
				(Query)null,
				json(action),
				TransferMoneyResponse.class,
				listener,
				error,
				"wallet");
	}

	/**
	 * If put throws, the exception is printed and an empty JSONObject is returned. The request is
	 * then sent with no status field instead of failing to construct.
	 */
	private static JSONObject json(String action)
	{
		try
		{
			return new JSONObject()
					.put("status", action);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return new JSONObject();
	}

	/**
	 * A new map is built on each call and the superclass headers are not merged in. The token is
	 * read from CacheManager when headers are requested, not at construction.
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		Map<String, String> headers = new HashMap<>();
		String token = "Bearer " + CacheManager.getWalletRopcToken();
		headers.put("Authorization", token);
		headers.put("Content-Type", "application/json");

		return headers;
	}
}
