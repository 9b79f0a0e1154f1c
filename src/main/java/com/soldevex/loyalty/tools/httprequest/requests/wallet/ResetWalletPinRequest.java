/*
 * Resets the wallet PIN with a PUT to "accounts/reset-passcode", sending a caller-built JSON body
 * unchanged and authorising with the wallet access token; the reply is parsed into
 * MessageResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ResetWalletPinRequest extends JsonObjectRequest<MessageResponse> {
    /**
     * The listener is a raw Response.Listener, so the compiler does not check that it accepts
     * MessageResponse.
     */
    public ResetWalletPinRequest(JSONObject requestBody, Response.Listener listener, Response.ErrorListener errorListener) {
        super(Method.PUT, "accounts/reset-passcode", null, requestBody, MessageResponse.class, listener, errorListener, "wallet_auth_login");
    }

    /**
     * Returns exactly two headers: a JSON Content-Type and an Authorization built from the access
     * token.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> map = new HashMap<>();

        String authKey = "Bearer " + CacheManager.getWalletAccessToken();

        map.put("Content-Type", "application/json");
        map.put("Authorization", authKey);

        return map;
    }
}
