/*
 * Removes the Facebook sign-in from the given mobile number's account with a DELETE to
 * apiv1/account/<mobileNumber>/facebookSignIn. It sends the authorization query and an empty JSON
 * body and parses a MessageResponse, keeping the superclass's default headers.
 */
package com.soldevex.loyalty.tools.requests.accounts.login;

import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import org.json.JSONObject;

public class DeleteFbLoginRequest extends JsonObjectRequest<MessageResponse>{
	public DeleteFbLoginRequest(String mobileNumber, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
		super(Request.Method.DELETE, "apiv1/account/" + mobileNumber + "/facebookSignIn",
                Query.requireAuthorization(), new JSONObject(), MessageResponse.class, listener, errorListener, "rewards");
	}

}
