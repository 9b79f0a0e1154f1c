/*
 * Requests one page of brand points the account has received, as a GET on the loyalty points path
 * for the cached mobile number, parsed as a PointHistoryResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.rewards.history;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.query.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.history.PointHistoryResponse;

public class ReceivedBrandPointsRequest extends JsonObjectRequest<PointHistoryResponse> {

    public ReceivedBrandPointsRequest(int limit, int offset, Response.Listener<PointHistoryResponse> listener, Response.ErrorListener error) {
        super(Method.GET, "accounts/" + CacheManager.getMobileNumber() + "/points", makeQuery(limit, offset), PointHistoryResponse.class, listener, error, "loyalty");
    }

    private static Query makeQuery(int limit, int offset) {
        // Appends the since query for received_brand_points, authorization, type Received Brand
        // Points, limit and offset; the since key matches the History type whose stored count can
        // supply the offset.
        return Query.append(Query.append(Query.append(Query.append(QueryHandler.since("received_brand_points"), Query.requireAuthorization()), Query.create("type", "Received Brand Points")), Query.create("limit", limit)), Query.create("offset", offset));
    }
}
