/*
 * Fetches one page of the account's gift history through GET accounts/<mobile number>/gifts. The
 * caller's type string is sent to the server as the type filter and also chooses the history key
 * given to QueryHandler.since. Authorization, limit and offset are appended after the type.
 */
package com.soldevex.loyalty.tools.requests.rewards.history;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.history.GiftHistoryResponse;

public class ReceivedGiftsRequest extends JsonObjectRequest<GiftHistoryResponse> {
    public static final String STUB = "https://stubs.example/cliqq_stubs/received_gifts.json";
    public ReceivedGiftsRequest(int limit, int offset, String type, Response.Listener<GiftHistoryResponse> listener, Response.ErrorListener errorListener) {
        super(
                Method.GET,
                "accounts/" + CacheManager.getMobileNumber() + "/gifts",
                ReceivedGiftsRequest.makeQuery(type, limit, offset),
                GiftHistoryResponse.class, listener, errorListener, "loyalty");
    }

    /**
     * A type of "recipient" selects the received_gifts key, and any other value selects
     * sent_gifts; type must not be null, because equals is called on it.
     */
    private static Query makeQuery(String type, int limit, int offset) {

        String history_type = "sent_gifts";

        if(type.equals("recipient")){
          history_type = "received_gifts";
        }

        Query query = QueryHandler.since(history_type);
        query = Query.append(query, Query.requireAuthorization());
        // The raw type string, not the history key chosen above, is what goes to the server.
        query = Query.append(query, Query.create("type", type));
        query = Query.append(query, Query.create("limit", limit));
        query = Query.append(query, Query.create("offset", offset));
        return query;
    }
}
