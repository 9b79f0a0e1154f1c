/*
 * Reads the account's current deal batch as a DailyDealsBatchResponse with a GET to the batch
 * path, carrying only the authorization query and an empty body; UpdateDailyDealsBatchNumber posts
 * a new batch value to the sibling updateBatch path.
 */
package com.soldevex.loyalty.tools.httprequest.requests.dailyDeals;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.dailydeals.DailyDealsBatchResponse;

import org.json.JSONObject;

public class GetDailyDealsBatchNumber extends JsonObjectRequest<DailyDealsBatchResponse> {

    public GetDailyDealsBatchNumber(Response.Listener<DailyDealsBatchResponse> response, Response
            .ErrorListener errorListener) {

        // The path embeds the mobile number cached at construction time.
        super(Method.GET,
                "apiv1/account/" + CacheManager.getMobileNumber() + "/batch",
                makeQuery(),
                new JSONObject(),
                DailyDealsBatchResponse.class,
                response,
                errorListener,
                "rewards");
    }

    private static Query makeQuery() {
        return Query.requireAuthorization();
    }
}
