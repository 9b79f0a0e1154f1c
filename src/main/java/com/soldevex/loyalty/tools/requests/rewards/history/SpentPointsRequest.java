/*
 * Fetches one page of the account's "Spent Points" history from the accounts/{mobile}/points path,
 * decoded into PointHistoryResponse. Only the type filter and the since key set it apart from the
 * sent and brand variants.
 */
package com.soldevex.loyalty.tools.requests.rewards.history;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.history.PointHistoryResponse;

public class SpentPointsRequest extends JsonObjectRequest<PointHistoryResponse>
{
    public SpentPointsRequest(int limit, int start, Response.Listener<PointHistoryResponse> listener,
                          Response.ErrorListener errorListener) {
        super(Method.GET, "accounts/" + CacheManager.getMobileNumber() + "/points", makeQuery(limit, start), PointHistoryResponse.class, listener, errorListener, "loyalty");
    }

    private static Query makeQuery(int limit, int start)
    {
        // The since part comes first and the other parts are appended after it. Each append result
        // is assigned back to query, so the returned value carries all five parts.
        Query query = QueryHandler.since("spent_points");
        query = Query.append(query, Query.requireAuthorization());
        query = Query.append(query, Query.create("type", "Spent Points"));
        query = Query.append(query, Query.create("limit", limit)); // length of output
        // For example, start 0 fetches from the newest page offset, and each following page adds
        // the limit to start.
        query = Query.append(query, Query.create("offset", start)); //start offset

        return query;
    }
}
