/*
 * Builds an authorized GET request for the daily-deals batch number of the account identified by
 * the cached mobile number, with the reply parsed into a DailyDealsBatchResponse. The path and
 * query are both fixed when the object is constructed.
 */
package com.soldevex.loyalty.tools.requests.dailyDeals;

import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.dailydeals.DailyDealsBatchResponse;

import org.json.JSONObject;

public class GetDailyDealsBatchNumber extends JsonObjectRequest<DailyDealsBatchResponse> {

    public GetDailyDealsBatchNumber(Response.Listener<DailyDealsBatchResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, "apiv1/account/" + CacheManager.getMobileNumber() + "/batch",
                makeQuery(), new JSONObject(), DailyDealsBatchResponse.class, listener, errorListener, "rewards");
    }

    private static Query makeQuery() {
        // Authorization is the only query part; the account is identified solely through the path.
        Query query = Query.requireAuthorization();
        return query;
    }

}
