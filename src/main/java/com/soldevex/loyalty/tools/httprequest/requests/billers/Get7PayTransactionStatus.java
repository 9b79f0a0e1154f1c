/*
 * Asks the rewards host for a voucher's status by POSTing its 7Pay reference, merchant reference
 * and item code as JSON to an account-scoped inquire-voucher path. The reply is parsed as a
 * MessageResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.billers;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Get7PayTransactionStatus extends JsonObjectRequest<MessageResponse>
{
	public Get7PayTransactionStatus(String sevenPayRef, String merchantRef, String itemCode, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener)
	{
		// The mobile number in the path comes from the cache at construction time.
		super(Method.POST, String.format("apiv1/account/%s/inquire-voucher", CacheManager.getMobileNumber()), makeQuery(), json(sevenPayRef, merchantRef, itemCode), MessageResponse.class, listener, errorListener, "rewards");
	}

	private static JSONObject json(String sevenPayRef, String merchantRef, String itemCode)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("sevenPayRef", sevenPayRef);
			json.put("merchantRef", merchantRef);
			json.put("itemCode", itemCode);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return json;
	}

	private static Query makeQuery()
	{
		return Query.requireAuthorization();
	}

	/**
	 * Returning Headers.createJsonHeaders replaces the headers the parent class would otherwise
	 * return for this request.
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		return Headers.createJsonHeaders();
	}
}
