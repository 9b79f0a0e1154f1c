/*
 * POST to the Wi-Fi portal's logout path, with the URL made by QueryHandler.processUrl and no
 * query; the reply comes back as plain text.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wifi;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.soldevex.loyalty.tools.httprequest.query.QueryHandler;

public class LogoutToWifiRequest extends StringRequest {

    public LogoutToWifiRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, QueryHandler.processUrl("logout", null, "http://wifi-portal.example/"), listener, errorListener);
    }
}
