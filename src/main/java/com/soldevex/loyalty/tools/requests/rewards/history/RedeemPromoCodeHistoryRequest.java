/*
 * Builds a GET request for the current account's redeemed promo code history, decoded into
 * PromoCodeHistoryResponse. The path embeds the mobile number from CacheManager, which is read
 * once when the constructor runs, and the last argument, "rewards", is passed unchanged to the
 * base class.
 */
package com.soldevex.loyalty.tools.requests.rewards.history;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.PromoCodeHistoryResponse;

class RedeemPromoCodeHistoryRequest extends JsonObjectRequest<PromoCodeHistoryResponse>
{
    public RedeemPromoCodeHistoryRequest(Response.Listener<PromoCodeHistoryResponse> listener,
                          Response.ErrorListener errorListener) {
        super(Method.GET, "apiv1/account/" + CacheManager.getMobileNumber() + "/redeemPromoCodesHistory", makeQuery(), PromoCodeHistoryResponse.class, listener, errorListener,"rewards");
    }

    private static Query makeQuery()
    {
        // The query holds only the requireAuthorization part, so no limit, offset or type filter
        // is sent, unlike the points history requests.
        Query query = Query.requireAuthorization();

        return query;
    }
}
