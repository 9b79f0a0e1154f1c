/*
 * Sends a POST that links a Facebook token to the account whose mobile number is cached in
 * CacheManager, and parses the reply as a MessageResponse. The path takes the cached mobile number
 * and the body takes the cached access token, both read at construction time. Both must therefore
 * be cached before the request is created, and later cache changes do not alter it.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts.facebook;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.util.Map;

import org.json.JSONObject;

public class LinkFacebookRequest extends JsonObjectRequest<MessageResponse>
{

    public LinkFacebookRequest(String facebookAccessToken, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
        // String concatenation turns a null cached mobile number into the text "null" inside the
        // path.
        super(Method.POST,"apiv1/account/" + CacheManager.getMobileNumber() + "/linkFacebook",
                null, json(facebookAccessToken), MessageResponse.class,
                listener,errorListener, "rewards");

    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }

    private static JSONObject json(String facebookAccessToken)
    {
        JSONObject json = new JSONObject();
        try
        {
            // The account's own access token goes in the body next to the Facebook token, and it
            // is not sent as a header.
            json.put("accessToken", CacheManager.getAccessToken());
            json.put("facebookAccessToken", facebookAccessToken);
        }
        catch (Exception e)
        {
            // On failure the stack trace is printed and whatever was put before the failure is
            // sent.
            e.printStackTrace();
        }
        return json;
    }
}
