/*
 * Asks the remittance KYC service whether the signed-in mobile number already belongs to a
 * customer, and delivers the parsed CheckExistingCustomerResponse to the listener. The JSON body
 * is built once, when the constructor runs. The bearer token is read from the cache each time
 * headers are requested, so it must already be cached before the request is sent.
 */
package com.soldevex.loyalty.tools.httprequest.requests.kyc;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.kyc.CheckExistingCustomerResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckExistingCustomerRequest extends JsonObjectRequest<CheckExistingCustomerResponse> {


    public CheckExistingCustomerRequest(Response.Listener<CheckExistingCustomerResponse> listener,
                                        Response.ErrorListener errorListener) {


        super(Method.POST, "https://gw.remit-gateway.example:8443/remittance/kyc/checkExistingCustomer", null,
                jsonKyc(),
                CheckExistingCustomerResponse.class, listener,
                errorListener);
    }

    private static JSONObject jsonKyc() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The cached number is normalized before it is sent. If the put throws, the catch only
            // logs, and the request goes out with an empty object.
            jsonObject.put("mobileNumber", AccountManager.normalizeMobileNumberForPadala(CacheManager.getMobileNumber()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        // The token is read here rather than in the constructor, so it reflects the cache when the
        // request is sent. A null cached token produces the literal header value "Bearer null"
        // through string concatenation.
        final String bearer = "Bearer " + CacheManager.getKycAccessToken();
        // These two entries make up the whole header map. Any header the base class would add is
        // not included.
        params.put("Content-Type", "application/json");
        params.put("Authorization", bearer);
        return params;
    }
}
