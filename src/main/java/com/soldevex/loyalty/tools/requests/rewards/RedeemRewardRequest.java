/*
 * Sends a POST to apiv2/account/<mobile number>/vouchers with a body holding the reward code and
 * promo code, and uses the shared JSON headers. The mobile number is read from CacheManager when
 * the request is constructed, so the path belongs to whichever account is cached at that moment.
 */
package com.soldevex.loyalty.tools.requests.rewards;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.Headers;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemRewardRequest extends JsonObjectRequest<MessageResponse> {

    private final static String local = "apiv2/account/";

    public RedeemRewardRequest(String rewardCode, String promocode, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
        // Query.requireAuthorization() supplies the query part, while the body comes from json
        // below.
        super(Method.POST, local + CacheManager.getMobileNumber() + "/vouchers",
                Query.requireAuthorization(),
                json(rewardCode, promocode),
                MessageResponse.class, listener, errorListener, "rewards");
    }

    private static JSONObject json(String rewardCode, String promoCode) {
        JSONObject jObject;
        try {
            jObject = new JSONObject();
            jObject.put("rewardCode", rewardCode);
            jObject.put("promoCode", promoCode);
        } catch (JSONException e) {
            // If building the body fails, an empty object is sent instead of a partial one.
            e.printStackTrace();
            jObject = new JSONObject();
        }

        return jObject;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }
}
