/*
 * Checks with the wallet accounts service whether the current user already has a PIN. It sends a
 * form-encoded POST to "accounts/check-account" carrying client credentials, the cached mobile
 * number as username and a fixed password value. The request is authorised with the wallet access
 * token rather than the ROPC token, and the reply is parsed into HasPinResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.HasPinResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InquireifUserHasPinRequest extends JsonObjectRequest<HasPinResponse> {
    public InquireifUserHasPinRequest(Response.Listener<HasPinResponse> listener, Response.ErrorListener errorListener) {
        // The empty JSONObject is superseded by getBody; the tag passed last is
        // "wallet_auth_login" rather than "wallet".
        super(Method.POST, "accounts/check-account", null, new JSONObject(), HasPinResponse.class, listener, errorListener, "wallet_auth_login");
    }

    /**
     * The mobile number is read from CacheManager when the body is built, so it reflects the cache
     * at send time, not at construction; an encoding failure is logged and yields a null body.
     */
    @Override
    public byte[] getBody() {
        Query q = null;
        q = Query.create("client_id", "CLIENT_ID_PLACEHOLDER");
        q = Query.append(q, Query.create("client_secret", "CLIENT_SECRET_PLACEHOLDER"));
        q = Query.append(q, Query.create("username", CacheManager.getMobileNumber()));
        q = Query.append(q, Query.create("password", "0000"));

        try {
            return q == null ? null : q.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of the request body using %s",
                    "utf-8");
            return null;
        }
    }

    /**
     * Uses getWalletAccessToken, unlike the balance, history and transfer requests, which use the
     * ROPC token.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> map = new HashMap<>();

        String value = "Bearer " +CacheManager.getWalletAccessToken();

        map.put("Authorization", value);

        return map;


    }

    /**
     * Declares the form-encoded UTF-8 format that getBody produces.
     */
    @Override
    public String getBodyContentType() {

        return "application/x-www-form-urlencoded; charset=UTF-8";
    }
}
