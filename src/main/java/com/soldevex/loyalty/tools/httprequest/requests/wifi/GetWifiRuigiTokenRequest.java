/*
 * POST to the validate endpoint of the ruiji service that asks for a token, parsed into
 * RuigiTokenResponse. The request sends gateway serial, gateway id, IP and MAC, plus the cached
 * mobile number and access token, as a form-encoded body. The constructor only stores the four
 * device values. The whole body is put together in getBody, so CacheManager is read when Volley
 * asks for the body, not when the request is built.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wifi;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.RuigiTokenResponse;

import java.io.UnsupportedEncodingException;

public class GetWifiRuigiTokenRequest extends JsonObjectRequest<RuigiTokenResponse> {

    public String gwSn;
    public String gwId;
    public String ip;
    public String mac;

    public GetWifiRuigiTokenRequest(String gwSn, String gwId, String ip, String mac, Response.Listener<RuigiTokenResponse> listener, Response.ErrorListener errorListener) {
        // The parent gets a null query, so every parameter of this request travels in the body
        // that getBody builds.
        super(Method.POST, "validate", null, RuigiTokenResponse.class, listener, errorListener, "ruiji");
        this.gwSn = gwSn;
        this.gwId = gwId;
        this.ip = ip;
        this.mac = mac;
    }

    @Override
    public byte[] getBody() {
        Query q = Query.append(Query.append(Query.append(Query.create("gw_sn", gwSn), Query.create("gw_id", gwId)),
                Query.create("ip", ip)), Query.create("mac", mac));

        // Normalize the mobile number to the +63 international form
        String mobileNumber = CacheManager.getMobileNumber();
        // Example: 639171234567 becomes +639171234567, and 09171234567 also becomes +639171234567
        // because only the first 0 is replaced; a number starting with + or any other digit passes
        // unchanged.
        if (mobileNumber.startsWith("63")) {
            mobileNumber = "+" + mobileNumber;
        } else if (mobileNumber.startsWith("0")) {
            mobileNumber = mobileNumber.replaceFirst("0", "+63");
        }

        q = Query.append(Query.append(q, Query.create("mobileNumber", mobileNumber)),
                Query.create("accessToken", CacheManager.getAccessToken()));

        byte[] body = null;

        if (q != null) {
            String query = q.toString();
            try {
                // UTF-8 here matches the charset declared in getBodyContentType.
                body = query.getBytes("utf-8");
            } catch (UnsupportedEncodingException cantHappen) {
                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", query, "utf-8");
                return null;
            }
        }

        return body;
    }

    @Override
    public String getBodyContentType() {
        // Declares the body as a UTF-8 urlencoded form rather than JSON, matching how getBody
        // encodes the pairs.
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }
}
