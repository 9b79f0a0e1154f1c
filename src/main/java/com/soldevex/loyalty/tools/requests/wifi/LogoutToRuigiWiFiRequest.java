/*
 * Builds a GET to a gateway's /auth/logout path in one of two forms. One form carries the session
 * token and gateway identifiers, and the other carries only the device IP and MAC address. The
 * reply is delivered as raw text.
 */
package com.soldevex.loyalty.tools.requests.wifi;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class LogoutToRuigiWiFiRequest extends StringRequest {
    public LogoutToRuigiWiFiRequest(String host, String token, String gwSn, String gwId, String ip, String mac,
                                    Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, "http://" + host + "/auth/logout?token=" + token
                        + "&gw_sn=" + gwSn + "&gw_id=" + gwId + "&ip=" + ip + "&mac=" + mac,
                listener, errorListener);
    }

    public LogoutToRuigiWiFiRequest(String address, String ip, String mac, Response.Listener<String> listener, Response.ErrorListener
            errorListener) {
        // This lighter form identifies the session by device IP and MAC alone, with no token or
        // gateway ids.
        super(Request.Method.GET, "http://" + address + "/auth/logout"
                + "?ip=" + ip + "&mac=" + mac, listener, errorListener);
    }
}
