/*
 * Builds a POST request that adds a coupon, given by its code, to the coupons path of the cached
 * account, using the same URL, query and headers as the redeem request but a different verb and
 * body. The JSON body is built statically before the request object exists.
 */
package com.soldevex.loyalty.tools.requests.coupons;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.Headers;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveCouponRequest extends JsonObjectRequest<MessageResponse> {

    public SaveCouponRequest(String couponCode, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, "apiv1/account/" + CacheManager.getMobileNumber() + "/coupons",
                Query.requireAuthorization(), json(couponCode), MessageResponse.class, listener, errorListener, "rewards");
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Replaces the superclass headers entirely with the map from Headers.createJsonHeaders.
        return Headers.createJsonHeaders();
    }

    private static JSONObject json(String couponCode) {
        JSONObject obj;
        try {
            obj = new JSONObject();
            // With a null couponCode, JSONObject.put removes the key instead of throwing, so the
            // body would be empty.
            obj.put("couponCode", couponCode);
        } catch (JSONException ex) {
            // On a JSONException the request still goes out, with an empty object as its body.
            ex.printStackTrace();
            obj = new JSONObject();
        }
        return obj;
    }

}
