/*
 * Logs in with an email address and verification code by POSTing to apiv1/email-login, expecting a
 * LoginResponse. The empty JSONObject passed to the superclass is not the payload.
 * getBodyContentType and getBody are overridden, so Volley sends the two fields built with Query
 * as UTF-8 form data instead.
 */
package com.soldevex.loyalty.tools.requests.accounts.login;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.LoginResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class LoginThroughEmailRequest extends JsonObjectRequest<LoginResponse>{
	private final String email;
    private final String pin;

    public LoginThroughEmailRequest(String email, String pin, Response.Listener<LoginResponse> listener, Response.ErrorListener errorListener)
    {
        super(Request.Method.POST, "apiv1/email-login", null, new JSONObject(), LoginResponse.class, listener, errorListener, "rewards");
        this.email = email;
        this.pin = pin;
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    @Override
    public byte[] getBody() {
        // email is placed first, then verificationCode, which takes its value from pin, is
        // appended after it.
        Query query = Query.create("email", email);
        query = Query.append(query, Query.create("verificationCode", pin));
        byte[] body = null;
        if (query != null) {
            try {
                // If the conversion throws, body stays null and the request carries no body. The
                // catch is needed only because getBytes(String) declares
                // UnsupportedEncodingException.
                body = query.toString().getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", query.toString(), "utf-8");
            }
        }
        return body;
    }
}
