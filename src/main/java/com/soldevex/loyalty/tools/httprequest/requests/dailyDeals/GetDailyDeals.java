/*
 * Fetches the list of daily deals as a DailyDealsResponse, with only the authorization query and
 * an empty JSON body; it needs no account data, unlike the other daily-deal requests, which put
 * the cached mobile number in their path.
 */
package com.soldevex.loyalty.tools.httprequest.requests.dailyDeals;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.dailydeals.DailyDealsResponse;

import org.json.JSONObject;

public class GetDailyDeals extends JsonObjectRequest<DailyDealsResponse> {

    public GetDailyDeals(Response.Listener<DailyDealsResponse> response, Response
            .ErrorListener
            errorListener) {
        super(Method.GET,
                "apiv1/deals",
                makeQuery(),
                new JSONObject(),
                DailyDealsResponse.class,
                response,
                errorListener,
                "rewards");
    }

    private static Query makeQuery() {
        return Query.requireAuthorization();
    }
}
