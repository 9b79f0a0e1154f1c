/*
 * Saves edits to an account with a PUT to apiv2/account/, sending the profile as JSON with JSON
 * headers and the authorization query. The json method copies the mobile number, names, email,
 * birthday, gender and address from the Account. The birthday becomes a formatted string and the
 * gender an uppercased name. Any exception while building the body replaces it with an empty
 * object, so a failed build still sends a request.
 */
package com.soldevex.loyalty.tools.requests.accounts;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.Headers;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class UpdateAccountRequest extends JsonObjectRequest<MessageResponse> {
    public UpdateAccountRequest(Account account, Response.Listener<MessageResponse> responseListener, Response.ErrorListener errorListener) {
        super(
                Method.PUT,
                "apiv2/account/",
                Query.requireAuthorization(),
                UpdateAccountRequest.json(account),
                MessageResponse.class,
                responseListener,
                errorListener,
                "rewards"
        );
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }

    /**
     * This only delegates to the parent and leaves error parsing unchanged.
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        return super.parseNetworkError(volleyError);
    }

    private static JSONObject json(Account account) {
        JSONObject json;
        try {
            json = new JSONObject();
            json.put("mobileNumber", account.getMobileNumber());
            json.put("firstName", account.getFirstName());
            json.put("middleName", account.getMiddleName());
            json.put("lastName", account.getLastName());
            json.put("email", account.getEmail());

            // A null birthday is sent as an empty string, not omitted. With the pattern below, 17
            // May 1990 at midnight becomes "1990-05-17 00:00:00" in the device's default time
            // zone.
            String date = "";
            if(account.getBirthday() != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                date = sdf.format(account.getBirthday());
            }

            json.put("birthday", date);
            // A missing gender is left out of the body.
            if(account.getGender() != null) {
                // toUpperCase() uses the default locale; a gender whose toString is "female" is
                // sent as "FEMALE".
                json.put("gender", account.getGender().toString().toUpperCase());
            }
            json.put("address", account.getAddress());

        }catch (Exception e){
            e.printStackTrace();
            json = new JSONObject();
        }
        return json;
    }
}
