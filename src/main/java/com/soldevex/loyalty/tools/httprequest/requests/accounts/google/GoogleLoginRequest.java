/*
 * POSTs a Google access token to the Google sign-in endpoint and expects a GoogleLoginResponse.
 * The body adds a fixed device type and the device id read from CacheManager at construction. A
 * null query is passed, and headers come from Headers.createJsonHeaders().
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts.google;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.GoogleLoginResponse;

import java.util.Map;

import org.json.JSONObject;

public class GoogleLoginRequest extends JsonObjectRequest<GoogleLoginResponse>
{

    public GoogleLoginRequest(String googleAccessToken, Response.Listener<GoogleLoginResponse> listener, Response.ErrorListener errorlistener)
    {
        super(Method.POST,"apiv2/googleSignIn",
                null, json(googleAccessToken), GoogleLoginResponse.class, listener,
                errorlistener, "rewards");
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }

    /**
     * Fields are put in order. An exception after the first put leaves the earlier fields in
     * place, and that partial object is returned after the stack trace is printed.
     */
    private static JSONObject json(String googleAccessToken)
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("googleAccessToken", googleAccessToken);
            // The deviceType is always the literal ANDROID, a field that the Facebook sign-in body
            // does not carry.
            json.put("deviceType", "ANDROID");
            json.put("deviceId", CacheManager.getDeviceId());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        return json;
    }
}
