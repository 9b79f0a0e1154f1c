/*
 * Registers a GCM registration id for the cached mobile number with a POST to
 * apiv1/account/<number>/gcmRegistration, passing "rewards" and expecting a MessageResponse.
 * Authorization goes in the query from Query.requireAuthorization, the id goes in the JSON body
 * built by json, and getHeaders supplies the JSON header set.
 */
package com.soldevex.loyalty.tools.requests.accounts.gcm;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.Headers;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterGCMRequest extends JsonObjectRequest<MessageResponse>{
	public RegisterGCMRequest(String registrationId, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, "apiv1/account/" + CacheManager.getMobileNumber()
                + "/gcmRegistration", Query.requireAuthorization(), json(registrationId),
                MessageResponse.class, listener, errorListener, "rewards");
    }
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }

    private static JSONObject json(String registrationId) {
        JSONObject j;
        try {
			// On a JSONException the body falls back to a new empty object, so the request still
			// goes out, carrying {}.
			j = new JSONObject().put("registrationId", registrationId);
		} catch (JSONException e) {
			e.printStackTrace();
			j = new JSONObject();
		}
        return j;
    }
}
