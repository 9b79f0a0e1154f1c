/*
 * POSTs a voucher code, together with the cached mobile number, to wallets/voucher/ and decodes
 * the reply into WalletVoucherCodeResponse. json builds the body once while the constructor runs.
 * getHeaders adds the wallet ROPC token as a Bearer header each time headers are requested.
 */
package com.soldevex.loyalty.tools.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.WalletVoucherCodeResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemWalletVoucherCode extends JsonObjectRequest<WalletVoucherCodeResponse> {

    public RedeemWalletVoucherCode(String voucherCode,Response.Listener<WalletVoucherCodeResponse> listener,
                                            Response.ErrorListener errorListener) {
        super(Method.POST, "wallets/voucher/", null, json(voucherCode), WalletVoucherCodeResponse.class, listener, errorListener,"wallet");
    }

    /**
     * If a put throws JSONException, the error is printed and an empty object is sent. The mobile
     * number is fixed at construction, even if the cache changes before the request is sent.
     */
    private static JSONObject json(String voucherCode) {
        JSONObject json;
        try
        {
            json = new JSONObject().put("mobileNumber", CacheManager.getMobileNumber()).put("voucherCode", voucherCode);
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
        return headers;
    }
}
