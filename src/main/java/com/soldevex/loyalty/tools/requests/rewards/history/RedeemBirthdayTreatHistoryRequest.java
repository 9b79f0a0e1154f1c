/*
 * Fetches the account's birthday treat history with GET apiv1/account/<mobile
 * number>/birthdayTreats, reading the mobile number from CacheManager when the request is
 * constructed.
 */
package com.soldevex.loyalty.tools.requests.rewards.history;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.PromoCodeHistoryResponse;

public class RedeemBirthdayTreatHistoryRequest extends JsonObjectRequest<PromoCodeHistoryResponse> {
    public RedeemBirthdayTreatHistoryRequest(Response.Listener<PromoCodeHistoryResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET,
                "apiv1/account/" + CacheManager.getMobileNumber() + "/birthdayTreats",
                RedeemBirthdayTreatHistoryRequest.makeQuery(),
                PromoCodeHistoryResponse.class, listener, errorListener, "rewards");
    }

    /**
     * The query carries only the authorization part, with no limit or offset, unlike the point and
     * gift history requests.
     */
    private static Query makeQuery() {
        Query query = Query.requireAuthorization();
        return query;
    }
}
