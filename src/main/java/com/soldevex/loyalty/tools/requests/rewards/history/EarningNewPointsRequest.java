/*
 * Fetches one page of the account's point history, filtered to the type "Earned Points", through
 * GET accounts/<mobile number>/points. makeQuery starts from the query QueryHandler.since gives
 * for the earned_points key. It then appends authorization, the type filter, limit and offset, in
 * that order.
 */
package com.soldevex.loyalty.tools.requests.rewards.history;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.history.PointHistoryResponse;

public class EarningNewPointsRequest extends JsonObjectRequest<PointHistoryResponse> {

    public EarningNewPointsRequest(int limit, int offset, Response.Listener<PointHistoryResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET,
                "accounts/" +  CacheManager.getMobileNumber() + "/points",
                EarningNewPointsRequest.makeQuery(limit, offset),
                PointHistoryResponse.class, listener, errorListener, "loyalty");
    }

    /**
     * limit and offset page through the results; GetLoyaltyHistoryRequest passes 30 and the number
     * of stored rows of the earned_points history type.
     */
    private static Query makeQuery(int limit, int offset) {
        Query query = QueryHandler.since("earned_points");
        query = Query.append(query, Query.requireAuthorization());
        query = Query.append(query, Query.create("type", "Earned Points"));
        query = Query.append(query, Query.create("limit", limit));
        query = Query.append(query, Query.create("offset", offset));
        return query;
    }
}
