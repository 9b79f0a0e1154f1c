/*
 * Asks the rewards-tagged "wifi/inquire" endpoint for the cached account's current data, parsed
 * into InquireCurrentDataResponse. An empty JSONObject is the body, and the query carries the
 * normalized mobile number plus the entries from Query.requireAuthorization.
 */
package com.soldevex.loyalty.tools.requests.wifi;

import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.InquireCurrentDataResponse;

import org.json.JSONObject;

public class InquireCurrentDataRequest extends JsonObjectRequest<InquireCurrentDataResponse> {

    public InquireCurrentDataRequest(Response.Listener<InquireCurrentDataResponse> listener,
                                     Response.ErrorListener errorListener) {
        super(Request.Method.POST, "wifi/inquire", makeQuery(), new JSONObject(),
                InquireCurrentDataResponse.class, listener, errorListener, "rewards");
        // Opts this request into Volley's response cache, so a repeated inquiry may be answered
        // from a stored response.
        setShouldCache(true);
    }

    private static Query makeQuery() {
        String mobileNumber = CacheManager.getMobileNumber();
        // The number is normalized through AccountManager before sending, unlike TopupRequest and
        // GetWifiUserPassRequest, which send it as cached.
        mobileNumber = AccountManager.normalizeMobileNumber(mobileNumber);
        Query query = Query.create("mobileNumber", mobileNumber);
        query = Query.append(query, Query.requireAuthorization());
        return query;
    }
}
