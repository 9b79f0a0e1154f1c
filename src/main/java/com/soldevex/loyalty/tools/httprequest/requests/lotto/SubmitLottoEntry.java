/*
 * Submits one lotto entry for the signed-in account as an authorized POST. The reward code and
 * game entry are passed as a JSON body, and the server's reply is parsed as a MessageResponse. The
 * account path is fixed from the cached mobile number at construction.
 */
package com.soldevex.loyalty.tools.httprequest.requests.lotto;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitLottoEntry extends JsonObjectRequest<MessageResponse> {

    public SubmitLottoEntry(String rewardCode, String gameEntry, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "apiv1/account/" + CacheManager.getMobileNumber() + "/lotto", makeQuery(), json(rewardCode, gameEntry), MessageResponse.class, listener, errorListener, "rewards");
    }

    /**
     * Android's JSONObject.put removes the key when the value is null. A null rewardCode or
     * gameEntry is therefore left out of the body rather than sent as null. If put throws, the
     * exception is only logged.
     */
    private static JSONObject json(String rewardCode, String gameEntry) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("rewardCode", rewardCode);
            jsonObject.put("gameEntry", gameEntry);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    private static Query makeQuery() {
        return Query.requireAuthorization();
    }
}
