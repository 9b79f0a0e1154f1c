/*
 * Fetches one page of the account's "Spent Brand Points" history from the shared
 * accounts/{mobile}/points path, decoded into PointHistoryResponse. Its query has the same shape
 * as the other points history requests: a since part, requireAuthorization, a type filter, then
 * paging. Only the since key and the type value differ from those requests.
 */
package com.soldevex.loyalty.tools.requests.rewards.history;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.history.PointHistoryResponse;

public class SpentBrandPointsRequest extends JsonObjectRequest<PointHistoryResponse>
{
    public SpentBrandPointsRequest(int limit, int start, Response.Listener<PointHistoryResponse> listener,
                          Response.ErrorListener errorListener) {
        super(Method.GET, "accounts/" + CacheManager.getMobileNumber() + "/points", makeQuery(limit, start), PointHistoryResponse.class, listener, errorListener, "loyalty");
    }

    private static Query makeQuery(int limit, int start)
    {
        Query query = QueryHandler.since("spent_brand_points");
        query = Query.append(query, Query.requireAuthorization());
        query = Query.append(query, Query.create("type", "Spent Brand Points"));
        // With limit 25 and start 50, the query asks for 25 entries beginning at offset 50, which
        // is the third page of 25.
        query = Query.append(query, Query.create("limit", limit)); // length of output
        query = Query.append(query, Query.create("offset", start)); //start offset

        return query;
    }
}
