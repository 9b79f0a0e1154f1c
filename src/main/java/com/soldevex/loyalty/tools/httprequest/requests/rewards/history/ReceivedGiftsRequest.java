/*
 * Requests one page of gift history, received or sent depending on the type argument, as a GET on
 * the loyalty gifts path. The path uses the cached mobile number, and the reply is parsed as a
 * GiftHistoryResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.rewards.history;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.query.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.history.GiftHistoryResponse;

public class ReceivedGiftsRequest extends JsonObjectRequest<GiftHistoryResponse> {
    /**
     * The constructor does not use this; it always builds its path from the gifts endpoint.
     */
    public static final String STUB = "https://stubs.example/cliqq_stubs/received_gifts.json";

    public ReceivedGiftsRequest(int limit, int offset, String type, Response.Listener<GiftHistoryResponse> listener, Response.ErrorListener error) {
        super(Method.GET, "accounts/" + CacheManager.getMobileNumber() + "/gifts", makeQuery(type, limit, offset), GiftHistoryResponse.class, listener, error, "loyalty");
    }

    private static Query makeQuery(String type, int limit, int offset) {

        // Any type other than recipient selects the sent_gifts since key, and type is also sent
        // unchanged as the type filter; a null type throws when equals is called on it.
        return Query.append(Query.append(Query.append(Query.append(QueryHandler.since(type.equals("recipient") ? "received_gifts" : "sent_gifts"), Query.requireAuthorization()), Query.create("type", type)), Query.create("limit", limit)), Query.create("offset", offset));
    }
}
