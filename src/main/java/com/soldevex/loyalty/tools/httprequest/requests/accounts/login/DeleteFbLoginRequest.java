/*
 * Sends a DELETE to the account's facebookSignIn path with the authorization query and an empty
 * JSON body, and reports the server's MessageResponse. It does not override getHeaders, so headers
 * come from JsonObjectRequest.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts.login;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import org.json.JSONObject;

public class DeleteFbLoginRequest  extends JsonObjectRequest<MessageResponse>{

    public DeleteFbLoginRequest(String mobileNumber, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
        super(Method.DELETE, "apiv1/account/" + mobileNumber + "/facebookSignIn", Query.requireAuthorization(),
                new JSONObject(), MessageResponse.class, listener, errorListener, "rewards");
    }
}
