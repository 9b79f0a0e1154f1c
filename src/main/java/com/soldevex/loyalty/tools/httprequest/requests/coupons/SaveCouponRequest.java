/*
 * Saves a coupon to the current account by POSTing its code to the same account coupons path that
 * RedeemCouponRequest uses with PUT, expecting a MessageResponse. The body comes from json and the
 * headers from Headers.createJsonHeaders.
 */
package com.soldevex.loyalty.tools.httprequest.requests.coupons;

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

public class SaveCouponRequest extends JsonObjectRequest<MessageResponse> {

    public SaveCouponRequest(String couponCode, Response.Listener<MessageResponse> response, Response
            .ErrorListener errorListener) {

        super(Method.POST,
                "apiv1/account/" + CacheManager.getMobileNumber() + "/coupons",
                Query.requireAuthorization(),
                json(couponCode),
                MessageResponse.class,
                response,
                errorListener,
                "rewards");
    }

    /**
     * A couponCode of ABC yields {couponCode: ABC}. If put throws JSONException, a new empty
     * object replaces the partly built one, so the request still carries a body.
     */
    private static JSONObject json(String couponCode) {
        JSONObject json;

        try {
            json = new JSONObject();
            json.put("couponCode", couponCode);
        } catch (JSONException e) {
            e.printStackTrace();
            json = new JSONObject();
        }

        return json;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }
}
