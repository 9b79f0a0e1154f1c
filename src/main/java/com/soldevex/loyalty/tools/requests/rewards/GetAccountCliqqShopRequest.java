/*
 * Posts to the purchases endpoint of the "ecms" service. It sends the cached mobile number and a
 * fixed device origin as query parameters and a bearer token in the headers. The reply is parsed
 * as an AccountCliqqShopResponse.
 */
package com.soldevex.loyalty.tools.requests.rewards;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.Headers;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.AccountCliqqShopResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAccountCliqqShopRequest extends JsonObjectRequest<AccountCliqqShopResponse> {

    public GetAccountCliqqShopRequest(
            Response.Listener<AccountCliqqShopResponse> successListener, Response.ErrorListener errorListener
    ) {
        super(Method.POST, "api/v1/purchases", makeQuery(), AccountCliqqShopResponse.class, successListener, errorListener, "ecms");
    }

    /**
     * Builds the same two fields as a JSON object; on a JSON error it falls back to an empty
     * object.
     */
    private static JSONObject json() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("mobileNumber", CacheManager.getMobileNumber());
            jsonObject.put("deviceOrigin", "CLIQQ");
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    private static Query makeQuery() {
        // The mobile number is read once, when the request is constructed.
        Query query = Query.create("mobileNumber", CacheManager.getMobileNumber());
        query = Query.append(query, Query.create("deviceOrigin", "CLIQQ"));

        return query;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Headers headers = new Headers();

        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Bearer " + CacheManager.getCliqqShopToken());
        return headers;
    }
}
