/*
 * Saves an account profile through apiv3/account with a PUT that sends the same fields as the
 * apiv2 update plus a verification code. The mobile number travels in the body, so the path holds
 * no number, and the query comes from Query.requireAuthorization(). Unlike UpdateAccountRequest,
 * it does not override getHeaders, so the headers are whatever the parent supplies.
 */
package com.soldevex.loyalty.tools.requests.accounts;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class UpdateAccountRequestV3 extends JsonObjectRequest<MessageResponse> {
    public UpdateAccountRequestV3(Account account, String verificationCode, Response.Listener<MessageResponse> responseListener, Response.ErrorListener errorListener) {
        super(
                Method.PUT,
                "apiv3/account",
                Query.requireAuthorization(),
                UpdateAccountRequestV3.json(account, verificationCode),
                MessageResponse.class,
                responseListener,
                errorListener,
                "rewards"
        );
    }

    /**
     * The pin parameter receives the constructor's verificationCode and is sent under the key
     * verificationCode.
     */
    private static JSONObject json(Account account, String pin) {
        JSONObject json;
        try {
            json = new JSONObject();
            json.put("mobileNumber", account.getMobileNumber());
            json.put("firstName", account.getFirstName());
            json.put("middleName", account.getMiddleName());
            json.put("lastName", account.getLastName());
            json.put("email", account.getEmail());

            // Birthday handling matches the apiv2 request. A null date sends an empty string; a
            // set date uses yyyy-MM-dd HH:mm:ss in the US locale and the default time zone.
            String date = "";
            if(account.getBirthday() != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                date = sdf.format(account.getBirthday());
            }

            json.put("birthday", date);
            // A missing gender is left out. Any other failure makes the catch replace the entire
            // body with an empty object.
            if (account.getGender() != null) {
                json.put("gender", account.getGender().toString().toUpperCase());
            }
            json.put("address", account.getAddress());
            json.put("verificationCode", pin);

        }catch (Exception e){
            e.printStackTrace();
            json = new JSONObject();
        }
        return json;
    }

    /**
     * This delegates unchanged to the parent's error parsing.
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        return super.parseNetworkError(volleyError);
    }
}
