/*
 * Fetches the account's deals as a DailyDealsRedeemedRewardsResponse through the apiv2 path, the
 * only daily-deal request on that version, passing the authorization query inline rather than
 * through a makeQuery helper.
 */
package com.soldevex.loyalty.tools.httprequest.requests.dailyDeals;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.dailydeals.DailyDealsRedeemedRewardsResponse;

import org.json.JSONObject;

public class GetDailyDealsBatchDeals extends JsonObjectRequest<DailyDealsRedeemedRewardsResponse> {

    public GetDailyDealsBatchDeals(Response.Listener<DailyDealsRedeemedRewardsResponse> response, Response
            .ErrorListener errorListener) {

        // The mobile number is fixed into the path when this object is constructed.
        super(Method.GET,
                "apiv2/account/" + CacheManager.getMobileNumber() + "/accountDeals",
                Query.requireAuthorization(),
                new JSONObject(),
                DailyDealsRedeemedRewardsResponse.class,
                response,
                errorListener,
                "rewards");
    }
}
