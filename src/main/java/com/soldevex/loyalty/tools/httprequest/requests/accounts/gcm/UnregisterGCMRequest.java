/*
 * Removes a push registration by sending DELETE to the account's gcmRegistration path, with the
 * registration id in the query instead of a body. Unlike registration, the mobile number comes
 * from the caller rather than from CacheManager.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts.gcm;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

public class UnregisterGCMRequest extends JsonObjectRequest<MessageResponse> {

	public UnregisterGCMRequest(String mobileNumber, String registrationId, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
		super(Method.DELETE, "apiv1/account/" + mobileNumber + "/gcmRegistration", makeQuery(registrationId), MessageResponse.class, listener, errorListener, "rewards");
	}

	/**
	 * Query.append joins the registrationId parameter with the authorization query, so both reach
	 * the server on one request.
	 */
	private static Query makeQuery(String registrationId) {
		return Query.append(
				Query.create("registrationId", registrationId),
				Query.requireAuthorization());
	}
}
