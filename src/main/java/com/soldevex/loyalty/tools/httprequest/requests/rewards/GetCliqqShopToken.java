/*
 * Requests an OAuth2 client-credentials token with a POST to "ecms/oauth2/token", parsed into a
 * CliqqShopTokenResponse. The constructor passes no query and an empty JSON object. The overridden
 * body and content-type methods send form fields instead.
 */
package com.soldevex.loyalty.tools.httprequest.requests.rewards;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.CliqqShopTokenResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class GetCliqqShopToken extends JsonObjectRequest<CliqqShopTokenResponse> {


    public GetCliqqShopToken(Response.Listener<CliqqShopTokenResponse> listener,
                                            Response.ErrorListener error) {
        super(Method.POST, "ecms/oauth2/token", null, new JSONObject(), CliqqShopTokenResponse.class, listener, error, "ecms_auth");
    }

    @Override
    public byte[] getBody() {
        Query query = Query.create("client_id", "YOUR_CLIENT_ID");
        Query query1 = Query.create("client_secret", "YOUR_CLIENT_SECRET");
        query1 = Query.append(query,query1);
        query1 = Query.append(query1, Query.create("response_type", "token"));
        query1 = Query.append(query1, Query.create("grant_type", "client_credentials"));
        byte[] body = null;
        if (query1 != null) {
            try {
                // Every Java platform must support UTF-8, so the catch below is not expected to
                // run. If it did, the request would go out with no body.
                body = query1.toString().getBytes("utf-8");
            } catch (UnsupportedEncodingException uee) {
                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                        query1.toString(), "utf-8");
                return null;
            }
        }
        return body;
    }
    @Override
    public String getBodyContentType(){
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }
}
