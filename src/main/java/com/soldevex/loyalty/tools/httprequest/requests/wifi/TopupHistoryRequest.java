/*
 * GET on the loyalty service that lists the user's Wi-Fi top-ups one page at a time, answered as
 * WifiTopupHistoryResponse. The path embeds the cached mobile number; the query adds a since
 * marker, authorization and paging values.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wifi;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.query.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.WifiTopupHistoryResponse;

public class TopupHistoryRequest extends JsonObjectRequest<WifiTopupHistoryResponse> {

    public static final String STUB = "https://stubs.example/cliqq_stubs/wifi_topup_history.json";

    public TopupHistoryRequest(int limit, int offset, Response.Listener<WifiTopupHistoryResponse> listener, Response.ErrorListener errorListener) {
        // The mobile number is joined into the path as cached, without normalization or encoding.
        super(Method.GET, "accounts/" + CacheManager.getMobileNumber() + "/wifi-topups", makeQuery(limit, offset)
                , WifiTopupHistoryResponse.class, listener, errorListener, "loyalty");
    }

    private static Query makeQuery(int limit, int offset) {
        // QueryHandler.since gets the key wifi_history; limit and offset pass as ints through
        // Query.create.
        return Query.append(Query.append(Query.append(QueryHandler.since("wifi_history"), Query.requireAuthorization()),
                Query.create("limit", limit)),
                Query.create("offset", offset));
    }
}
