/*
 * Logs in with an email and a verification code by POSTing them form-encoded. An empty JSON object
 * is passed to super, but getBody and getBodyContentType are overridden, so the form body is what
 * is sent.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts.login;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.LoginResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class LoginThroughEmailRequest extends JsonObjectRequest<LoginResponse> {

	private final String email;
	private final String pin;

	/**
	 * Email and pin are kept as fields because getBody builds the body from them each time it is
	 * called.
	 */
	public LoginThroughEmailRequest(String email, String pin, Response.Listener<LoginResponse> listener, Response.ErrorListener errorListener) {
		super(Method.POST, "apiv1/email-login", null, new JSONObject(), LoginResponse.class, listener, errorListener, "rewards");
		this.email = email;
		this.pin = pin;
	}


	@Override
	public byte[] getBody() {
		// The two parameters are merged into one Query, and its toString() text becomes the body
		// bytes.
		Query query = Query.append(
				Query.create("email", email),
				Query.create("verificationCode", pin));
		// If Query.append yields null, null is returned and the request is sent without a body.
		if (query == null) {
			return null;
		}
		String encoding = "utf-8";
		try {
			return query.toString().getBytes(encoding);
		}
		catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this branch logs via wtf and
			// returns null, which means no body is sent.
			VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", query.toString(), encoding);
			return null;
		}
	}

	@Override
	public String getBodyContentType() {
		// Declares form encoding in UTF-8 to match the bytes produced by getBody.
		return "application/x-www-form-urlencoded; charset=UTF-8";
	}

}
