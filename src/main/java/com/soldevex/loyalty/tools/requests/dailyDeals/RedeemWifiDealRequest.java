/*
 * Posts a "WIFI" redemption to the redeemDeal path, and unlike the other deal types it adds a
 * transaction reference. The reference is built from a random UUID and the cached mobile number.
 * Because json runs once per construction, each new request object gets a new reference. The reply
 * is parsed into a WifiTopupResponse.
 */
package com.soldevex.loyalty.tools.requests.dailyDeals;

import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.WifiTopupResponse;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemWifiDealRequest extends JsonObjectRequest<WifiTopupResponse> {

    public RedeemWifiDealRequest(int batchNumber, int points, Response.Listener<WifiTopupResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, "apiv1/account/" + CacheManager.getMobileNumber() + "/redeemDeal",
                makeQuery(), json(batchNumber, points), WifiTopupResponse.class, listener, errorListener, "rewards");
    }

    private static Query makeQuery() {
        Query query = Query.requireAuthorization();
        return query;
    }

    private static JSONObject json(int batchNumber, int points) {
        String uuid = UUID.randomUUID().toString();
        // The reference is the 36-character UUID text, a hyphen, then the mobile number, for
        // example "<uuid>-<number>".
        uuid = uuid + "-" + CacheManager.getMobileNumber();
        JSONObject object = new JSONObject();
        try {
            object.put("type", "WIFI");
            object.put("batch", batchNumber);
            // The reference is put in before value, so a failure at this step leaves only type and
            // batch in the body.
            object.put("transactionReference", uuid);
            object.put("value", points);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

}
