/*
 * Requests usage for one device behind one gateway from the ruiji-tagged "portal/usage" endpoint,
 * parsing the reply into WiFiRuigiUsageResponse. The device is identified by gateway serial,
 * gateway id and MAC address. These go into the query, and an empty JSONObject is the body.
 */
package com.soldevex.loyalty.tools.requests.wifi;

import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.lotto.WiFiRuigiUsageResponse;

import org.json.JSONObject;

public class InquireRuigiWifiDataUsageRequest extends JsonObjectRequest<WiFiRuigiUsageResponse> {
    public InquireRuigiWifiDataUsageRequest(String gwSn, String gwId, String mac,
                                            Response.Listener<WiFiRuigiUsageResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, "portal/usage", makeQuery(gwSn, gwId, mac),
                new JSONObject(), WiFiRuigiUsageResponse.class, listener, errorListener, "ruiji");
    }

    /**
     * Static so it can run in the super call. Unlike the token request that shares these gateway
     * keys, no mobile number or access token is added.
     */
    private static Query makeQuery(String gwSn, String gwId, String mac) {
        Query query = Query.create("gw_sn", gwSn);
        query = Query.append(query, Query.create("gw_id", gwId));
        query = Query.append(query, Query.create("mac", mac));

        return query;
    }
}
