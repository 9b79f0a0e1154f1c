/*
 * Ends a session with a DELETE to apiv1/authorization, expecting a MessageResponse. The cached
 * access token is joined straight into the path string rather than built with Query. The caller's
 * mobile number and PIN are added to the JSON headers.
 */
package com.soldevex.loyalty.tools.requests.accounts.login;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.requests.Headers;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.util.Map;

import org.json.JSONObject;

public class DeleteLoginRequest extends JsonObjectRequest<MessageResponse> {


    /**
     * Kept in fields because getHeaders needs them, and Volley calls it only when the request is
     * executed, after the constructor has returned.
     */
    private final String mobileNumber;
    private final String pin;
    public DeleteLoginRequest(String mobileNumber, String pin,
            Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.DELETE,"apiv1/authorization?accessToken=" + CacheManager.getAccessToken(), null, new JSONObject(), MessageResponse.class, listener, errorListener, "rewards");
        this.mobileNumber = mobileNumber;
        this.pin = pin;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders().requireAuthorization(mobileNumber, pin);
    }

}
