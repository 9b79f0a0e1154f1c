/*
 * Requests apiv1/account-raffles/ for the cached mobile number from the rewards API with a GET,
 * passing the access token in the query, and parses the reply into an AccountRaffleResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.AccountRaffleResponse;

import java.util.Map;

public class GetAccountRaffleRequest extends JsonObjectRequest<AccountRaffleResponse> {

    public GetAccountRaffleRequest(Response.Listener<AccountRaffleResponse> responseListener,
                              Response.ErrorListener errorListener) {
        super(Method.GET, "apiv1/account-raffles/" + CacheManager.getMobileNumber(),
                Query.requireAuthorization(), AccountRaffleResponse.class,
                responseListener, errorListener, "rewards");
    }

    /**
     * Each call returns a new map holding only the JSON Content-Type.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }
}
