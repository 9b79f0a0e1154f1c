/*
 * Fetches the account's security questions with a GET to the "wallet_auth_login" service. It sends
 * an empty JSON body and parses a GetQuestionaireResponse. The headers carry the ROPC bearer token
 * and a JSON content type.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.GetQuestionaireResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetSecurityQuestionsRequest extends JsonObjectRequest<GetQuestionaireResponse>
{
	/**
	 * The raw Listener type means the compiler does not check the listener against
	 * GetQuestionaireResponse.
	 */
	public GetSecurityQuestionsRequest(Response.Listener listener, Response.ErrorListener error)
	{
		super(Method.GET, "accounts/security-questions", (Query)null,
				new JSONObject(), GetQuestionaireResponse.class, listener, error, "wallet_auth_login");
	}

	/**
	 * The token is read from CacheManager each time headers are built, so a refreshed ROPC token
	 * is picked up before sending.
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
