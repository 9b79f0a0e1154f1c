/*
 * Registers a card number for an account by POSTing to apiv1/addCard, with the account's identity
 * and profile fields copied into a JSON body. Unlike the other requests in this package, the body
 * is built from the passed Account rather than from CacheManager.
 */
package com.soldevex.loyalty.tools.requests.rewards.cards;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.requests.Headers;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.util.Map;

import org.json.JSONObject;

public class AddCardRequest extends JsonObjectRequest<MessageResponse> {
    public AddCardRequest(Account account, String cardNumber, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "apiv1/addCard", null, json(account, cardNumber), MessageResponse.class, listener, errorListener, "rewards");
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }

    /**
     * Catches any Exception, not only JSONException, so a null account or a failure in
     * DateUtils.birthdayToString also ends up here; in that case null is returned and handed to
     * the superclass as the body.
     */
    private static JSONObject json(Account account, String cardNumber) {
        JSONObject jObject;
        try {

            jObject = new JSONObject();
            jObject.put("mobileNumber", account.getMobileNumber());
            jObject.put("accessToken", account.getAccessToken());
            jObject.put("cardNumber", cardNumber);
            jObject.put("firstName", account.getFirstName());
            jObject.put("lastName", account.getLastName());
            jObject.put("email", account.getEmail());
            jObject.put("birthday", DateUtils.birthdayToString(account.getBirthday()));
            // The account's gender is sent under the key sex.
            jObject.put("sex", account.getGender());
            jObject.put("address", account.getAddress());
        } catch (Exception e) {
            e.printStackTrace();
            jObject = null;
        }

        return jObject;
    }
}
