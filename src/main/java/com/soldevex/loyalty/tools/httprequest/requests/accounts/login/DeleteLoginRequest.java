/*
 * Ends a login by DELETEing the authorization resource. The cached access token is appended to the
 * URL, and the caller's mobile number and pin are added to the JSON headers through
 * requireAuthorization.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts.login;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.util.Map;

import org.json.JSONObject;

public class DeleteLoginRequest extends JsonObjectRequest<MessageResponse> {

	/**
	 * Stored because getHeaders is called by Volley later, when the request is sent, not during
	 * construction.
	 */
	private final String mobileNumber;
	private final String pin;

	public DeleteLoginRequest(String mobileNumber, String pin, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
		// The access token is read from CacheManager when the request is built, not when it is
		// dispatched.
		super(Method.DELETE, "apiv1/authorization?accessToken=" + CacheManager.getAccessToken(), null, new JSONObject(), MessageResponse.class, listener, errorListener, "rewards");
		this.mobileNumber = mobileNumber;
		this.pin = pin;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return Headers.createJsonHeaders().requireAuthorization(mobileNumber, pin);
	}
}
