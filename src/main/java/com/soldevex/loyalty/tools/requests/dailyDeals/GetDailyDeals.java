/*
 * Builds an authorized GET request for the list of daily deals, with the reply parsed into a
 * DailyDealsResponse under the "rewards" tag. An empty JSONObject is passed as the body argument
 * even though the method is GET.
 */
package com.soldevex.loyalty.tools.requests.dailyDeals;

import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.dailydeals.DailyDealsResponse;

import org.json.JSONObject;

public class GetDailyDeals extends JsonObjectRequest<DailyDealsResponse> {

    public GetDailyDeals(Response.Listener<DailyDealsResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, "apiv1/deals",
                makeQuery(), new JSONObject(), DailyDealsResponse.class, listener, errorListener, "rewards");
    }

    private static Query makeQuery() {
        // Authorization is the only query part; this request names no account or batch.
        Query query = Query.requireAuthorization();
        return query;
    }

}
