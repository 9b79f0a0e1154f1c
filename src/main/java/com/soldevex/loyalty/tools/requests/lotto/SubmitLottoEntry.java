/*
 * Posts one lotto entry, made of a reward code and a game entry, to the apiv1 lotto path of the
 * cached mobile number, with authorization, and parses the reply as a MessageResponse. The JSON
 * body is built by json before the base constructor runs.
 */
package com.soldevex.loyalty.tools.requests.lotto;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitLottoEntry extends JsonObjectRequest<MessageResponse> {


    public SubmitLottoEntry(String rewardCode, String gameEntry, Response.Listener<MessageResponse> listener, Response.ErrorListener toasterListener) {
        super(Method.POST, "apiv1/account/"+ CacheManager.getMobileNumber()+"/lotto", makeQuery(), json(rewardCode, gameEntry), MessageResponse.class, listener, toasterListener,"rewards");
    }

    private static Query makeQuery()
    {
        return Query.requireAuthorization();
    }

    /**
     * Both keys are fixed strings, so put is not expected to throw here. A null rewardCode or
     * gameEntry makes put drop that key, so the field is simply left out of the body.
     */
    private static JSONObject json(String rewardCode, String gameEntry)
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("rewardCode", rewardCode);
            obj.put("gameEntry", gameEntry);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return obj;
    }

}
