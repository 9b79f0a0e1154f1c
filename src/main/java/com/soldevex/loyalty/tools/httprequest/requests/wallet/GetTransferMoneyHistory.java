/*
 * Fetches one page of the wallet's money transfers with a GET to wallets/transfers that carries
 * limit and offset and an empty JSON body. The class is package-private, and its headers hold only
 * the ROPC bearer token.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.TransferMoneyHistoryResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class GetTransferMoneyHistory extends JsonObjectRequest<TransferMoneyHistoryResponse>
{
	public GetTransferMoneyHistory(int limit, int offset,
	                               Response.Listener<TransferMoneyHistoryResponse> listener, Response.ErrorListener error)
	{
		super(Method.GET, "wallets/transfers", makeQuery(limit, offset),
				new JSONObject(), TransferMoneyHistoryResponse.class, listener, error, "wallet");
	}

	/**
	 * The ints are turned into strings before being added. For example, limit 15 and offset 30
	 * send "15" and "30", with limit first because it is the outer append's first argument.
	 */
	private static Query makeQuery(int limit, int offset)
	{
		return Query.append(
				Query.create("limit", String.valueOf(limit)),
				Query.create("offset", String.valueOf(offset)));

	}


	/**
	 * Only Authorization is set; no Content-Type header is added.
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
