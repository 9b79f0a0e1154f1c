/*
 * Fetches the server time from the wallet service with a GET that has no query and an empty JSON
 * body, parsing a GetServerTimeResponse. The headers carry the ROPC bearer token and a JSON
 * content type.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.GetServerTimeResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetServerTimeRequest extends JsonObjectRequest<GetServerTimeResponse>
{
	/**
	 * The raw Listener type skips the compile-time check that the listener accepts a
	 * GetServerTimeResponse.
	 */
	public GetServerTimeRequest( Response.Listener listener, Response.ErrorListener error)
	{
		super(Method.GET, "wallets/server-time",
				(Query)null, new JSONObject(), GetServerTimeResponse.class, listener, error, "wallet");
	}

	/**
	 * No superclass headers are merged. Only the two headers set here are sent.
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		Map<String, String> headers = new HashMap<>();
		String token = "Bearer " + CacheManager.getWalletRopcToken();
		headers.put("Content-Type", "application/json");
		headers.put("Authorization", token);
		return headers;
	}
}
