/*
 * Requests a transaction list parsed into GetTransactionListResponse, and the constructor chosen
 * decides the route. It is either a GET of transactions on the payment host with a caller-built
 * query, an authorized GET of list-vouchers on the rewards host, or an authorized POST to
 * list-vouchers carrying a caller's JSON body.
 */
package com.soldevex.loyalty.tools.httprequest.requests.billers;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.Biller7Pay.GetTransactionListResponse;

import org.json.JSONObject;

public class Get7PayTransactionList extends JsonObjectRequest<GetTransactionListResponse>
{
	public Get7PayTransactionList(Query query, Response.Listener<GetTransactionListResponse> listener, Response.ErrorListener errorListener)
	{
		super(Method.GET, "transactions", query, new JSONObject(), GetTransactionListResponse.class, listener, errorListener, "payment");
	}

	private static Query makeQuery(int page, int offset)
	{
		return Query.requireAuthorization();
	}

	public Get7PayTransactionList(int page, int offset, Response.Listener<GetTransactionListResponse> listener, Response.ErrorListener errorListener)
	{
		// The mobile number in the path is read from the cache when the request is constructed,
		// not when it is sent.
		super(Method.GET, String.format("apiv1/account/%s/list-vouchers", CacheManager.getMobileNumber()), makeQuery(page, offset), new JSONObject(), GetTransactionListResponse.class, listener, errorListener, "rewards");
	}

	public Get7PayTransactionList(JSONObject json, Response.Listener<GetTransactionListResponse> listener, Response.ErrorListener errorListener)
	{
		// Any paging values must travel in the caller's JSON body, since the query holds only
		// authorization.
		super(Method.POST, String.format("apiv1/account/%s/list-vouchers", CacheManager.getMobileNumber()), Query.requireAuthorization(), json, GetTransactionListResponse.class, listener, errorListener, "rewards");
	}
}
