/*
 * Registers the current user with the wallet by POSTing a chosen PIN and the cached mobile number,
 * form-encoded, to "accounts/loyalty-registration". The request is authorised with the wallet
 * access token, and the reply is parsed into MessageResponse. The class is package-private, so
 * only code in this package can create it.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class RegisterToWallet extends JsonObjectRequest<MessageResponse> {

    /**
     * Kept as a field because getBody runs after construction, when the constructor argument is no
     * longer in scope.
     */
    private final String pin;

    public RegisterToWallet(String pin, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "accounts/loyalty-registration", null, new JSONObject(), MessageResponse.class, listener, errorListener, "wallet_auth_login");
        this.pin = pin;


    }

    /**
     * Replaces the empty JSON body given to super with "pin" then "username"; the mobile number is
     * read at the time the body is built, and a failed UTF-8 encoding is logged and returns null.
     */
    @Override
    public byte[] getBody() {
        Query q = null;
        q = Query.create("pin", pin);
        q = Query.append(q, Query.create("username", CacheManager.getMobileNumber()));

        try {
            return q == null ? null : q.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of the request body using %s",
                    "utf-8");
            return null;
        }
    }

    /**
     * Authorization uses the access token, not the ROPC token.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> map = new HashMap<>();

        String value = "Bearer " +CacheManager.getWalletAccessToken();

        map.put("Authorization", value);

        return map;


    }

    /**
     * Declares the form-encoded UTF-8 format getBody writes.
     */
    @Override
    public String getBodyContentType() {

        return "application/x-www-form-urlencoded; charset=UTF-8";
    }
}
