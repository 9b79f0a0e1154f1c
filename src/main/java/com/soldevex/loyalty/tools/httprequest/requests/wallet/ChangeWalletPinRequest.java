/*
 * Changes the wallet passcode by PUTting a caller-built JSONObject to the wallet-passcode endpoint
 * of the "wallet_auth_login" service. This class adds no body fields of its own. Its headers carry
 * the ROPC bearer token and a JSON content type.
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

public class ChangeWalletPinRequest extends JsonObjectRequest<MessageResponse>
{
	/**
	 * Listener is a raw type, so the compiler does not check that it accepts a MessageResponse.
	 */
	public ChangeWalletPinRequest(JSONObject loginDetails,
	                              Response.Listener listener, Response.ErrorListener error)
	{
		super(Method.PUT, "accounts/wallet-passcode",
				(Query)null, loginDetails, MessageResponse.class, listener, error, "wallet_auth_login");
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
