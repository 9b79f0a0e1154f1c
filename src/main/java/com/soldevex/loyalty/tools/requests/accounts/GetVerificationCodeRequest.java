/*
 * Asks apiv1/activation for a verification code for a mobile number that the caller passes in,
 * rather than one taken from the cache. The number is sent as a JSON body with JSON headers. The
 * query argument is null, so no authorization query is attached.
 */
package com.soldevex.loyalty.tools.requests.accounts;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.requests.Headers;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVerificationCodeRequest extends JsonObjectRequest<MessageResponse> {
    public GetVerificationCodeRequest(String mobileNumber, Response.Listener<MessageResponse> responseListener, Response.ErrorListener errorListener) {
        super(
                Method.POST,
                "apiv1/activation",
                null,
                GetVerificationCodeRequest.json(mobileNumber),
                MessageResponse.class,
                responseListener,
                errorListener,
                "rewards"
        );
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }

    /**
     * If put fails, a fresh empty object replaces the partial one, so the body becomes {}. A null
     * number also leaves the key out.
     */
    private static JSONObject json(String mobileNumber){
        JSONObject json;
        try {
            json = new JSONObject();
            json.put("mobileNumber", mobileNumber);
        } catch (JSONException e) {
            e.printStackTrace();
            json = new JSONObject();
        }
        return json;
    }
}
