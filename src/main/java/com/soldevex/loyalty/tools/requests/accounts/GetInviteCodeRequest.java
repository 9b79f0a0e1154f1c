/*
 * Requests an invite code from wifi/inquirePromoCode with an empty JSON body. Unlike the apiv
 * paths, the mobile number is not part of the URL; it is added to the authorized query instead.
 */
package com.soldevex.loyalty.tools.requests.accounts;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.InviteCodeResponse;

import org.json.JSONObject;

public class GetInviteCodeRequest extends JsonObjectRequest<InviteCodeResponse> {
    public GetInviteCodeRequest(Response.Listener<InviteCodeResponse> responseListener, Response.ErrorListener errorListener) {
        super(
                Method.POST,
                "wifi/inquirePromoCode",
                GetInviteCodeRequest.makeQuery(),
                new JSONObject(),
                InviteCodeResponse.class,
                responseListener,
                errorListener,
                "rewards"
        );
    }

    /**
     * The number is read from CacheManager when the request is built and is appended after the
     * authorization parameters.
     */
    private static Query makeQuery() {
        Query query = Query.requireAuthorization();
        return Query.append(query, Query.create("mobileNumber", CacheManager.getMobileNumber()));
    }

}
