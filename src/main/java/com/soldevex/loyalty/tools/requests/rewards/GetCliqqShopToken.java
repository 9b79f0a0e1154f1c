/*
 * Requests an OAuth2 token from the "ecms_auth" service with a client-credentials grant and parses
 * the reply as a CliqqShopTokenResponse. The base request gets no query and an empty JSON object.
 * getBody and getBodyContentType are overridden, so the request actually sends a form-encoded
 * string built from a Query.
 */
package com.soldevex.loyalty.tools.requests.rewards;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.CliqqShopTokenResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class GetCliqqShopToken extends JsonObjectRequest<CliqqShopTokenResponse> {

    public GetCliqqShopToken(Response.Listener<CliqqShopTokenResponse> successListener, Response.ErrorListener errorListener) {
        super(Method.POST, "accounts/oauth2/token", (Query) null, new JSONObject(), CliqqShopTokenResponse.class, successListener, errorListener, "ecms_auth");
    }

    @Override
    public String getBodyContentType() {
        // Declares form encoding for the body that getBody builds.
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    @Override
    public byte[] getBody() {
        byte[] body = null;
        Query query;

        // Both branches build the same four fields in the same order: client id, client secret,
        // response type token and grant type client_credentials.
        if ("production".equals("production")) {
            query = Query.create("client_id", "YOUR_CLIENT_ID");
            query = Query.append(query, Query.create("client_secret", "YOUR_CLIENT_SECRET"));
            query = Query.append(query, Query.create("response_type", "token"));
            query = Query.append(query, Query.create("grant_type", "client_credentials"));
        } else {
            query = Query.create("client_id", "YOUR_DEV_CLIENT_ID");
            query = Query.append(query, Query.create("client_secret", "YOUR_DEV_CLIENT_SECRET"));
            query = Query.append(query, Query.create("response_type", "token"));
            query = Query.append(query, Query.create("grant_type", "client_credentials"));
        }

        {
            if (query != null) {
                try {
                    // The query's string form becomes the body as UTF-8 bytes; if encoding fails,
                    // the error is logged and a null body is returned.
                    body = query.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", new Object[]{query.toString(), "utf-8"});
                }
            }

            return body;
        }
    }
}
