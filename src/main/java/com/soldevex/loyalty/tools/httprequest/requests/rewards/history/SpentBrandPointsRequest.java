/*
 * Requests one page of the current account's point history, filtered to entries of type "Spent
 * Brand Points", with a GET to the account's points endpoint. The query is built by nesting
 * Query.append calls, each one adding to the result of the one inside it.
 */
package com.soldevex.loyalty.tools.httprequest.requests.rewards.history;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.query.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.history.PointHistoryResponse;

public class SpentBrandPointsRequest extends JsonObjectRequest<PointHistoryResponse>
{
	public SpentBrandPointsRequest(int limit, int offset, Response.Listener<PointHistoryResponse> listener, Response.ErrorListener error)
	{
		// The path takes the mobile number from CacheManager at construction, so the request
		// targets whichever number was cached when it was built.
		super(Method.GET, "accounts/" + CacheManager.getMobileNumber() + "/points", makeQuery(limit, offset), PointHistoryResponse.class, listener, error, "loyalty");
	}

	/**
	 * The innermost append is evaluated first, so the parameters build up as since, authorization,
	 * type, limit, offset. For example, limit 20 and offset 40 add limit 20 and then offset 40
	 * last.
	 */
	private static Query makeQuery(int limit, int offset)
	{
		return Query.append(
				Query.append(
					Query.append(
							Query.append(QueryHandler.since("spent_brand_points"), Query.requireAuthorization())
							, Query.create("type", "Spent Brand Points"))
						, Query.create("limit", limit))
				, Query.create("offset", offset));
	}
}
