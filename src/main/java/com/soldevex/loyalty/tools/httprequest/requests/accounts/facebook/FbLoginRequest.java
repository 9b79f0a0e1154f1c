/*
 * Builds a Volley POST to the Facebook sign-in endpoint and parses the reply into FBLoginResponse.
 * The JSON body holds the caller's Facebook token, a fixed scopes value and the device id from
 * CacheManager. The static json helper assembles the body during construction, so the device id is
 * read when the request is created, not when it is sent.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts.facebook;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.FBLoginResponse;

import java.util.Map;

import org.json.JSONObject;

public class FbLoginRequest extends JsonObjectRequest<FBLoginResponse>
{

    public FbLoginRequest(String facebookAccessToken, Response.Listener<FBLoginResponse> listener, Response.ErrorListener errorListener)
    {
        // json(...) must be static because it runs inside the super call, before the instance
        // exists; null is passed where other requests pass an authorization query.
        super(Method.POST,"apiv2/facebookSignIn", null, json(facebookAccessToken), FBLoginResponse.class,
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
            // The scopes value is put as one string whose text looks like a list, so it is
            // serialized as a JSON string rather than a JSON array.
            json.put("scopes", "['account_read', 'account_redeem', 'account_pass']");
            json.put("facebookAccessToken", facebookAccessToken);
            json.put("deviceId",CacheManager.getDeviceId());
        }
        catch (Exception e)
        {
            // A failed put is only printed, and the partly filled object is still returned and
            // sent.
            e.printStackTrace();
        }

        return json;
    }
}
