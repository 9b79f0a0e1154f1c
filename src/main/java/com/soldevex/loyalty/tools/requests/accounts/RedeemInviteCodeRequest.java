/*
 * Redeems a friend's invite code by POSTing to wifi/redeemPromoCode with an empty JSON body. The
 * code and the cached mobile number travel as query parameters after the authorization ones.
 */
package com.soldevex.loyalty.tools.requests.accounts;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import org.json.JSONObject;

public class RedeemInviteCodeRequest extends JsonObjectRequest<MessageResponse> {


    public RedeemInviteCodeRequest(String friendInviteCode, Response.Listener<MessageResponse> responseListener,
                                   Response.ErrorListener errorListener) {
        super(
                Method.POST,
                "wifi/redeemPromoCode",
                RedeemInviteCodeRequest.makeQuery(friendInviteCode),
                new JSONObject(),
                MessageResponse.class,
                responseListener,
                errorListener,
                "rewards"
        );
    }

    /**
     * The friend's code is sent under the key promoCode. The final query holds the authorization
     * parameters, then promoCode, then mobileNumber, with the number read from the cache at build
     * time.
     */
    private static Query makeQuery(String friendInviteCode){
        Query query = Query.requireAuthorization();
        query = Query.append(query, Query.create("promoCode", friendInviteCode));
        query = Query.append(query, Query.create("mobileNumber", CacheManager.getMobileNumber()));
        return query;
    }

}
