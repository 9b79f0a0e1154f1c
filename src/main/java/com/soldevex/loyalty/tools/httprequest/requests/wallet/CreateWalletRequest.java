/*
 * Creates a wallet by POSTing the cached mobile number and a fixed accountUUID value, and parses
 * the reply as a WalletBalanceResponse. The class is package-private and does not override
 * getHeaders, so it sends whatever headers the superclass provides.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.WalletBalanceResponse;

import org.json.JSONException;
import org.json.JSONObject;

class CreateWalletRequest extends JsonObjectRequest<WalletBalanceResponse>
{
	public CreateWalletRequest(Response.Listener<WalletBalanceResponse> listener, Response.ErrorListener error)
	{
		super(Method.POST, "cliqq/wallets", (Query)null,
				json(), WalletBalanceResponse.class, listener, error, "wallet");
	}

	/**
	 * The mobile number is read when the request is built. If a put throws, the exception is
	 * printed and an empty body is sent instead.
	 */
	private static JSONObject json()
	{
		try
		{
			return new JSONObject()
					.put("mobileNumber", CacheManager.getMobileNumber())
					.put("accountUUID", "123445677890");

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return new JSONObject();
	}
}
