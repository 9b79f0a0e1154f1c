/*
 * Loads the current account with an authorized GET on apiv3/account/ followed by the cached mobile
 * number, uses JSON headers, and parses the reply into an AccountResponse. Unlike the other
 * JsonObjectRequest subclasses here, it calls the parent constructor that takes no body argument.
 */
package com.soldevex.loyalty.tools.requests.accounts;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.Headers;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.AccountResponse;

import java.util.Map;

public class GetAccountRequest extends JsonObjectRequest<AccountResponse> {

    public static final int API_VERSION = 2;

    public GetAccountRequest(Response.Listener<AccountResponse> responseListener, Response.ErrorListener errorListener) {
        super(
                Method.GET,
                "apiv3/account/" + CacheManager.getMobileNumber(),
                Query.requireAuthorization(),
                AccountResponse.class,
                responseListener,
                errorListener,
                "rewards"
        );
    }

    /**
     * The headers come entirely from Headers.createJsonHeaders().
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }
}
