/*
 * Sends a PIN change for the given msisdn as a POST whose path contains that number, with an empty
 * JSON body. The old and new PINs travel in the query, appended after the authorization
 * parameters.
 */
package com.soldevex.loyalty.tools.requests.accounts;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import org.json.JSONObject;

public class ChangePinRequest extends JsonObjectRequest<MessageResponse> {
    public ChangePinRequest(String msisdn, String oldPin, String newPin, Response.Listener<MessageResponse> responseListener,
                               Response.ErrorListener errorListener) {
        super(
                Method.POST,
                "apiv1/account/"+ msisdn +"/changeMobilePin",
                ChangePinRequest.makeQuery(oldPin, newPin),
                new JSONObject(),
                MessageResponse.class,
                responseListener,
                errorListener,
                "rewards"
        );
    }

    /**
     * The order is authorization first, then oldPin, then newPin. The code keeps the query
     * returned by each Query.append call and builds on that result.
     */
    private static Query makeQuery(String oldPin, String newPin){
        Query query = Query.requireAuthorization();
        query = Query.append(query, Query.create("oldPin", oldPin));
        query = Query.append(query, Query.create("newPin", newPin));
        return query;
    }

}
