/*
 * Reads the cached member's birthday with a GET to apiv1/account/{mobile}/birthday on the rewards
 * API, sending the access token as the only query parameter and an empty JSON body, and parses a
 * GetBirthdayResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.GetBirthdayResponse;

import org.json.JSONObject;

public class GetBirthdayRequest extends JsonObjectRequest<GetBirthdayResponse> {

    public GetBirthdayRequest(Response.Listener<GetBirthdayResponse> successListener,
                              Response.ErrorListener errorListener) {
        super(Method.GET, "apiv1/account/" + CacheManager.getMobileNumber() + "/birthday",
                makeQuery(), new JSONObject(), GetBirthdayResponse.class,
                successListener, errorListener, "rewards");
    }

    /**
     * With no cached token this returns null, so no query string is passed.
     */
    private static Query makeQuery() {
        Query query = Query.requireAuthorization();
        return query;
    }

}
