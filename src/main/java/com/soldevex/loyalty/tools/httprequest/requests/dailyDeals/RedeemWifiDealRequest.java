/*
 * Redeems a wifi deal by POSTing type WIFI, the batch, a lot id and a transaction reference to the
 * apiv1 redeemDeal path, decoding a WifiTopupResponse. Unlike the other redeem bodies, json also
 * generates a fresh reference for every request object.
 */
package com.soldevex.loyalty.tools.httprequest.requests.dailyDeals;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.WifiTopupResponse;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemWifiDealRequest extends JsonObjectRequest<WifiTopupResponse> {

    public RedeemWifiDealRequest(int batch, int lotId, Response.Listener<WifiTopupResponse>
            response, Response
            .ErrorListener errorListener) {

        super(Method.POST,
                "apiv1/account/" + CacheManager.getMobileNumber() + "/redeemDeal",
                makeQuery(),
                json(batch, lotId),
                WifiTopupResponse.class,
                response,
                errorListener,
                "rewards");
    }

    private static JSONObject json(int batch, int lotId) {
        JSONObject json = new JSONObject();

        // The reference is a random UUID followed by a hyphen and the cached mobile number, as in
        // uuid-mobilenumber; since it is made once per construction, building a new request yields
        // a new reference.
        String random = UUID.randomUUID().toString();
        random = random + "-" + CacheManager.getMobileNumber();
        try {
            json.put("type", "WIFI");
            json.put("batch", batch);
            json.put("transactionReference", random);
            json.put("value", lotId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    private static Query makeQuery() {
        return Query.requireAuthorization();
    }
}
