/*
 * Fetches the wallet's TOTP key with a GET to wallets/totp that has no query and an empty JSON
 * body, parsing a GetTOTPKeyResponse. The headers carry the ROPC bearer token and a JSON content
 * type.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.GetTOTPKeyResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetTOTPKeyRequest extends JsonObjectRequest<GetTOTPKeyResponse>
{
	/**
	 * The raw Listener type means the listener's argument type is not checked against
	 * GetTOTPKeyResponse.
	 */
	public GetTOTPKeyRequest(Response.Listener listener, Response.ErrorListener error)
	{
		super(Method.GET, "wallets/totp", (Query)null,
				new JSONObject(), GetTOTPKeyResponse.class, listener, error, "wallet");
	}

	/**
	 * The token is read when headers are built, so it reflects the cache at send time.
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
