/*
 * Builds a POST request for the cached account's deals in a given batch. The batch number travels
 * in the query, not in the empty JSON body. The reply is parsed into a
 * DailyDealsRedeemedRewardsResponse under the "rewards" tag.
 */
package com.soldevex.loyalty.tools.requests.dailyDeals;

import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.dailydeals.DailyDealsRedeemedRewardsResponse;

import org.json.JSONObject;

public class GetDailyDealsBatchDeals extends JsonObjectRequest<DailyDealsRedeemedRewardsResponse> {

    public GetDailyDealsBatchDeals(Integer batch, Response.Listener<DailyDealsRedeemedRewardsResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, "apiv1/account/" + CacheManager.getMobileNumber() + "/accountDeals",
                makeQuery(batch), new JSONObject(), DailyDealsRedeemedRewardsResponse.class, listener, errorListener, "rewards");
    }

    private static Query makeQuery(Integer batch) {
        Query query = Query.requireAuthorization();
        // String.valueOf turns a null batch into the text "null" instead of throwing; batch 3
        // gives "3".
        query = Query.append(query, Query.create("batch", String.valueOf(batch)));
        return query;
    }

}
