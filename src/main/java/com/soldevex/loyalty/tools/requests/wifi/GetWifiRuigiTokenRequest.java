/*
 * Builds a POST to the ruiji-tagged "validate" endpoint whose parameters travel in a form-encoded
 * body rather than in the superclass query. The constructor only stores the gateway and device
 * identifiers. Volley later calls getBody, which joins those identifiers with the cached mobile
 * number and access token into one Query and encodes its text as UTF-8. getBodyContentType
 * declares that body as form-urlencoded.
 */
package com.soldevex.loyalty.tools.requests.wifi;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.RuigiTokenResponse;

import java.io.UnsupportedEncodingException;

public class GetWifiRuigiTokenRequest extends JsonObjectRequest<RuigiTokenResponse> {
    String gwSn;
    String gwId;
    String ip;
    String mac;

    public GetWifiRuigiTokenRequest(String gwSn, String gwId, String ip, String mac,
                                    Response.Listener<RuigiTokenResponse> listener, Response.ErrorListener errorListener) {
        // The query is null, so nothing is added to the URL. The fields can be assigned after
        // super because getBody reads them only when Volley sends the request.
        super(Request.Method.POST, "validate", null,
                RuigiTokenResponse.class, listener, errorListener, "ruiji");

        this.gwSn = gwSn;
        this.gwId = gwId;
        this.ip = ip;
        this.mac = mac;

    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    @Override
    public byte[] getBody(){
        byte[] body = null;
        Query query = Query.create("gw_sn", this.gwSn);
        query = Query.append(query, Query.create("gw_id", this.gwId));
        query = Query.append(query, Query.create("ip", this.ip));
        query = Query.append(query, Query.create("mac", this.mac));

        // Normalize the mobile number to the +63 international form
        String mobileNumber=CacheManager.getMobileNumber();
        // A cached 639171234567 becomes +639171234567. A number matching neither branch, such as
        // one already starting with +, passes unchanged. A null cached number throws
        // NullPointerException here.
        if(mobileNumber.startsWith("63")){
            mobileNumber="+"+mobileNumber;
        }
        else if(mobileNumber.startsWith("0")){
            // replaceFirst takes a regex, but the literal 0 can only match the leading digit here,
            // so 09171234567 becomes +639171234567.
            mobileNumber=mobileNumber.replaceFirst("0", "+63");
        }
        query=Query.append(query, Query.create("mobileNumber", mobileNumber));
        query=Query.append(query, Query.create("accessToken", CacheManager.getAccessToken()));

        // If encoding fails, the error is logged and body stays null, so the request goes out
        // without a body.
        try {
            if (query != null) {
                body = query.toString().getBytes("utf-8");
            }
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    query.toString(), "utf-8");
        }

        return body;
    }
}
