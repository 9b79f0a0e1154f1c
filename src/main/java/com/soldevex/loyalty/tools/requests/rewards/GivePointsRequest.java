/*
 * Posts a point transfer to a recipient. The JSON body holds points, the recipient number and a
 * message, on a path built from the cached mobile number, with authorization query parameters. The
 * reply is a MessageResponse.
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

public class GivePointsRequest extends JsonObjectRequest<MessageResponse> {
    public GivePointsRequest(
            BigDecimal points,
            String recipientMobileNumber,
            String message,
            Response.Listener<MessageResponse> successListener,
            Response.ErrorListener errorListener)
    {
        super(Method.POST,
                "apiv2/account/" + CacheManager.getMobileNumber() + "/givePoints",
                Query.requireAuthorization(),
                json(points, recipientMobileNumber, message),
                MessageResponse.class,
                successListener,
                errorListener,
                "rewards"
        );
    }

    private static JSONObject json(BigDecimal points, String recipientMobileNumber, String message) {
        // Fields added before a JSON error stay in the object that is sent; a null argument leaves
        // its key out.
        JSONObject jsonObject = new JSONObject();
        try {
            // The BigDecimal is stored as a number, not as text.
            jsonObject.put("points", points);
            jsonObject.put("recipientMobileNumber", recipientMobileNumber);
            jsonObject.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
