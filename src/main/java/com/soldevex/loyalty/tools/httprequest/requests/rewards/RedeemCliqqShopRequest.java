/*
 * Redeems a shop item with a POST to "api/v2/redeemRewards" under the "ecms" key, parsing the
 * reply as a CliqqShopRedeemResponse. The constructor picks one of two body builders by
 * isMAXLPTSshown. Both send the item code, quantity, cached mobile number, delivery location, a
 * fixed device origin, the cached access token, a formatted claim expiry and the caller's payment
 * array; only the first adds a payment type. The bearer token in the headers comes from a
 * different cache entry than the access token in the body.
 */
package com.soldevex.loyalty.tools.httprequest.requests.rewards;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.header.Headers;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.CliqqShopRedeemResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemCliqqShopRequest extends JsonObjectRequest<CliqqShopRedeemResponse> {

    public RedeemCliqqShopRequest(JSONArray localLoyaltyPoints,
                                  String cliqqCode,
                                  int quantity,
                                  String deliveryLocationId,
                                  Date date,
                                  boolean isMAXLPTSshown,
                                  Response.Listener<CliqqShopRedeemResponse> listener,
                                  Response.ErrorListener error) {
        // With isMAXLPTSshown true the body carries paymentType "POINT_CASH". With false that key
        // is absent and the rest of the body is the same.
        super(Method.POST, "api/v2/redeemRewards", null,
                isMAXLPTSshown? withMAXLPTS(localLoyaltyPoints,cliqqCode,quantity,deliveryLocationId,date):
                withoutMAXLPTS(localLoyaltyPoints,cliqqCode,quantity,deliveryLocationId,date), CliqqShopRedeemResponse.class, listener, error, "ecms");
    }
    private static JSONObject withMAXLPTS(JSONArray localLoyaltyPoints,
                                          String cliqqCode,
                                          int quantity,
                                          String deliveryLocationId,
                                          Date date) {
        try {
            // The pattern gives zero-padded 24-hour time in the JVM's default time zone. A Date at
            // 9:05:03 in the evening formats its time part as "21:05:03".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cliqqCode",cliqqCode);
            jsonObject.put("quantity", quantity);
            jsonObject.put("mobileNumber", CacheManager.getMobileNumber());
            jsonObject.put("deliveryLocationId", deliveryLocationId);
            jsonObject.put("paymentType","POINT_CASH");
            jsonObject.put("deviceOrigin","CLIQQ");
            jsonObject.put("accessToken",CacheManager.getAccessToken());
            // date must not be null: SimpleDateFormat.format then throws a NullPointerException.
            // The JSONException handler does not catch it, so it escapes the constructor.
            jsonObject.put("loyaltyClaimExpiry",sdf.format(date));
            jsonObject.put("payment",localLoyaltyPoints);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Builds the same fields as withMAXLPTS minus paymentType. A JSONException from any put yields
     * an empty body rather than a partial one.
     */
    private static JSONObject withoutMAXLPTS(JSONArray localLoyaltyPoints,
                                          String cliqqCode,
                                          int quantity,
                                          String deliveryLocationId,
                                          Date date) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cliqqCode",cliqqCode);
            jsonObject.put("quantity", quantity);
            jsonObject.put("mobileNumber", CacheManager.getMobileNumber());
            jsonObject.put("deliveryLocationId", deliveryLocationId);
            jsonObject.put("deviceOrigin","CLIQQ");
            jsonObject.put("loyaltyClaimExpiry",sdf.format(date));
            jsonObject.put("accessToken",CacheManager.getAccessToken());
            jsonObject.put("payment",localLoyaltyPoints);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Read when Volley sends the request, so the current shop token is used even if it changed
     * after construction.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new Headers();
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Bearer " + CacheManager.getCliqqShopToken());
        return headers;
    }
}
