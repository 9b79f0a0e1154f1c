/*
 * Logs into a Ruigi gateway by sending a token it issued to that gateway's auth path, delivering
 * the raw reply text.
 */
package com.soldevex.loyalty.tools.requests.wifi;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class LoginToRuigiWiFiRequest extends StringRequest {
    /*
    * http://<address>:<port>/auth?token=<token>
    * */
    public LoginToRuigiWiFiRequest(String address, String port, String token,
                                   Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, "http://" + address + ":" + port + "/auth" + "?token=" + token,
                listener, errorListener);

    }
}
