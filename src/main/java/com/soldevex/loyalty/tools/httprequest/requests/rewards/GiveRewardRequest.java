/*
 * Gives a reward product to another mobile number with a POST to "apiv3/account/<mobile
 * number>/giveReward", parsed as a MessageResponse. The sender's number is read from CacheManager
 * when the request is constructed.
 */
package com.soldevex.loyalty.tools.httprequest.requests.rewards;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GiveRewardRequest extends JsonObjectRequest<MessageResponse> {

    public GiveRewardRequest(String product,
                             String mobileNumberRecipient,
                             String message,
                             Response.Listener<MessageResponse> listener,
                             Response.ErrorListener error) {
        super(Method.POST, "apiv3/account/"+CacheManager.getMobileNumber()+"/giveReward",
                Query.requireAuthorization(), json(product, mobileNumberRecipient, message), MessageResponse.class, listener, error, "rewards");
    }

    /**
     * The product argument is sent under "productCode". Puts after a failing one are skipped while
     * earlier keys stay, and a null argument removes its key, since JSONObject.put with null drops
     * the mapping.
     */
    private static JSONObject json(String product,
                                   String mobileNumberRecipient,
                                   String message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("productCode", product);
            jsonObject.put("recipientMobileNumber",mobileNumberRecipient);
            jsonObject.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
