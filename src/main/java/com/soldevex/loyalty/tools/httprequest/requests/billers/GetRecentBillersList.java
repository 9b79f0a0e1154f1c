/*
 * Retrieves the account's recent billers from the rewards host with an authorized GET. The path
 * holds the cached mobile number, and the reply is parsed into RecentBillerResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.billers;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.Biller7Pay.RecentBillerResponse;

public class GetRecentBillersList extends JsonObjectRequest<RecentBillerResponse>
{
	public GetRecentBillersList(Response.Listener<RecentBillerResponse> listener, Response.ErrorListener errorListener)
	{
		super(Method.GET, String.format("apiv1/account/%s/getRecentBillers", CacheManager.getMobileNumber()), makeQuery(), RecentBillerResponse.class, listener, errorListener, "rewards");
	}

	private static Query makeQuery()
	{
		// Only billers of type BILL PAYMENT are asked for. The filter is appended after the
		// authorization part of the query.
		return Query.append(Query.requireAuthorization(), Query.create("billerType", "BILL PAYMENT"));
	}
}
