/*
 * Saves the member's profile with a PUT to apiv2/account/ on the rewards API. json copies the
 * Account fields into the body, the access token rides in the query, and only a JSON Content-Type
 * header is sent. The mobile number goes in the body, not the path.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class UpdateAccountRequest extends JsonObjectRequest<MessageResponse> {

    public UpdateAccountRequest(Account account,
                                Response.Listener<MessageResponse> responseListener,
                                Response.ErrorListener errorListener) {
        super(Method.PUT, "apiv2/account/",
                Query.requireAuthorization(),
                json(account), MessageResponse.class,
                responseListener, errorListener, "rewards");
    }

    /**
     * Any exception while filling, a null account included, is printed and answered with an empty
     * object, so the PUT still goes out with {}. Null string fields other than birthday drop their
     * key, since JSONObject.put with null removes the mapping.
     */
    private static JSONObject json(Account account) {
        try {
            JSONObject json = new JSONObject();
            json.put("mobileNumber", account.getMobileNumber());
            json.put("firstName", account.getFirstName());
            json.put("middleName", account.getMiddleName());
            json.put("lastName", account.getLastName());
            json.put("email", account.getEmail());
            // Uses the pattern "yyyy-MM-dd HH:mm:ss" with Locale.US so the digits stay ASCII
            // whatever the device locale; a missing birthday is sent as "" rather than left out.
            json.put("birthday", account.getBirthday() != null
                    ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(account.getBirthday())
                    : "");
            // A member who never chose a gender sends none.
            json.put("gender", account.getGender() != null ? account.getGender().toString().toUpperCase() : null);
            json.put("address", account.getAddress());
            return json;

        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Each call returns a new map holding only the JSON Content-Type.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }

    /**
     * Returns the superclass result unchanged.
     */
    @Override
    public VolleyError parseNetworkError(VolleyError volleyError) {
        return super.parseNetworkError(volleyError);
    }
}
