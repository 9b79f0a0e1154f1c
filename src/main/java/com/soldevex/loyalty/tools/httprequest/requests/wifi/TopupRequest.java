/*
 * POST to wifi/topup on the rewards service that requests a top-up for the given points. It sends
 * an empty JSON body, puts the details and authorization in the query, and reads the reply into
 * WifiTopupResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wifi;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.WifiTopupResponse;

import java.util.UUID;

import org.json.JSONObject;

public class TopupRequest extends JsonObjectRequest<WifiTopupResponse> {

    public TopupRequest(int points, Response.Listener<WifiTopupResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "wifi/topup", makeQuery(points), new JSONObject(), WifiTopupResponse.class, listener, errorListener, "rewards");
    }

    private static Query makeQuery(int points) {
        // The transaction reference is a random UUID joined to the mobile number by a hyphen. It
        // is made once, when the request is built, so each new TopupRequest gets a fresh reference
        // while Volley retries of the same object reuse it.
        return Query.append(Query.append(Query.append(
                Query.create("transactionReference", UUID.randomUUID().toString() + "-" + CacheManager.getMobileNumber()),
                Query.create("mobileNumber", CacheManager.getMobileNumber())),
                Query.create("points", String.valueOf(points))),
                Query.requireAuthorization());
    }
}
