/*
 * Builds a POST to api/v1/redeemRewards whose JSON body combines the caller's order details with
 * the mobile number and access token read from CacheManager. The static json helper runs inside
 * the superclass constructor call, so the body is fixed when the request object is created.
 * getHeaders reads its bearer token from CacheManager each time headers are requested.
 */
package com.soldevex.loyalty.tools.requests.rewards;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.requests.Headers;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.CliqqShopRedeemResponse;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemCliqqShopRequest extends JsonObjectRequest<CliqqShopRedeemResponse> {

    public RedeemCliqqShopRequest(String cliqqCode,
                                  int quantity,
                                  String deliveryLocationId,
                                  BigDecimal price,
                                  String currency,
                                  Date loyaltyClaimExpiry,
                                  Response.Listener<CliqqShopRedeemResponse> listener, Response.ErrorListener errorListener) {
        // The null third argument fills the slot where the other requests in this package pass a
        // Query.
        super(Method.POST, "api/v1/redeemRewards", null, json(cliqqCode, quantity, deliveryLocationId, price, currency, loyaltyClaimExpiry), CliqqShopRedeemResponse.class, listener, errorListener, "ecms");
    }

    private static JSONObject json(String cliqqCode, int quantity, String deliveryLocationId, BigDecimal price, String currency, Date loyaltyClaimExpiry) {
        JSONObject jObject;
        try {

            // Formats loyaltyClaimExpiry as date and 24-hour time separated by a space; the fixed
            // Locale.ENGLISH keeps the output independent of the device's default locale.
            DateFormat dfspace = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            jObject = new JSONObject();
            jObject.put("cliqqCode", cliqqCode);
            jObject.put("quantity", quantity);
            jObject.put("mobileNumber", CacheManager.getMobileNumber());
            jObject.put("deliveryLocationId", deliveryLocationId);
            // The total is the unit price times quantity, e.g. 12.50 with quantity 3 gives 37.50;
            // BigDecimal keeps the scale of price, so no binary floating-point rounding enters the
            // amount.
            jObject.put("totalPrice", price.multiply(new BigDecimal(quantity)));
            jObject.put("currency", currency);
            jObject.put("deviceOrigin", "CLIQQ");
            jObject.put("accessToken", CacheManager.getAccessToken());
            jObject.put("loyaltyClaimExpiry", dfspace.format(loyaltyClaimExpiry));

        } catch (JSONException e) {
            // Only JSONException is caught here; when it is, an empty object replaces any partly
            // filled one, so the request is still sent.
            e.printStackTrace();
            jObject = new JSONObject();
        }

        return jObject;
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Headers headers = new Headers();
        headers.put("Content-Type", "application/json");
        // The Authorization header carries a separate shop token from CacheManager, not the access
        // token that goes into the body.
        headers.put("Authorization", "Bearer " + CacheManager.getCliqqShopToken());

        return headers;
    }
}
