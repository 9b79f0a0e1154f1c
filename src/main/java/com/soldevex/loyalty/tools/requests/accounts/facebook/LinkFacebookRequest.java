/*
 * Links a Facebook account to the cached user with a POST to apiv1/account/<mobile
 * number>/linkFacebook, parsing a MessageResponse. The mobile number in the path and the access
 * token in the body are both read from CacheManager while the request is being built, so the cache
 * must hold them before construction.
 */
package com.soldevex.loyalty.tools.requests.accounts.facebook;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.requests.Headers;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.util.Map;

import org.json.JSONObject;

public class LinkFacebookRequest extends JsonObjectRequest<MessageResponse>{
	public LinkFacebookRequest(String fbToken, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, "apiv1/account/" +CacheManager.getMobileNumber()+"/linkFacebook", null, json(fbToken),
        		MessageResponse.class, listener, errorListener, "rewards");
    }

    @Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return Headers.createJsonHeaders();
	}

	/**
	 * A failed put is only logged, so the body may hold just the fields set before it.
	 */
	private static JSONObject json(String fbToken) {
		JSONObject jsonObject = new JSONObject();
		try {
		   jsonObject.put("accessToken",CacheManager.getAccessToken());
		   jsonObject.put("facebookAccessToken",fbToken);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
