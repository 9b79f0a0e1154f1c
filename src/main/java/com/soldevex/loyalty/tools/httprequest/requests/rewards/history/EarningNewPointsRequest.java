/*
 * Fetches one page of the account's earned point history as a GET on the loyalty points path. The
 * path is built from the cached mobile number, and the reply is parsed as a PointHistoryResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.rewards.history;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.query.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.history.PointHistoryResponse;

public class EarningNewPointsRequest extends JsonObjectRequest<PointHistoryResponse> {

    public EarningNewPointsRequest(int limit, int offset, Response.Listener<PointHistoryResponse> listener, Response.ErrorListener error) {
        super(Method.GET, "accounts/" + CacheManager.getMobileNumber() + "/points", makeQuery(limit, offset), PointHistoryResponse.class, listener, error, "loyalty");
    }

    private static Query makeQuery(int limit, int offset) {
        // Same chain as the brand variant, but with the earned_points since key and the type
        // Earned Points; for example limit 30 with offset 0 asks from the start, as when offsets
        // are not queried.
        return Query.append(Query.append(Query.append(Query.append(QueryHandler.since("earned_points"), Query.requireAuthorization()), Query.create("type", "Earned Points")), Query.create("limit", limit)), Query.create("offset", offset));
    }
}
