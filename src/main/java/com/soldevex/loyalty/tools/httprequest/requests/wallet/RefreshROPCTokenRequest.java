/*
 * Exchanges the cached refresh token for a new wallet token. It sends a form-encoded POST to the
 * same "accounts/oauth2/token" endpoint, with the same response type, as GetWalletCredentialToken,
 * but with grant_type refresh_token and the refresh token as a fifth parameter. No getHeaders
 * override is present, so headers come from the superclass.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.WalletCredentialsResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class RefreshROPCTokenRequest extends JsonObjectRequest<WalletCredentialsResponse> {
    public RefreshROPCTokenRequest(Response.Listener<WalletCredentialsResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "accounts/oauth2/token", null, new JSONObject(), WalletCredentialsResponse.class, listener, errorListener, "wallet_auth");

    }

    /**
     * Reads the refresh token from CacheManager when the body is built, not at construction;
     * parameters are appended in a fixed order and UTF-8 encoded, with a null body after a logged
     * encoding failure.
     */
    @Override
    public byte[] getBody() {
        Query q = null;
        q = Query.create("client_id", "CLIENT_ID_PLACEHOLDER");
        q = Query.append(q, Query.create("client_secret", "CLIENT_SECRET_PLACEHOLDER"));
        q = Query.append(q, Query.create("response_type", "token"));
        q = Query.append(q, Query.create("grant_type", "refresh_token"));
        q = Query.append(q, Query.create("refresh_token", CacheManager.getWalletRefreshRopcToken()));


        try {
            return q == null ? null : q.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of the request body using %s",
                    "utf-8");
            return null;
        }
    }

    /**
     * Matches the form-encoded body produced by getBody.
     */
    @Override
    public String getBodyContentType() {

        return "application/x-www-form-urlencoded; charset=UTF-8";
    }
}
