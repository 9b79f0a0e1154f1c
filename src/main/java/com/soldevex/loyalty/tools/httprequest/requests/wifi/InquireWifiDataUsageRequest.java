/*
 * Volley GET for the Wi-Fi portal's status page, returned as plain text; its URL comes from
 * QueryHandler.processUrl with the status path and no query.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wifi;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.soldevex.loyalty.tools.httprequest.query.QueryHandler;

public class InquireWifiDataUsageRequest extends StringRequest {

    public InquireWifiDataUsageRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, QueryHandler.processUrl("status", null, "http://wifi-portal.example/"), listener, errorListener);
    }
}
