/*
 * Asks the "ecms" service for the account's purchases with a POST to "api/v1/purchases", parsing
 * the reply as an AccountCliqqShopResponse. The request data travels as query fields built by
 * makeQuery, and the headers carry a bearer token from CacheManager.
 */
package com.soldevex.loyalty.tools.httprequest.requests.rewards;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.AccountCliqqShopResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAccountCliqqShopRequest extends JsonObjectRequest<AccountCliqqShopResponse> {

    public GetAccountCliqqShopRequest(Response.Listener<AccountCliqqShopResponse> listener, Response.ErrorListener error) {
        super(Method.POST, "api/v1/purchases", makeQuery(), AccountCliqqShopResponse.class, listener, error, "ecms");
    }
    private static JSONObject json() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mobileNumber", CacheManager.getMobileNumber());
            jsonObject.put("deviceOrigin","CLIQQ");
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Both values are read when the request is constructed. mobileNumber is appended first and
     * deviceOrigin second.
     */
    private static Query makeQuery(){
        Query query = Query.create("mobileNumber",CacheManager.getMobileNumber());
        Query queryDeviceOrigin = Query.create("deviceOrigin", "CLIQQ");
        return Query.append(query,queryDeviceOrigin);
    }

    /**
     * Volley asks for headers when it sends the request, so the shop token is read then rather
     * than at construction. A null token yields the text "Bearer null".
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new Headers();
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Bearer " + CacheManager.getCliqqShopToken());
        return headers;
    }
}
