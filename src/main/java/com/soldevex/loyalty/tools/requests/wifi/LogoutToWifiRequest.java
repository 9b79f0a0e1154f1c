/*
 * Sends a POST with no body or query to the "logout" path on the fixed cliqqwifi base and returns
 * the raw response text.
 */
package com.soldevex.loyalty.tools.requests.wifi;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.soldevex.loyalty.tools.httprequest.QueryHandler;

public class LogoutToWifiRequest extends StringRequest {
    public LogoutToWifiRequest( Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, QueryHandler.processUrl("logout", null, "http://cliqqwifi/"), listener, errorListener);
    }
}
