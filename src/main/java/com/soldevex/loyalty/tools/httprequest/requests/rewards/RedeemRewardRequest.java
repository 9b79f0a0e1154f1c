/*
 * Redeems a reward as a voucher with a POST to "apiv2/account/<mobile number>/vouchers". It sends
 * the reward and promo codes as JSON with the authorization query and parses the reply as a
 * MessageResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.rewards;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemRewardRequest extends JsonObjectRequest<MessageResponse> {

    /**
     * Prefix joined with the mobile number and "/vouchers"; for number M the path is
     * "apiv2/account/M/vouchers".
     */
    private static final String local = "apiv2/account/";

    public RedeemRewardRequest(String rewardCode,
                               String promoCode,
                               Response.Listener<MessageResponse> listener,
                            Response.ErrorListener error) {

        super(Method.POST, local + CacheManager.getMobileNumber() +"/vouchers",
                Query.requireAuthorization(), json(rewardCode, promoCode), MessageResponse.class, listener, error, "rewards");

    }

    /**
     * Returns an empty object on a JSONException, never a partly filled one. A null code leaves
     * its key out.
     */
    private static JSONObject json(String rewardCode, String promoCode) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("rewardCode", rewardCode);
            jsonObject.put("promoCode", promoCode);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Headers come entirely from Headers.createJsonHeaders; this class adds no bearer token of
        // its own, unlike the shop requests.
        return Headers.createJsonHeaders();
    }
}
