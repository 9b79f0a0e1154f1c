/*
 * Sends money to another wallet user with a JSON POST to "wallets/transfers", carrying the
 * recipient mobile number, amount and message. The body is built once by the static json helper,
 * and getHeaders adds a JSON Content-Type plus the ROPC bearer token. The reply is parsed into
 * TransferMoneyResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.TransferMoneyResponse;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferMoneyRequest extends JsonObjectRequest<TransferMoneyResponse> {
    public TransferMoneyRequest(String recipientMobileNumber, BigDecimal amount, String message, Response.Listener<TransferMoneyResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "wallets/transfers", null, json(recipientMobileNumber, amount, message), TransferMoneyResponse.class, listener, errorListener, "wallet");
    }


    /**
     * org.json's put mutates and returns the same object, so if a later put throws JSONException
     * the keys already added stay in obj. amount goes through toPlainString, so 1E+2 is sent as
     * "100"; a null amount throws NullPointerException, which the catch does not cover.
     */
    private static JSONObject json(String recipientMobileNumber, BigDecimal amount, String message) {
        JSONObject obj = new JSONObject();
        try {
            obj = obj
                    .put("recipientMobileNumber", recipientMobileNumber)
                    .put("amount", amount.toPlainString())
                    .put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Only Content-Type and Authorization are returned; the token is read from CacheManager each
     * time headers are built.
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
