/*
 * Logs in with a mobile number and PIN by POSTing an empty JSON body to apiv1/authorization and
 * parsing a LoginResponse. The credentials go only into the headers that getHeaders builds,
 * through the same requireAuthorization call that DeleteLoginRequest uses.
 */
package com.soldevex.loyalty.tools.requests.accounts.login;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.requests.Headers;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.LoginResponse;

import java.util.Map;

import org.json.JSONObject;

public class PostLoginRequest extends JsonObjectRequest<LoginResponse>{

    /**
     * Held for getHeaders rather than placed in the body or URL.
     */
    private final String mobileNumber;
    private final String pin;
    public PostLoginRequest(String mobileNumber, String pin, 
                          Response.Listener<LoginResponse> listener, Response.ErrorListener errorListener)
    {
        super(Request.Method.POST, "apiv1/authorization", null, new JSONObject(), LoginResponse.class, listener, errorListener, "rewards");
        this.mobileNumber = mobileNumber;
        this.pin = pin;
    }
    
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders().requireAuthorization(mobileNumber, pin);
    }

}
