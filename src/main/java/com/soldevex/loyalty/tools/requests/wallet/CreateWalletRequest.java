/*
 * POSTs a JSON body to cliqq/wallets and decodes the reply into WalletBalanceResponse. The body
 * holds the cached mobile number and a fixed accountUUID value. This class overrides no headers,
 * unlike the other wallet requests here, so it sends whatever the base class provides.
 */
package com.soldevex.loyalty.tools.requests.wallet;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;
import com.soldevex.loyalty.tools.requests.response.WalletBalanceResponse;

import org.json.JSONException;
import org.json.JSONObject;

class CreateWalletRequest extends JsonObjectRequest<WalletBalanceResponse> {

    public CreateWalletRequest(Response.Listener<WalletBalanceResponse> listener,
                                            Response.ErrorListener errorListener) {
        super(Method.POST, "cliqq/wallets", null, json(), WalletBalanceResponse.class, listener, errorListener,"wallet");
    }

    /**
     * Runs once while the constructor's arguments are evaluated. If a put throws JSONException,
     * the stack trace is printed and an empty JSON object is sent instead, so the request still
     * goes out.
     */
    private static JSONObject json() {
        JSONObject json;
        try
        {
            json = new JSONObject().put("mobileNumber", CacheManager.getMobileNumber()).put("accountUUID","123445677890");
        }
        catch (JSONException je)
        {
            je.printStackTrace();
            json = new JSONObject();
        }

        return json;
    }
}
