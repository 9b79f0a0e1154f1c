/*
 * Loads the member's account in one of two forms chosen by afterLogin. True sends a GET on the
 * apiv3 after-login path with an empty JSON body; false sends a POST on the apiv4 account path
 * whose body carries the cached device id. Both put the cached mobile number in the path and the
 * access token in the query, and send only a JSON Content-Type header.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.AccountResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAccountRequest extends JsonObjectRequest<AccountResponse> {
    public static final int API_VERSION = 2;

//    afterLogin - TRUE - GET apiv3/after-login/:mobile-number
//                 FALSE - POST apiv4/account/:mobile-number
    public GetAccountRequest(Response.Listener<AccountResponse> responseListener,
                                 Response.ErrorListener errorListener, Boolean afterLogin) {
        // afterLogin is a boxed Boolean, so passing null throws NullPointerException while
        // unboxing here.
        super(afterLogin ? Method.GET : Method.POST, endpoint(afterLogin),
                Query.requireAuthorization(), afterLogin ? new JSONObject() : jsonDeviceId(), AccountResponse.class,
                responseListener, errorListener, "rewards");
    }

    /**
     * For number N, true gives "apiv3/after-login/N" and false gives "apiv4/account/N".
     */
    private static String endpoint(Boolean afterLogin) {
        return (afterLogin ? "apiv3/after-login/" : "apiv4/account/")
                + CacheManager.getMobileNumber();
    }

    /**
     * A null device id makes put remove the key, so the body becomes {}.
     */
    private static JSONObject jsonDeviceId() {
        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", CacheManager.getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }

}
