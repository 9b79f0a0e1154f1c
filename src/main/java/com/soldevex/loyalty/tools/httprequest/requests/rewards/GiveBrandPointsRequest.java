/*
 * Transfers brand points from the signed-in account to another mobile number with a POST to
 * "apiv3/account/<mobile number>/giveBrandPoints". It sends points, point type, recipient and
 * message as JSON and parses the reply as a MessageResponse.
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

public class GiveBrandPointsRequest extends JsonObjectRequest<MessageResponse> {

    public GiveBrandPointsRequest(BigDecimal points,
                                  String pointType,
                                  String mobileNumberRecipient,
                                  String message,
                                  Response.Listener<MessageResponse> listener,
                            Response.ErrorListener error) {
        super(Method.POST, "apiv3/account/"+CacheManager.getMobileNumber()+"/giveBrandPoints",
                Query.requireAuthorization(), json(points,pointType,mobileNumberRecipient,message), MessageResponse.class, listener, error, "rewards");
    }

    /**
     * The object is created before the try, so if a put throws, the keys already put stay, later
     * ones are skipped, and that partial object is still sent. A null argument drops its key,
     * because JSONObject.put with a null value removes the mapping.
     */
    private static JSONObject json(BigDecimal points,
                                   String pointType,
                                   String mobileNumberRecipient,
                                   String message) {
        JSONObject jsonObject = new JSONObject();
        try {
            // points is stored as the BigDecimal number itself, not converted to a string first.
            jsonObject.put("points", points);
            jsonObject.put("pointType", pointType);
            jsonObject.put("recipientMobileNumber",mobileNumberRecipient);
            jsonObject.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
