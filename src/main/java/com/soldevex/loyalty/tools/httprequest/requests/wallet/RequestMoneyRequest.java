/*
 * Asks another wallet user for money with a JSON POST to "wallets/money-transfer-requests",
 * carrying the requestee's mobile number, amount, message and requester name. The body is built
 * once by the static json helper, and getHeaders adds the ROPC token and a JSON Content-Type.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MoneyRequestResponse;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestMoneyRequest extends JsonObjectRequest<MoneyRequestResponse> {
    public RequestMoneyRequest(String requesteeMobileNumber, BigDecimal amount, String message, String requesterName, Response.Listener<MoneyRequestResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "wallets/money-transfer-requests", null, json(requesteeMobileNumber, amount, message, requesterName), MoneyRequestResponse.class, listener, errorListener, "wallet");

    }

    /**
     * amount is sent as a string via toPlainString, which avoids exponent notation: new
     * BigDecimal("1E+3") becomes "1000" and 12.50 stays "12.50". A null amount throws
     * NullPointerException, which this catch does not handle; a JSONException prints its trace and
     * returns an empty object.
     */
    private static JSONObject json(String requesteeMobileNumber, BigDecimal amount, String message, String requesterName) {
        try {
            return new JSONObject()
                    .put("requesteeMobileNumber", requesteeMobileNumber)
                    .put("amount", amount.toPlainString())
                    .put("message", message)
                    .put("requesterName", requesterName);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Sets Content-Type explicitly alongside Authorization; no headers from the superclass are
     * kept.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> map = new HashMap<>();

        String value = "Bearer " + CacheManager.getWalletRopcToken();

        map.put("Authorization", value);
        map.put("Content-Type", "application/json");

        return map;
    }


}
