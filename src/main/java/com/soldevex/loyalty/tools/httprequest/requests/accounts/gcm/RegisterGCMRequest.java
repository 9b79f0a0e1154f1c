/*
 * POSTs a push registration id to the gcmRegistration path of the account whose mobile number is
 * cached, with the query from Query.requireAuthorization() and JSON headers. Both the path and the
 * body are fixed when the request is built.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts.gcm;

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

public class RegisterGCMRequest extends JsonObjectRequest<MessageResponse> {

	public RegisterGCMRequest(String registrationId, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
		super(Method.POST, "apiv1/account/" + CacheManager.getMobileNumber() + "/gcmRegistration", Query.requireAuthorization(),
				json(registrationId), MessageResponse.class, listener, errorListener, "rewards");
	}

	/**
	 * Chains put onto a fresh object. If a JSONException occurs, the stack trace is printed and an
	 * empty object is returned, so the request still goes out without a registrationId.
	 */
	private static JSONObject json(String registrationId) {
		try {
			return new JSONObject()
					.put("registrationId", registrationId);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return new JSONObject();
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// These headers replace whatever JsonObjectRequest would supply by default.
		return Headers.createJsonHeaders();
	}
}
