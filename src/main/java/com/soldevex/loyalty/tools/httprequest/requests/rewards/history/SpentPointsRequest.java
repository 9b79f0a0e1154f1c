/*
 * Requests one page of the current account's point history, filtered to entries of type "Spent
 * Points", with a GET to the account's points endpoint. The query is built by nesting Query.append
 * calls, each one adding to the result of the one inside it.
 */
package com.soldevex.loyalty.tools.httprequest.requests.rewards.history;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.query.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.history.PointHistoryResponse;

public class SpentPointsRequest extends JsonObjectRequest<PointHistoryResponse>
{
	public SpentPointsRequest(int limit, int offset, Response.Listener<PointHistoryResponse> listener, Response.ErrorListener error)
	{
		// The mobile number is read from CacheManager here, once, when the request object is
		// created.
		super(Method.GET, "accounts/" + CacheManager.getMobileNumber() + "/points", makeQuery(limit, offset), PointHistoryResponse.class, listener, error, "loyalty");
	}

	/**
	 * This query has the same order as the brand-points query: since, authorization, type, limit,
	 * offset. Only the since key and the type value differ; for example, limit 10 and offset 0
	 * request the first ten entries after the since filter.
	 */
	private static Query makeQuery(int limit, int offset)
	{
		return Query.append(
				Query.append(
						Query.append(
								Query.append(QueryHandler.since("spent_points"), Query.requireAuthorization())
								, Query.create("type", "Spent Points"))
						, Query.create("limit", limit))
				, Query.create("offset", offset));
	}
}
