/*
 * Spends loyalty points on a wifi top-up by POSTing to the rewards-tagged "wifi/topup" endpoint
 * with an empty JSON body. The query carries a fresh transaction reference, the cached mobile
 * number, the point count and the authorization entries.
 */
package com.soldevex.loyalty.tools.requests.wifi;

import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.WifiTopupResponse;

import java.util.UUID;

import org.json.JSONObject;

public class TopupRequest extends JsonObjectRequest<WifiTopupResponse> {

    public TopupRequest(int points, Response.Listener<WifiTopupResponse> listener,
                         Response.ErrorListener errorListener) {
        super(Request.Method.POST, "wifi/topup", makeQuery(points), new JSONObject(),
                WifiTopupResponse.class, listener, errorListener, "rewards");
    }

    private static Query makeQuery(int points) {
        // A new random UUID is drawn on every construction, giving, for example,
        // <uuid>-09171234567, so rebuilding the request after a failure sends a different
        // reference.
        String transactionReference = UUID.randomUUID().toString() + "-" + CacheManager.getMobileNumber();
        Query query = Query.create("transactionReference", transactionReference);
        query = Query.append(query, Query.create("mobileNumber", CacheManager.getMobileNumber()));
        // Points are sent as text, so 50 becomes "50". No range check is made, so zero or negative
        // values pass through.
        query = Query.append(query, Query.create("points", String.valueOf(points)));
        query = Query.append(query, Query.requireAuthorization());
        return query;
    }
}
