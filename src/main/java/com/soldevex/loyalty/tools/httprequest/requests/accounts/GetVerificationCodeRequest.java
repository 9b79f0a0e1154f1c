/*
 * Asks the rewards API for an activation code by POSTing {"mobileNumber": …} to apiv1/activation.
 * No query string is passed, so no access token goes with this call, and the reply is read as a
 * MessageResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVerificationCodeRequest extends JsonObjectRequest<MessageResponse> {

    public GetVerificationCodeRequest(String mobileNumber,
                                  Response.Listener<MessageResponse> responseListener,
                                  Response.ErrorListener errorListener) {
        super(Method.POST, "apiv1/activation", null,
                json(mobileNumber), MessageResponse.class,
                responseListener, errorListener, "rewards");
    }


    /**
     * A null mobile number makes put remove the key, giving {}; the JSONException branch also
     * falls back to an empty object.
     */
    private static JSONObject json(String mobileNumber) {
        try {
            JSONObject json = new JSONObject();
            json.put("mobileNumber", mobileNumber);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Only a JSON Content-Type header is returned, as a new map each call.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }
    
}
