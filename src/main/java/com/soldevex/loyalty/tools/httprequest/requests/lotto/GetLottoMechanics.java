/*
 * Loads the lotto mechanics for the signed-in account with an authorized GET, delivered as
 * GetLottoMechanicsResponse. It uses the apiv1 path prefix, while the entries request uses apiv2.
 * The cached mobile number is fixed into the path when the constructor runs.
 */
package com.soldevex.loyalty.tools.httprequest.requests.lotto;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.lotto.GetLottoMechanicsResponse;

import org.json.JSONObject;

public class GetLottoMechanics extends JsonObjectRequest<GetLottoMechanicsResponse> {
    public GetLottoMechanics(Response.Listener<GetLottoMechanicsResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "apiv1/account/" + CacheManager.getMobileNumber() + "/lottoMechanics", makeQuery(),new JSONObject(), GetLottoMechanicsResponse.class, listener, errorListener, "rewards");
    }

    /**
     * The query returned by Query.requireAuthorization marks this call as needing authorization.
     */
    private static Query makeQuery() {
        return Query.requireAuthorization();
    }
}
