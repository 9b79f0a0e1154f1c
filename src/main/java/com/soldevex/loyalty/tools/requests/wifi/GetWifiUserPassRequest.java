/*
 * Posts a chap-id and chap-challenge, with the cached mobile number and access token, to the
 * rewards-tagged "wifi" endpoint. The reply is parsed into WifiUsernameAndPasswordResponse. All
 * values go through the Query handed to the superclass rather than a body. The default headers are
 * replaced by the set from Headers.createJsonHeaders.
 */
package com.soldevex.loyalty.tools.requests.wifi;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.Headers;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.WifiUsernameAndPasswordResponse;

import java.util.Map;

public class GetWifiUserPassRequest extends JsonObjectRequest<WifiUsernameAndPasswordResponse> {

    public GetWifiUserPassRequest(String chapId, String chapChallenege, Response.Listener<WifiUsernameAndPasswordResponse>
            listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, "wifi", makeQuery(chapId, chapChallenege),
                WifiUsernameAndPasswordResponse.class, listener, errorListener, "rewards");
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }

    /**
     * Static because it runs inside the super call, before the instance exists. The mobile number
     * is sent exactly as cached, without the +63 rewriting that GetWifiRuigiTokenRequest applies.
     */
    private static Query makeQuery(String chapId, String chapChallenege) {
        Query query = Query.create("chap-id", chapId);
        query = Query.append(query, Query.create("chap-challenge", chapChallenege));
        query = Query.append(query, Query.create("mobileNumber", CacheManager.getMobileNumber()));
        query = Query.append(query, Query.create("accessToken", CacheManager.getAccessToken()));

        return query;
    }
}
