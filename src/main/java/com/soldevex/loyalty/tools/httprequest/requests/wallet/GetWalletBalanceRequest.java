/*
 * Asks the wallet API for the current balance with a parameterless GET to "wallets/" and parses
 * the reply into WalletBalanceResponse; the only customisation is the ROPC bearer header added in
 * getHeaders.
 */
package com.soldevex.loyalty.tools.httprequest.requests.wallet;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.WalletBalanceResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetWalletBalanceRequest extends JsonObjectRequest<WalletBalanceResponse> {
    public GetWalletBalanceRequest(Response.Listener<WalletBalanceResponse> listener, Response.ErrorListener errorListener) {
        // No query is passed (null), so the path is requested as is, with an empty JSONObject as
        // the body argument.
        super(Method.GET, "wallets/", null, new JSONObject(), WalletBalanceResponse.class, listener, errorListener, "wallet");
    }

    /**
     * Returns only the Authorization header, with the ROPC token read from CacheManager when
     * headers are built.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {


        Map<String, String> map = new HashMap<>();

        String value = "Bearer " + CacheManager.getWalletRopcToken();

        map.put("Authorization", value);

        return map;


    }
}
