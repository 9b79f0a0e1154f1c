/*
 * Logs in with a mobile number and pin by POSTing the cached device id as JSON to the v2
 * authorization endpoint. The credentials travel in the headers built by requireAuthorization, and
 * the reply is parsed as a LoginResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts.login;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.LoginResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostLoginRequest extends JsonObjectRequest<LoginResponse> {

	/**
	 * Kept for getHeaders, which runs at send time after the constructor has finished.
	 */
	private final String mobileNumber;
	private final String pin;

	public PostLoginRequest(String mobileNumber, String pin, Response.Listener<LoginResponse> listener, Response.ErrorListener errorListener) {
		super(Method.POST, "apiv2/authorization", null, jsonDeviceId(), LoginResponse.class, listener, errorListener, "rewards");
		this.mobileNumber = mobileNumber;
		this.pin = pin;
	}

	/**
	 * Builds the body from the cached device id. On a JSONException it returns an empty object, so
	 * the login still proceeds without a deviceId.
	 */
	private static JSONObject jsonDeviceId() {
		try {
			JSONObject job = new JSONObject();
			job.put("deviceId", CacheManager.getDeviceId());
			return job;
		}
		catch (JSONException e) {
			e.printStackTrace();
			return new JSONObject();
		}
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return Headers.createJsonHeaders().requireAuthorization(mobileNumber, pin);
	}
}
