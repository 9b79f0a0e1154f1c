/*
 * Sends a POST with a JSON body of productCode and credits to an account-specific path under the
 * "rewards" tag, and parses the reply as a MessageResponse.
 */
package com.soldevex.loyalty.tools.requests.rewards;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.Headers;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConvertPointsToPesoRequest extends JsonObjectRequest<MessageResponse> {
    public ConvertPointsToPesoRequest(String productCode, String credits,
                                      Response.Listener<MessageResponse> successListener,
                                      Response.ErrorListener errorListener) {
        // The path is built when the request is constructed, so it uses the mobile number cached
        // at that moment; the authorization query comes from Query.requireAuthorization.
        super(
            Method.POST,
            "apiv1/account/" + CacheManager.getMobileNumber() + "/points-to-peso",
            Query.requireAuthorization(),
            json(productCode, credits),
            MessageResponse.class,
            successListener,
            errorListener,
            "rewards"
        );
    }

    /**
     * If a put fails, the half-filled object is dropped and an empty one is sent instead, so
     * building the body never throws here.
     */
    private static JSONObject json(String productCode, String credits) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("productCode", productCode);
            jsonObject.put("credits", credits);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }
}
