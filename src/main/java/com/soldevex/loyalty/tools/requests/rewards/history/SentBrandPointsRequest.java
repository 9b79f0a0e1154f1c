/*
 * Fetches one page of the account's "Sent Brand Points" history from the accounts/{mobile}/points
 * path, decoded into PointHistoryResponse. makeQuery adds the parts in a fixed order: the since
 * part keyed "sent_brand_points", requireAuthorization, the type filter, then limit and offset.
 * The type value is what sets this request apart from the other history requests that use the same
 * path.
 */
package com.soldevex.loyalty.tools.requests.rewards.history;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.history.PointHistoryResponse;

public class SentBrandPointsRequest extends JsonObjectRequest<PointHistoryResponse>
{
    public SentBrandPointsRequest(int limit, int start, Response.Listener<PointHistoryResponse> listener,
                          Response.ErrorListener errorListener) {
        super(Method.GET, "accounts/" + CacheManager.getMobileNumber() + "/points", makeQuery(limit, start), PointHistoryResponse.class, listener, errorListener, "loyalty");
    }

    private static Query makeQuery(int limit, int start)
    {
        Query query = QueryHandler.since("sent_brand_points");
        query = Query.append(query, Query.requireAuthorization());
        query = Query.append(query, Query.create("type", "Sent Brand Points"));
        // With limit 20 and start 40, the query asks for 20 entries starting at offset 40, which
        // is the third page of 20.
        query = Query.append(query, Query.create("limit", limit)); // length of output
        query = Query.append(query, Query.create("offset", start)); //start offset

        return query;
    }
}
