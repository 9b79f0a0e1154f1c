/*
 * Requests a wallet OAuth2 token using the client-credentials grant. The constructor fixes the
 * POST endpoint and response type, and getBody replaces the empty JSON body with form-encoded
 * client id, client secret, response type and grant type. No getHeaders override is present, so
 * headers come from the superclass.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.WalletCredentialsResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class GetWalletCredentialToken extends JsonObjectRequest<WalletCredentialsResponse> {


    public GetWalletCredentialToken(Response.Listener<WalletCredentialsResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "accounts/oauth2/token", null, new JSONObject(), WalletCredentialsResponse.class, listener, errorListener, "wallet_auth");
    }

    /**
     * Overrides the body, so the empty JSONObject given to super is not what this method returns;
     * parameters are appended in a fixed order and encoded as UTF-8, and an encoding failure is
     * logged and yields a null body.
     */
    @Override
    public byte[] getBody() {
        Query q = null;
        q = Query.create("client_id", "CLIENT_ID_PLACEHOLDER");
        q = Query.append(q, Query.create("client_secret", "CLIENT_SECRET_PLACEHOLDER"));
        q = Query.append(q, Query.create("response_type", "token"));
        q = Query.append(q, Query.create("grant_type", "client_credentials"));


        try {
            return q == null ? null : q.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of the request body using %s",
                    "utf-8");
            return null;
        }
    }

    /**
     * Must agree with getBody: the payload is form-encoded UTF-8, not JSON.
     */
    @Override
    public String getBodyContentType() {

        return "application/x-www-form-urlencoded; charset=UTF-8";
    }


}
