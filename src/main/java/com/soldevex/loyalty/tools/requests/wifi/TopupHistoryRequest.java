/*
 * Requests one page of the account's wifi top-up history from the loyalty-tagged service, parsing
 * the reply into WifiTopupHistoryResponse. The account is chosen by the cached mobile number in
 * the path, and paging and authorization travel in the query.
 */
package com.soldevex.loyalty.tools.requests.wifi;

import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.WifiTopupHistoryResponse;

public class TopupHistoryRequest extends JsonObjectRequest<WifiTopupHistoryResponse> {
    public final static String STUB = "https://stubs.example/u/00000000/cliqq_stubs/wifi_topup_history.json";

    public TopupHistoryRequest(int limit, int offset,
                               Response.Listener<WifiTopupHistoryResponse> listener, Response.ErrorListener errorListener) {
        // With a cached number of 09171234567, the path is accounts/09171234567/wifi-topups. The
        // number is not normalized here.
        super(Request.Method.GET, "accounts/" + CacheManager.getMobileNumber() + "/wifi-topups",
                makeQuery(limit, offset), WifiTopupHistoryResponse.class, listener, errorListener, "loyalty");
    }

    /**
     * The query starts from QueryHandler.since for the wifi_history key, then adds the
     * authorization entries. Limit and offset are added as ints, so limit 20 with offset 40 asks
     * for the rows after the first 40.
     */
    private static Query makeQuery(int limit, int offset) {
        Query query = QueryHandler.since("wifi_history");
        query = Query.append(query, Query.requireAuthorization());
        query = Query.append(query, Query.create("limit", limit));
        query = Query.append(query, Query.create("offset", offset));
        return query;
    }
}
