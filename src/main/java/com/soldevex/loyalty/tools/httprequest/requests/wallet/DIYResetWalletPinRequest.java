/*
 * Asks the wallet auth service to send a passcode-reset email by POSTing caller-built credentials
 * JSON. Unlike most wallet requests here, its headers use the cached wallet access token rather
 * than the ROPC token, together with a JSON content type.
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

public class DIYResetWalletPinRequest extends JsonObjectRequest<MessageResponse>
{
	public DIYResetWalletPinRequest(JSONObject credentials, Response.Listener listener, Response.ErrorListener error)
	{
		super(Method.POST, "accounts/sendEmailToResetPasscode",
				(Query)null, credentials, MessageResponse.class, listener, error, "wallet_auth_login");
	}

	/**
	 * Uses getWalletAccessToken, not getWalletRopcToken. Changing the token source changes which
	 * credential the server sees.
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		Map<String, String> headers = new HashMap<>();
		String token = "Bearer " + CacheManager.getWalletAccessToken();
		headers.put("Content-Type", "application/json");
		headers.put("Authorization", token);
		return headers;
	}
}
