/*
 * POST to wifi/inquire on the rewards service that asks for the current Wi-Fi data of the
 * logged-in user, answered as InquireCurrentDataResponse. It sends an empty JSON object as the
 * body and puts the mobile number and authorization in the query.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wifi;

import com.android.volley.Response;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.InquireCurrentDataResponse;

import org.json.JSONObject;

public class InquireCurrentDataRequest extends JsonObjectRequest<InquireCurrentDataResponse> {

    public InquireCurrentDataRequest(Response.Listener<InquireCurrentDataResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "wifi/inquire", makeQuery(), new JSONObject(), InquireCurrentDataResponse.class, listener, errorListener, "rewards");
        // Marks the response as cacheable in Volley's response cache.
        setShouldCache(true);
    }

    private static Query makeQuery() {
        // Normalization goes through AccountManager.normalizeMobileNumber here, not the inline +63
        // rewrite used by the ruiji token request.
        return Query.append(Query.create("mobileNumber", AccountManager.normalizeMobileNumber(CacheManager.getMobileNumber())), Query.requireAuthorization());
    }
}
