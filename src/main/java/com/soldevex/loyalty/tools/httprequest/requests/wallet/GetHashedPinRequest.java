/*
 * Reads the account's hashed passcode with a GET to accounts/password on the "wallet_auth_login"
 * service. It sends an empty JSON body and parses a HashedPasswordResponse. The headers carry the
 * ROPC bearer token and a JSON content type.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.HashedPasswordResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetHashedPinRequest extends JsonObjectRequest<HashedPasswordResponse>
{
	/**
	 * The raw Listener type means the listener's argument type is not checked against
	 * HashedPasswordResponse.
	 */
	public GetHashedPinRequest( Response.Listener listener, Response.ErrorListener error)
	{
		super(Method.GET, "accounts/password",
				(Query)null, new JSONObject(), HashedPasswordResponse.class, listener, error, "wallet_auth_login");
	}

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
