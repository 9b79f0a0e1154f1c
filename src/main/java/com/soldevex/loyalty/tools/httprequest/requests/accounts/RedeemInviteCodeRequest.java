/*
 * Redeems a promo code for the cached member with a POST to wifi/redeemPromoCode on the rewards
 * API. The code and the member's identity travel in the query string with an empty JSON body, and
 * the reply is read as a MessageResponse.
 */
package com.soldevex.loyalty.tools.httprequest.requests.accounts;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import org.json.JSONObject;

public class RedeemInviteCodeRequest extends JsonObjectRequest<MessageResponse> {

    public RedeemInviteCodeRequest(String promoCode, Response.Listener<MessageResponse> successListener,
                              Response.ErrorListener errorListener) {
        super(Method.POST, "wifi/redeemPromoCode",
                makeQuery(promoCode), new JSONObject(), MessageResponse.class,
                successListener, errorListener, "rewards");
    }

    /**
     * Order is accessToken, promoCode, mobileNumber; a null value drops only its own pair, so a
     * null promo code still sends the other two.
     */
    private static Query makeQuery(String promoCode) {
        Query query = Query.requireAuthorization();
        query = Query.append(query, Query.create("promoCode", promoCode));
        query = Query.append(query, Query.create("mobileNumber", CacheManager.getMobileNumber()));
        return query;
    }

}
