/*
 * Fetches the account's promo code redemption history as a GET on the rewards service path built
 * from the cached mobile number, parsed as a PromoCodeHistoryResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.rewards.history;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.PromoCodeHistoryResponse;

/**
 * Package-private, so only classes in this package can construct it.
 */
class RedeemPromoCodeHistoryRequest extends JsonObjectRequest<PromoCodeHistoryResponse> {

    public RedeemPromoCodeHistoryRequest(Response.Listener<PromoCodeHistoryResponse> listener, Response.ErrorListener error) {
        super(Method.GET, "apiv1/account/" + CacheManager.getMobileNumber() + "/redeemPromoCodesHistory", makeQuery(), PromoCodeHistoryResponse.class, listener, error, "rewards");
    }

    private static Query makeQuery() {
        // Authorization is the sole query part, so there is no paging or since filter.
        return Query.requireAuthorization();
    }
}
