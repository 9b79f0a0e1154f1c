/*
 * Sends a Facebook sign-in as a POST to apiv1/facebookSignIn, passing "rewards" and parsing the
 * reply as FBLoginResponse for the listener. The JSON body is built once by json from the token.
 * getHeaders swaps the default headers for the JSON set from Headers.
 */
package com.soldevex.loyalty.tools.requests.accounts.facebook;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.requests.Headers;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.FBLoginResponse;

import java.util.Map;

import org.json.JSONObject;

public class FbLoginRequest extends JsonObjectRequest<FBLoginResponse>{
	
	public FbLoginRequest(String fbToken, Response.Listener<FBLoginResponse> listener, Response.ErrorListener errorListener) {
		super(Request.Method.POST, "apiv1/facebookSignIn", null, json(fbToken),
				FBLoginResponse.class, listener, errorListener, "rewards");
		
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return Headers.createJsonHeaders();
	}

	/**
	 * The scopes value is put as one plain string, not as a JSON array. If a put throws, the stack
	 * trace is printed and the object is still returned with whatever fields were set before the
	 * failure.
	 */
	private static JSONObject json(String fbToken) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("scopes","['account_read', 'account_redeem', 'account_pass']");
			jsonObject.put("facebookAccessToken",fbToken);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
