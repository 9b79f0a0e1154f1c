/*
 * Links a Google token to the account identified by the cached mobile number via POST and parses
 * the reply as a MessageResponse. The body holds the cached access token, the Google token and a
 * fixed device type. It follows LinkFacebookRequest except for the path and the extra deviceType
 * field.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts.google;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.util.Map;

import org.json.JSONObject;

public class LinkGoogleRequest  extends JsonObjectRequest<MessageResponse>
{

    public LinkGoogleRequest(String googleAccessToken, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener)
    {
        // The cached mobile number is read once here, so the request targets whichever account was
        // cached at construction.
        super(Method.POST,"apiv1/account/" + CacheManager.getMobileNumber() + "/linkGoogle",
                null,
                json(googleAccessToken), MessageResponse.class, listener, errorListener, "rewards");
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }

    /**
     * Each put runs in order. On an exception the stack trace is printed and the partly built
     * object is still returned as the body.
     */
    private static JSONObject json(String googleAccessToken)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("accessToken", CacheManager.getAccessToken());
            json.put("googleAccessToken", googleAccessToken);
            json.put("deviceType", "ANDROID");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return json;

    }
}
