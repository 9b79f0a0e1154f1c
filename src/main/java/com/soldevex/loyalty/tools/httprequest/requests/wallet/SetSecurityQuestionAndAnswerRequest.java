/*
 * Saves the user's security question and answer with a JSON POST to "accounts/security-questions".
 * The caller supplies the complete body, and getHeaders adds a JSON Content-Type and the ROPC
 * bearer token.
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

public class SetSecurityQuestionAndAnswerRequest extends JsonObjectRequest<MessageResponse> {
    /**
     * Raw Response.Listener type: the compiler cannot check that it handles MessageResponse.
     */
    public SetSecurityQuestionAndAnswerRequest(JSONObject requestJson, Response.Listener listener, Response.ErrorListener errorListener) {
        super(Method.POST, "accounts/security-questions", null, requestJson, MessageResponse.class, listener, errorListener, "wallet_auth_login");
    }

    /**
     * ResetWalletPinRequest passes the same "wallet_auth_login" tag but uses the access token;
     * this request authorises with the ROPC token instead.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> map = new HashMap<>();

        String authKey = "Bearer " + CacheManager.getWalletRopcToken();

        map.put("Content-Type", "application/json");
        map.put("Authorization", authKey);

        return map;
    }
}
