/*
 * Builds a PUT request that marks a coupon as used on the coupons path of the account whose mobile
 * number is cached, expecting a MessageResponse under the "rewards" tag. The body is built by json
 * before the superclass constructor runs, and getHeaders supplies the headers for each send.
 */
package com.soldevex.loyalty.tools.requests.coupons;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.Headers;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemCouponRequest extends JsonObjectRequest<MessageResponse> {

    public RedeemCouponRequest(Offer coupon, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.PUT, "apiv1/account/" + CacheManager.getMobileNumber() + "/coupons",
                Query.requireAuthorization(), json(coupon), MessageResponse.class, listener, errorListener, "rewards");
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }

    private static JSONObject json(Offer coupon) {
        JSONObject obj;
        try {
            obj = new JSONObject();
            // The status is always USED, so the body looks like
            // {"status":"USED","couponCode":"<code>"}.
            obj.put("status", "USED");
            obj.put("couponCode", coupon.getCode());
        } catch (JSONException ex) {
            ex.printStackTrace();
            obj = new JSONObject();
        }
        return obj;
    }

}
