/*
 * Starts a wallet cash-in by POSTing the amount to the cash-in transactions endpoint and parses
 * the reply as a CreateCashInResponse. The amount is sent as a string, and the headers carry the
 * ROPC bearer token with a JSON content type.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.CreateCashInResponse;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMoneyRequest extends JsonObjectRequest<CreateCashInResponse>
{
	public AddMoneyRequest(BigDecimal amount, Response.Listener<CreateCashInResponse> listener, Response.ErrorListener error)
	{
		super(Method.POST, "wallets/cash-in-transactions",
				(Query)null, json(amount), CreateCashInResponse.class, listener, error, "wallet");

	}

	/**
	 * toPlainString never uses exponent notation, so new BigDecimal("1E+3") is sent as "1000". A
	 * null amount throws NullPointerException, which the JSONException catch does not handle, so
	 * it escapes the constructor.
	 */
	private static JSONObject json(BigDecimal amount)
	{
		JSONObject json = new JSONObject();

		try
		{
			// put returns the same object, so reassigning json keeps the same instance.
			json = json.put("amount", amount.toPlainString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Unlike the transfer-status request, this one builds Content-Type before Authorization; map
	 * order does not change the headers sent.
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
