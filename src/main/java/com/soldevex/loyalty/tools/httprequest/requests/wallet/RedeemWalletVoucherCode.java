/*
 * Redeems a wallet voucher code with a JSON POST to "wallets/voucher/", sending the code together
 * with the cached mobile number and authorising with the ROPC token. The body is built by the
 * static json helper because a constructor cannot run instance code before calling super.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.WalletVoucherCodeResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemWalletVoucherCode extends JsonObjectRequest<WalletVoucherCodeResponse> {

    public RedeemWalletVoucherCode(String code, Response.Listener<WalletVoucherCodeResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "wallets/voucher/", null, json(code), WalletVoucherCodeResponse.class, listener, errorListener, "wallet");
    }

    /**
     * If building the object throws JSONException, the trace is printed and an empty JSONObject is
     * returned in its place, so neither mobileNumber nor voucherCode is set.
     */
    private static JSONObject json(String code) {

        try {
            return new JSONObject()
                    .put("mobileNumber", CacheManager.getMobileNumber())
                    .put("voucherCode", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new JSONObject();

    }


    /**
     * Only Authorization is set; the token comes from CacheManager when headers are built.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {


        Map<String, String> map = new HashMap<>();

        String value = "Bearer " + CacheManager.getWalletRopcToken();

        map.put("Authorization", value);

        return map;


    }

}
