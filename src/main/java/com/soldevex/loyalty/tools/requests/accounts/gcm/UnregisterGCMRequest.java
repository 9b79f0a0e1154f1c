/*
 * Removes a GCM registration with a DELETE to apiv1/account/<mobileNumber>/gcmRegistration,
 * sending the id as a query parameter instead of a body. Unlike registration, the mobile number
 * comes from the caller rather than the cache.
 */
package com.soldevex.loyalty.tools.requests.accounts.gcm;

import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

public class UnregisterGCMRequest extends JsonObjectRequest<MessageResponse>{
	public UnregisterGCMRequest(String mobileNumber, String registrationId, 
            Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) 
    {
        super(Request.Method.DELETE, "apiv1/account/" + mobileNumber + "/gcmRegistration",
        		makeQuery(registrationId), MessageResponse.class, 
        		listener, errorListener, "rewards");
    }

    /**
     * registrationId is placed first, and the authorization parameters are appended after it.
     */
    private static Query makeQuery(String registrationId) {
        Query query = Query.create("registrationId", registrationId);
        return Query.append(query, Query.requireAuthorization());
    }
}
