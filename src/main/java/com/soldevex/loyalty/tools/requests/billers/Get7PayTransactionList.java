/*
 * Fetches a list parsed as GetTransactionListResponse, with the form set by the constructor used.
 * One form is a GET of "transactions" with a caller-built Query and "payment". Another is a GET of
 * the cached user's list-vouchers path. The last is a POST of caller-supplied JSON to that same
 * path. The two list-vouchers forms pass "rewards" and read the mobile number from CacheManager
 * when constructed.
 */
package com.soldevex.loyalty.tools.requests.billers;

import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.Biller7Pay.GetTransactionListResponse;

import org.json.JSONObject;

public class Get7PayTransactionList extends JsonObjectRequest<GetTransactionListResponse>{


	/**
	 * The caller's query is passed on unchanged; no authorization is added here, so the caller
	 * must include any that is needed.
	 */
	public Get7PayTransactionList(Query query, Response.Listener<GetTransactionListResponse> listener, Response.ErrorListener errorListener) {
		super(Request.Method.GET, "transactions", query, new JSONObject(), GetTransactionListResponse.class, listener, errorListener, "payment");
	}
	
	public Get7PayTransactionList(int limit, int offset, Response.Listener<GetTransactionListResponse> listener, Response.ErrorListener errorListener) {
		super(Request.Method.GET,"apiv1/account/"+CacheManager.getMobileNumber()+"/list-vouchers", makeQuery(limit,offset), new JSONObject(), GetTransactionListResponse.class, listener, errorListener, "rewards");
	}
	
	/**
	 * Unlike the GET form, the caller's JSON is sent as the body, and authorization goes in the
	 * query.
	 */
	public Get7PayTransactionList(JSONObject json, Response.Listener<GetTransactionListResponse> listener, Response.ErrorListener errorListener) {
		super(Request.Method.POST,"apiv1/account/"+CacheManager.getMobileNumber()+"/list-vouchers", Query.requireAuthorization(), json, GetTransactionListResponse.class, listener, errorListener, "rewards");
	}
	
	// limit and offset are currently not sent; only authorization is added
	private static Query makeQuery(int limit, int offset){
		Query query = Query.requireAuthorization();
		
		return query;
	}
}
