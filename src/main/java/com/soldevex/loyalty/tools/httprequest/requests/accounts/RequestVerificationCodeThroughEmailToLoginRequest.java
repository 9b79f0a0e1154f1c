/*
 * Requests a login verification code by POSTing an email address as a form-encoded body to
 * apiv1/login-email-vcode on the rewards API. The constructor keeps the email. getBody and
 * getBodyContentType then replace the JSON body with "email=…" bytes under a form content type.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class RequestVerificationCodeThroughEmailToLoginRequest extends JsonObjectRequest<MessageResponse> {

    /**
     * Kept for getBody, which builds the body on demand rather than in the constructor.
     */
    private final String email;

    public RequestVerificationCodeThroughEmailToLoginRequest(
            String email,
            Response.Listener<MessageResponse> responseListener,
            Response.ErrorListener errorListener) {
        super(Method.POST, "apiv1/login-email-vcode", null,
                new JSONObject(), MessageResponse.class,
                responseListener, errorListener, "rewards");

        this.email = email;
    }

    @Override
    public byte[] getBody() {
        Query query = Query.create("email", email);

        // A null email gives a null Query and so a null body.
        byte[] body = null;
        if (query != null) {
            try {
                body = query.toString().getBytes("utf-8");

            } catch (UnsupportedEncodingException uee) {
                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                        query.toString(), "utf-8");
                return null;
            }
        }
        return body;
    }

    /**
     * The form type matches the bytes from getBody; the empty JSONObject given to super is not
     * what this getBody sends.
     */
    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }
}
