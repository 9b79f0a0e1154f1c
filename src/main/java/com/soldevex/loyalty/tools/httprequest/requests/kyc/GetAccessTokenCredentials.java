/*
 * Fetches an OAuth2 access token for the KYC service with the client-credentials grant, and
 * delivers the parsed GetAccessTokenResponse to the listener. The empty JSONObject passed to the
 * base class is never sent. getBody replaces it with form fields built through Query, and
 * getBodyContentType declares the matching form encoding so the server reads them as form data.
 */
package com.soldevex.loyalty.tools.httprequest.requests.kyc;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.kyc.GetAccessTokenResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class GetAccessTokenCredentials extends JsonObjectRequest<GetAccessTokenResponse> {
    public GetAccessTokenCredentials(Response.Listener<GetAccessTokenResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "https://gw.remit-gateway.example:8443/accounts/oauth2/token", null, new JSONObject(),
                GetAccessTokenResponse.class, listener, errorListener);
    }


    /**
     * Returns the raw POST body to be sent.
     */
    @Override
    public byte[] getBody() {
        // The four fields are chained through Query.append in a fixed order: client id, secret,
        // response type, then grant type.
        Query query = Query.create("client_id", "YOUR_CLIENT_ID");
        query = Query.append(query, Query.create("client_secret", "YOUR_CLIENT_SECRET"));
        query = Query.append(query, Query.create("response_type", "token"));
        query = Query.append(query, Query.create("grant_type", "client_credentials"));

        byte[] output;
        // If the assembled query is null, no body is sent.
        if (query == null) {
            output = null;
        } else {
            try {
                output = query.toString().getBytes("utf-8");
            } catch (UnsupportedEncodingException e1) {
                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", query.toString(), "utf-8");
                return null;
            }
        }

        return output;
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }
}
