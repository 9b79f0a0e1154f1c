/*
 * Fetches the signed-in member's account with a GET on the apiv3 account path for the cached
 * mobile number, authorized by the cached access token in the query, and parses an
 * AccountResponse. The mobile number and token are read once, when the request is built.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.AccountResponse;

import java.util.Map;

/**
 * Same account lookup as the v3 after-login call, under the "direct_rewards" API name, which the
 * base resolver sends to the rewards base.
 */
public class GetAccountDirect extends JsonObjectRequest<AccountResponse> {
    public static final int API_VERSION = 2;

    public GetAccountDirect(Response.Listener<AccountResponse> responseListener,
                            Response.ErrorListener errorListener) {
        super(Method.GET, "apiv3/account/" + CacheManager.getMobileNumber(),
                Query.requireAuthorization(), AccountResponse.class,
                responseListener, errorListener, "direct_rewards");
    }

    /**
     * Each call returns a new map holding only the JSON Content-Type.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }
}
