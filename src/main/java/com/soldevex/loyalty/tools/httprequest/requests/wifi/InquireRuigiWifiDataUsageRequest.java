/*
 * POST to portal/usage on the ruiji service that asks for the data usage of one device behind a
 * gateway, identified by gateway serial, gateway id and MAC address. The body is an empty JSON
 * object, the three values go in the query, and the reply becomes WiFiRuigiUsageResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wifi;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.lotto.WiFiRuigiUsageResponse;

import org.json.JSONObject;

public class InquireRuigiWifiDataUsageRequest extends JsonObjectRequest<WiFiRuigiUsageResponse> {

    public InquireRuigiWifiDataUsageRequest(String gw_sn, String gw_id, String mac, Response.Listener<WiFiRuigiUsageResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "portal/usage", makeQuery(gw_sn, gw_id, mac), new JSONObject(),
                WiFiRuigiUsageResponse.class, listener, errorListener, "ruiji");
    }


    /**
     * Adds pairs in the order gw_sn, gw_id, mac. Unlike the token request, it sends no IP, mobile
     * number or access token.
     */
    private static Query makeQuery(String gw_sn, String gw_id, String mac) {
        Query q = Query.append(Query.create("gw_sn", gw_sn), Query.create("gw_id", gw_id));
        q = Query.append(q, Query.create("mac", mac));
        return q;
    }
}
