/*
 * Sends a plain GET for the "login" path, built by QueryHandler.processUrl with no query against
 * the fixed cliqqwifi base, and hands the raw response text to the listener.
 */
package com.soldevex.loyalty.tools.requests.wifi;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.soldevex.loyalty.tools.httprequest.QueryHandler;

public class GetWifiConnectRequest extends StringRequest {

    public GetWifiConnectRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, QueryHandler.processUrl("login", null, "http://cliqqwifi/"), listener, errorListener);
    }
}
