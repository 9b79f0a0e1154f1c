/*
 * Posts a reward gift to a recipient with a message, naming the product by its code. The request
 * carries a JSON body, an authorization query and the "rewards" tag, and the reply is a
 * MessageResponse.
 */
package com.soldevex.loyalty.tools.requests.rewards;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GiveRewardRequest extends JsonObjectRequest<MessageResponse> {
    public GiveRewardRequest(
            String productCode,
            String recipientMobileNumber,
            String message,
            Response.Listener<MessageResponse> successListener,
            Response.ErrorListener errorListener)
    {
        // The path embeds the sender's number, read from CacheManager when the request is
        // constructed.
        super(Method.POST,
                "apiv3/account/" + CacheManager.getMobileNumber() + "/giveReward",
                Query.requireAuthorization(),
                json(productCode, recipientMobileNumber, message),
                MessageResponse.class,
                successListener,
                errorListener,
                "rewards"
        );
    }

    private static JSONObject json(String productCode, String recipientMobileNumber, String message) {
        // A JSON error is printed and the partly filled object is still sent; null arguments leave
        // their keys out.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("productCode", productCode);
            jsonObject.put("recipientMobileNumber", recipientMobileNumber);
            jsonObject.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
