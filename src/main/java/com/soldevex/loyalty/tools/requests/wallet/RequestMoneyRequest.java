/*
 * POSTs a money transfer request to wallets/money-transfer-requests, asking another mobile number
 * for an amount, and decodes the reply into MoneyRequestResponse. json builds the body from the
 * constructor arguments. getHeaders sends the cached wallet ROPC token as a Bearer header along
 * with an explicit JSON content type.
 */
package com.soldevex.loyalty.tools.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MoneyRequestResponse;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestMoneyRequest extends JsonObjectRequest<MoneyRequestResponse> {

    public RequestMoneyRequest(String requestesMobileNumber,BigDecimal amount, String messageToTheOtherUser,String requesterName,Response.Listener<MoneyRequestResponse> listener,
                                            Response.ErrorListener errorListener) {
        super(Method.POST, "wallets/money-transfer-requests", null, json(requestesMobileNumber,amount,messageToTheOtherUser,requesterName), MoneyRequestResponse.class, listener, errorListener,"wallet");
    }

    /**
     * amount.toPlainString() avoids exponent notation: new BigDecimal("1E+2") becomes "100", not
     * "1E+2". A null amount throws NullPointerException, which the JSONException catch does not
     * handle. With Android's JSONObject, putting a null message or requesterName leaves that key
     * out of the body.
     */
    private static JSONObject json(String requestesMobileNumber,BigDecimal amount, String messageToTheOtherUser,String requesterName) {
        JSONObject json;
        try
        {
            json = new JSONObject().put("requesteeMobileNumber", requestesMobileNumber).put("amount", amount.toPlainString()).put("message", messageToTheOtherUser).put("requesterName",requesterName);
        }
        catch (JSONException je)
        {
            je.printStackTrace();
            json = new JSONObject();
        }

        return json;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();

        String data = "Bearer " + CacheManager.getWalletRopcToken();

    headers.put("Authorization", data);
    headers.put("Content-Type", "application/json");
    return headers;
    }
}
