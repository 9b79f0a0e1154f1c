/*
 * Asks the rewards host for the status of a 7Pay voucher. It POSTs the 7Pay reference, merchant
 * reference and item code as JSON to the account's inquire-voucher path. The path uses the mobile
 * number cached at construction time, the query comes from Query.requireAuthorization(), and the
 * reply is parsed into a MessageResponse.
 */
package com.soldevex.loyalty.tools.requests.Rewards7Pay;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.Headers;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Get7PayTransactionStatus extends JsonObjectRequest<MessageResponse> {


    public Get7PayTransactionStatus(String sevenPayRef, String merchantRef, String itemCode,
                                     Response.Listener<MessageResponse> responseListener,
                                     Response.ErrorListener errorListener) {
        super(
                Method.POST,
                "apiv1/account/"+ CacheManager.getMobileNumber() + "/inquire-voucher",
                Get7PayTransactionStatus.makeQuery(),
                Get7PayTransactionStatus.json(sevenPayRef, merchantRef, itemCode),
                MessageResponse.class,
                responseListener,
                errorListener,
                "rewards"
        );
    }

    private static Query makeQuery() {
        Query query = Query.requireAuthorization();
        return query;
    }

    /**
     * The headers come entirely from Headers.createJsonHeaders().
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Headers.createJsonHeaders();
    }


    /**
     * On a JSON error the exception is printed and the object built so far is returned. A null
     * argument leaves its key out.
     */
    private static JSONObject json(String sevenPayRef, String merchantRef, String itemCode){
        JSONObject json = new JSONObject();
        try {
            json.put("sevenPayRef", sevenPayRef);
            json.put("merchantRef", merchantRef);
            json.put("itemCode", itemCode);
        }catch(JSONException e){
            e.printStackTrace();
        }

        return json;
    }
}
