/*
 * Fetches one page of the account's "Sent Points" history from the shared accounts/{mobile}/points
 * path, decoded into PointHistoryResponse. The mobile number is read from CacheManager when the
 * constructor runs, and makeQuery builds the query before the base class receives it.
 */
package com.soldevex.loyalty.tools.requests.rewards.history;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.history.PointHistoryResponse;

public class SentPointsRequest extends JsonObjectRequest<PointHistoryResponse>
{
    public static final String STUB =
            "https://stubs.example/cliqq_stubs/sent_points.json";

    public SentPointsRequest(int limit, int start, Response.Listener<PointHistoryResponse> listener,
                             Response.ErrorListener errorListener) {
        super(Method.GET, "accounts/" + CacheManager.getMobileNumber() + "/points", makeQuery(limit, start), PointHistoryResponse.class, listener, errorListener, "loyalty");
    }

    private static Query makeQuery(int limit, int start)
    {
        // The since key "sent_points" and the type value "Sent Points" belong to this request
        // only. The Sent Brand Points request uses the same path with different values, so
        // changing one of these strings changes which history comes back.
        Query query = QueryHandler.since("sent_points");
        query = Query.append(query, Query.requireAuthorization());
        query = Query.append(query, Query.create("type", "Sent Points"));
        // For example, limit 10 with start 0 asks for the first ten entries, and start 10 then
        // asks for the next ten.
        query = Query.append(query, Query.create("limit", limit)); // length of output
        query = Query.append(query, Query.create("offset", start)); //start offset

        return query;
    }
}
