/*
 * Saves the member's profile with a PUT to apiv3/account on the rewards API. The Account fields
 * plus a verification code go in a JSON body, and the access token goes in the query. Unlike the
 * v2 request it does not override getHeaders, so its headers come from JsonObjectRequest.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class UpdateAccountRequestV3 extends JsonObjectRequest<MessageResponse> {

    public UpdateAccountRequestV3(Account account, String verificationCode,
                                  Response.Listener<MessageResponse> responseListener,
                                  Response.ErrorListener errorListener) {
        super(Method.PUT, "apiv3/account",
                Query.requireAuthorization(),
                json(account, verificationCode), MessageResponse.class,
                responseListener, errorListener, "rewards");
    }

    /**
     * On any exception, a null account included, the error is printed and an empty object is
     * returned, so the PUT carries {}.
     */
    private static JSONObject json(Account account, String verificationCode) {
        try {
            JSONObject json = new JSONObject();
            json.put("mobileNumber", account.getMobileNumber());
            json.put("firstName", account.getFirstName());
            json.put("middleName", account.getMiddleName());
            json.put("lastName", account.getLastName());
            json.put("email", account.getEmail());
            // Formats with a fixed pattern under Locale.US; a null birthday becomes "" rather than
            // a missing key.
            json.put("birthday", account.getBirthday() != null
                    ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(account.getBirthday())
                    : "");
            // A null gender leaves the key out.
            json.put("gender", account.getGender() != null
                    ? account.getGender().toString().toUpperCase()
                    : null);
            json.put("address", account.getAddress());
            // A null code drops this key, as put does for every null value here.
            json.put("verificationCode", verificationCode);
            return json;

        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Passes the superclass result through unchanged.
     */
    @Override
    public VolleyError parseNetworkError(VolleyError volleyError) {
        return super.parseNetworkError(volleyError);
    }
}
