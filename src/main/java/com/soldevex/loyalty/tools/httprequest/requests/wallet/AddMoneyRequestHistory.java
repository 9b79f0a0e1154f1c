/*
 * Fetches one page of the wallet's cash-in history with a GET that carries limit and offset, an
 * empty JSON body and a header with only the ROPC bearer token. The endpoint is the same path that
 * AddMoneyRequest POSTs to.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.AddMoneyHistoryResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddMoneyRequestHistory extends JsonObjectRequest<AddMoneyHistoryResponse>
{
	public AddMoneyRequestHistory(Integer limit, Integer offset,
	                              Response.Listener<AddMoneyHistoryResponse> listener, Response.ErrorListener error)
	{
		// api is a static constant, so it is already set when the super call is evaluated, even
		// though it is declared below.
		super(Method.GET, api, makeQuery(limit, offset), new JSONObject(), AddMoneyHistoryResponse.class,
				listener, error, "wallet");
	}

	/**
	 * Also used by AddMoneyRequest as a literal; the two must match for history to reflect
	 * cash-ins.
	 */
	private static final String api  = "wallets/cash-in-transactions";

	/**
	 * The Integers go through String.valueOf(Object), so a null limit or offset is sent as the
	 * text "null" instead of throwing. For example, limit 10 and offset 0 become "10" and "0".
	 */
	private static Query makeQuery(Integer limit, Integer offset)
	{
		return Query.append(
				Query.create("limit", String.valueOf(limit)),
				Query.create("offset", String.valueOf(offset))
		);
	}


	/**
	 * Only Authorization is set; no Content-Type header is added here.
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		Map<String, String> headers = new HashMap<>();
		String token = "Bearer " + CacheManager.getWalletRopcToken();

		headers.put("Authorization", token);

		return headers;
	}
}
