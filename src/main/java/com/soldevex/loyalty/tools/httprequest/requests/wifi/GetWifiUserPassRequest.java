/*
 * POST to the wifi endpoint of the rewards service that sends a CHAP id and challenge with the
 * cached mobile number and access token, and parses the reply into
 * WifiUsernameAndPasswordResponse. The query is built once in the constructor, so later changes to
 * the cache do not reach a request that already exists.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wifi;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.WifiUsernameAndPasswordResponse;

import java.util.Map;

public class GetWifiUserPassRequest extends JsonObjectRequest<WifiUsernameAndPasswordResponse> {

    public GetWifiUserPassRequest(String chapId, String chapChallenge, Response.Listener<WifiUsernameAndPasswordResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "wifi", makeQuery(chapId, chapChallenge), WifiUsernameAndPasswordResponse.class, listener, errorListener, "rewards");
    }

    /**
     * Chains the pairs in the order chap-id, chap-challenge, mobileNumber, accessToken. The mobile
     * number goes out exactly as cached, with no +63 rewrite.
     */
    private static Query makeQuery(String chapId, String chapChallenge) {
        return Query.append(Query.append(Query.append(Query.create("chap-id", chapId), Query.create("chap-challenge", chapChallenge)),
                Query.create("mobileNumber", CacheManager.getMobileNumber())),
                Query.create("accessToken", CacheManager.getAccessToken()));
    }

    /**
     * Uses the header set from Headers.createJsonHeaders for this request.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }
}
