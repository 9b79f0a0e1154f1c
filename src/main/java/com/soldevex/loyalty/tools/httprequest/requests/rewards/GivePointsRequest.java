/*
 * Sends points from the signed-in account to another number with a POST to "apiv2/account/<mobile
 * number>/givePoints", using a JSON body and parsing a MessageResponse. Unlike the brand-points
 * request it carries no point type.
 */
package com.soldevex.loyalty.tools.httprequest.requests.rewards;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class GivePointsRequest extends JsonObjectRequest<MessageResponse> {

    public GivePointsRequest(BigDecimal points,
                             String mobileNumberRecipient,
                             String message,
                             Response.Listener<MessageResponse> listener,
                            Response.ErrorListener error) {
        super(Method.POST, "apiv2/account/"+CacheManager.getMobileNumber()+"/givePoints",
                Query.requireAuthorization(), json(points, mobileNumberRecipient, message), MessageResponse.class, listener, error, "rewards");
    }

    /**
     * A failing put stops the remaining puts, but the keys set so far are kept and returned. Null
     * values leave their keys out.
     */
    private static JSONObject json(BigDecimal points,
                                   String mobileNumberRecipient,
                                   String message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("points", points);
            jsonObject.put("recipientMobileNumber", mobileNumberRecipient);
            jsonObject.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
