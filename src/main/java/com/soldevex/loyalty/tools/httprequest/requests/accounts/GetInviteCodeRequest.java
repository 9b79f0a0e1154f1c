/*
 * POSTs to wifi/inquirePromoCode on the rewards API with an empty JSON body, identifying the
 * member only through query parameters, and parses the reply as an InviteCodeResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.InviteCodeResponse;

import org.json.JSONObject;

public class GetInviteCodeRequest extends JsonObjectRequest<InviteCodeResponse> {

    public GetInviteCodeRequest(Response.Listener<InviteCodeResponse> successListener,
                                Response.ErrorListener errorListener) {
        super(Method.POST, "wifi/inquirePromoCode",
                makeQuery(), new JSONObject(), InviteCodeResponse.class,
                successListener, errorListener, "rewards");
    }

    /**
     * Builds "accessToken=…&mobileNumber=…"; a null on either side leaves only the other pair.
     */
    private static Query makeQuery() {
        Query query = Query.requireAuthorization();
        query = Query.append(query, Query.create("mobileNumber", CacheManager.getMobileNumber()));
        return query;
    }

}
