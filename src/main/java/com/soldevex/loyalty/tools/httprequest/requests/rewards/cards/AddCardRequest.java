/*
 * Builds a POST to the rewards service's add-card path. Its JSON body pairs a card number with the
 * account's contact details and access token, and the reply is read as a MessageResponse. The body
 * is built once, in the constructor, by json. getHeaders returns the JSON headers from Headers
 * instead of the inherited ones.
 */
package com.soldevex.loyalty.tools.httprequest.requests.rewards.cards;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.util.Map;

import org.json.JSONObject;

public class AddCardRequest extends JsonObjectRequest<MessageResponse> {

    public AddCardRequest(Account account, String cardNumber, Response.Listener<MessageResponse> listener, Response.ErrorListener error) {
        super(Method.POST, "apiv1/addCard", null, json(account, cardNumber), MessageResponse.class, listener, error, "rewards");
    }

    /**
     * Any exception while filling the object, including one from a getter on a null account, is
     * printed, and the whole body becomes null rather than a partly filled object.
     */
    private static JSONObject json(Account account, String cardNumber) {
        try {
            final JSONObject object = new JSONObject();
            object.put("mobileNumber",  account.getMobileNumber());
            object.put("accessToken",   account.getAccessToken());
            object.put("cardNumber",    cardNumber);
            object.put("firstName",     account.getFirstName());
            object.put("lastName",      account.getLastName());
            object.put("email",         account.getEmail());
            // The birthday goes through DateUtils.birthdayToString rather than being put as is,
            // and the gender value is sent under the key sex.
            object.put("birthday",      DateUtils.birthdayToString(account.getBirthday()));
            object.put("sex",           account.getGender());
            object.put("address",       account.getAddress());
            return object;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }

}
