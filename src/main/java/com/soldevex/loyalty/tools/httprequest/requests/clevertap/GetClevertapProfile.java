/*
 * Builds a GET for a CleverTap profile whose identity is the cached mobile number, decoded into
 * ClevertapProfileResponse. The constructor fixes the URL and a JSON body built by json(), and
 * getHeaders adds the JSON content type and a bearer token from the cache.
 */
package com.soldevex.loyalty.tools.httprequest.requests.clevertap;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.clevertap.ClevertapProfileResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetClevertapProfile extends JsonObjectRequest<ClevertapProfileResponse> {

    /**
     * The mobile number is read once, at construction; a null number would appear in the URL as
     * the text null.
     */
    public GetClevertapProfile(Response.Listener<ClevertapProfileResponse> response, Response
            .ErrorListener
            error) {
        super(Method.GET,
                "https://api.clevertap.com/1/profile.json?identity=" + CacheManager.getMobileNumber(), null,
                json(),ClevertapProfileResponse.class,
                response, error, "Clevertap");
    }

    private static JSONObject json() {
        JSONObject json = new JSONObject();

        try {
            json = json.put("X-CleverTap-Account-Id", R.string.CLEVERTAP_ACCOUNT_ID);
            json = json.put("X-CleverTap-Passcode", "passcode here");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();

        // The wallet token is read each time headers are built, so it reflects the cache at send
        // time rather than at construction.
        String bearerToken = "Bearer " + CacheManager.getWalletRopcToken();

        headers.put("Content-Type", "application/json");
        headers.put("Authorization", bearerToken);

        return headers;
    }
}
