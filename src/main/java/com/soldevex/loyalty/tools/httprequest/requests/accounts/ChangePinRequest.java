/*
 * Sends a PIN change for the given mobile number to the rewards API as a POST whose parameters all
 * travel in the query string, with an empty JSON body, and delivers the reply as a
 * MessageResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import org.json.JSONObject;

public class ChangePinRequest extends JsonObjectRequest<MessageResponse> {

    public ChangePinRequest(String mobileNumber,
                            String oldPin, String newPin,
                            Response.Listener<MessageResponse> responseListener,
                            Response.ErrorListener errorListener) {
        super(Method.POST, "apiv1/account/" + mobileNumber + "/changeMobilePin",
                makeQuery(oldPin, newPin), new JSONObject(), MessageResponse.class,
                responseListener, errorListener, "rewards");
    }

    /**
     * Order is accessToken, oldPin, newPin; a null in any one drops only that pair, so a null
     * token yields "oldPin=…&newPin=…".
     */
    private static Query makeQuery(String oldPin, String newPin) {
        Query query = Query.requireAuthorization();
        query = Query.append(query, Query.create("oldPin", oldPin));
        query = Query.append(query, Query.create("newPin", newPin));

        return query;
    }

}
