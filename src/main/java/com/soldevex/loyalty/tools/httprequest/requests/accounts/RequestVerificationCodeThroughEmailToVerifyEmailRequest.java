/*
 * Requests a code to verify a profile email by POSTing a form-encoded body to
 * apiv1/profile-email-vcode on the rewards API. The email is kept from the constructor. getBody
 * joins it with the cached mobile number each time it runs, so the number is read at send time
 * rather than at construction.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class RequestVerificationCodeThroughEmailToVerifyEmailRequest extends JsonObjectRequest<MessageResponse> {

    private final String email;

    public RequestVerificationCodeThroughEmailToVerifyEmailRequest(
            String email,
            Response.Listener<MessageResponse> responseListener,
            Response.ErrorListener errorListener) {
        super(Method.POST, "apiv1/profile-email-vcode", null,
                new JSONObject(), MessageResponse.class,
                responseListener, errorListener, "rewards");

        this.email = email;
    }

    @Override
    public byte[] getBody() {
        Query query = Query.create("email", email);
        // Gives "email=…&mobileNumber=…"; a null email leaves just the mobile number pair, and if
        // both are null the body is null.
        query = Query.append(query, Query.create("mobileNumber", CacheManager.getMobileNumber()));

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
     * Declares the form-encoded type of getBody's bytes, not JSON.
     */
    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }
}
