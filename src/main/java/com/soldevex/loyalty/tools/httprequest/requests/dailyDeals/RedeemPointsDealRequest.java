/*
 * Redeems a points deal from a batch by POSTing type POINTS to the apiv1 redeemDeal path, decoding
 * a RedeemPointsResponse rather than the MessageResponse used by the no-deal and reward variants.
 */
package com.soldevex.loyalty.tools.httprequest.requests.dailyDeals;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.dailydeals.RedeemPointsResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemPointsDealRequest extends JsonObjectRequest<RedeemPointsResponse> {

    public RedeemPointsDealRequest(int batch, int points, Response.Listener<RedeemPointsResponse> response, Response
            .ErrorListener errorListener) {

        super(Method.POST,
                "apiv1/account/" + CacheManager.getMobileNumber() + "/redeemDeal",
                makeQuery(),
                json(batch, points),
                RedeemPointsResponse.class,
                response,
                errorListener,
                "rewards");
    }

    /**
     * Batch 2 and points 50 give {type: POINTS, batch: 2, value: 50}. On JSONException the partly
     * filled object is still returned, so later keys may be absent.
     */
    private static JSONObject json(int batch, int points) {
        JSONObject json = new JSONObject();

        try {
            json.put("type", "POINTS");
            json.put("batch", batch);
            json.put("value", points);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    private static Query makeQuery() {
        return Query.requireAuthorization();
    }
}
