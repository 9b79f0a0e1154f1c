/*
 * Sends a DELETE for one wallet money transfer request, identified by its reference, and decodes
 * the reply into MessageResponse. Authorization is a Bearer header built from the cached wallet
 * ROPC token.
 */
package com.soldevex.loyalty.tools.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class CancelTransferRequest extends JsonObjectRequest<MessageResponse> {

    public CancelTransferRequest(String reference,Response.Listener<MessageResponse> listener,
                                            Response.ErrorListener errorListener) {
        // The reference is joined to the path as is: "ABC1" gives
        // wallets/money-transfer-requests/ABC1, and a null reference becomes the segment "null".
        // The query argument is null.
        super(Method.DELETE, "wallets/money-transfer-requests/"+reference, null,new JSONObject(), MessageResponse.class, listener, errorListener,"wallet");
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        String data = "Bearer " + CacheManager.getWalletRopcToken();
        headers.put("Authorization", data);
        return headers;
    }
}
