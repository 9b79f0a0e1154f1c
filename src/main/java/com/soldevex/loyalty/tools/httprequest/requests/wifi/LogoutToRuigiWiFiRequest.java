/*
 * Volley GET requests to a gateway's auth/logout path, built by plain string joining with no
 * encoding. One constructor sends the token and full gateway details; the other sends only IP and
 * MAC.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wifi;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class LogoutToRuigiWiFiRequest extends StringRequest {

    /**
     * No port is added here, unlike the login request, so url must already hold one if the gateway
     * needs it.
     */
    public LogoutToRuigiWiFiRequest(String url, String token, String gw_sn, String gw_id, String ip, String mac, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "http://" + url + "/auth/logout?token=" + token + "&gw_sn=" + gw_sn + "&gw_id=" + gw_id +
                "&ip=" + ip + "&mac=" + mac, listener, errorListener);
    }

    public LogoutToRuigiWiFiRequest(String url, String ip, String mac, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "http://" + url + "/auth/logout?ip=" + ip + "&mac=" + mac, listener, errorListener);
    }

}
