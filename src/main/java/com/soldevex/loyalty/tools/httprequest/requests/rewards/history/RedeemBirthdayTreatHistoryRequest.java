/*
 * Fetches the account's birthday treat redemptions as a GET on the rewards service path for the
 * cached mobile number, with no paging, parsed as a PromoCodeHistoryResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.rewards.history;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.PromoCodeHistoryResponse;

public class RedeemBirthdayTreatHistoryRequest extends JsonObjectRequest<PromoCodeHistoryResponse> {

    public RedeemBirthdayTreatHistoryRequest(Response.Listener<PromoCodeHistoryResponse> listener, Response.ErrorListener error) {
        super(Method.GET, "apiv1/account/" + CacheManager.getMobileNumber() + "/birthdayTreats", makeQuery(), PromoCodeHistoryResponse.class, listener, error, "rewards");
    }

    private static Query makeQuery() {
        // The only query part is authorization; there is no since, type, limit or offset, so each
        // call asks for the whole list.
        return Query.requireAuthorization();
    }
}
