/*
 * POSTs to the apiv4 redeemDeal path with the authorization query and no body argument, using the
 * superclass constructor that omits one, and decodes a RedeemDailyDealResponse. The other redeem
 * requests here send a typed body to the apiv1 path instead.
 */
package com.soldevex.loyalty.tools.httprequest.requests.dailyDeals;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.RedeemDailyDealResponse;

public class RedeemDailyDealsRequest extends JsonObjectRequest<RedeemDailyDealResponse> {

    public RedeemDailyDealsRequest(Response.Listener<RedeemDailyDealResponse> response, Response
            .ErrorListener
            errorListener) {
        super(Method.POST,
                "apiv4/account/" + CacheManager.getMobileNumber() + "/redeemDeal",
                makeQuery(),
                RedeemDailyDealResponse.class,
                response,
                errorListener,
                "rewards");
    }

    private static Query makeQuery() {
        return Query.requireAuthorization();
    }
}
