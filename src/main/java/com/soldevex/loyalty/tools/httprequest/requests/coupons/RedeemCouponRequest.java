/*
 * Marks a coupon as used by sending a PUT to the account's coupons path with a body holding status
 * USED and the offer's code, and reads back a MessageResponse. Headers come from
 * Headers.createJsonHeaders in place of the superclass's.
 */
package com.soldevex.loyalty.tools.httprequest.requests.coupons;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemCouponRequest extends JsonObjectRequest<MessageResponse> {

    public RedeemCouponRequest(Offer offer, Response.Listener<MessageResponse> response, Response
            .ErrorListener errorListener) {

        super(Method.PUT, "apiv1/account/" + CacheManager.getMobileNumber() + "/coupons",
                Query.requireAuthorization(),
                json(offer),
                MessageResponse.class, response, errorListener, "rewards");
    }

    /**
     * For an offer with code ABC the body is {status: USED, couponCode: ABC}; on JSONException an
     * empty object is sent instead. A null offer throws NullPointerException, which this catch
     * does not handle.
     */
    private static JSONObject json(Offer offer) {
        JSONObject json;

        try {
            json = new JSONObject();
            json.put("status", "USED");
            json.put("couponCode", offer.getCode());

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
