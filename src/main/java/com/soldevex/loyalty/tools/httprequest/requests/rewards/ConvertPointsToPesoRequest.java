/*
 * Converts points for the signed-in account with a POST whose path joins "apiv1/account/", the
 * cached mobile number and the reward code. The body is a JSON object built from the two codes,
 * the query is Query.requireAuthorization(), and the reply is parsed as a MessageResponse for the
 * listener.
 */
package com.soldevex.loyalty.tools.httprequest.requests.rewards;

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

public class ConvertPointsToPesoRequest extends JsonObjectRequest<MessageResponse> {

    public ConvertPointsToPesoRequest(String rewardCode,
                                      String promoCode,
                                      String customPromoCode,
                                      Response.Listener<MessageResponse> listener,
                            Response.ErrorListener error) {
        // The mobile number is read once, at construction, so a later change in CacheManager does
        // not alter a request already built. With number M and reward code R the path is
        // "apiv1/account/M/R".
        super(Method.POST, "apiv1/account/" + CacheManager.getMobileNumber() + "/" + rewardCode,
                Query.requireAuthorization(), json(promoCode, customPromoCode), MessageResponse.class, listener, error, "rewards");
    }

    /**
     * customPromoCode is sent under the key "credits". A null value leaves its key out, because
     * JSONObject.put with null removes the mapping. On a JSONException the body becomes an empty
     * object rather than a half-filled one.
     */
    private static JSONObject json(String promoCode, String customPromoCode) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("productCode", promoCode);
            jsonObject.put("credits", customPromoCode);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }
}
