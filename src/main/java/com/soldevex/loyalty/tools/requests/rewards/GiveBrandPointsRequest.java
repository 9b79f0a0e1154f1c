/*
 * Posts a brand-point transfer from the cached account to a recipient. The JSON body holds points,
 * pointType, the recipient number and a message, with an authorization query and the "rewards"
 * tag. The reply is a MessageResponse.
 */
package com.soldevex.loyalty.tools.requests.rewards;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class GiveBrandPointsRequest extends JsonObjectRequest<MessageResponse>{
    public GiveBrandPointsRequest(
            BigDecimal points,
            String pointType,
            String recipientMobileNumber,
            String message,
            Response.Listener<MessageResponse> successListener,
            Response.ErrorListener errorListener)
    {
        // The sender's number is fixed into the path when the request is constructed.
        super(Method.POST,
                "apiv3/account/" + CacheManager.getMobileNumber() + "/giveBrandPoints",
                Query.requireAuthorization(),
                json(points, pointType, recipientMobileNumber, message),
                MessageResponse.class,
                successListener,
                errorListener,
                "rewards"
        );
    }

    private static JSONObject json(BigDecimal points, String pointType, String recipientMobileNumber, String message) {
        // The object is created before the try, so a failing put leaves the fields already added
        // in place rather than an empty object. Under org.json a null value removes the key, so a
        // null message is left out.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("points", points);
            jsonObject.put("pointType", pointType);
            jsonObject.put("recipientMobileNumber", recipientMobileNumber);
            jsonObject.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
