/*
 * Builds an authorized GET on the apiv1 lottoMechanics path for the account whose mobile number is
 * in CacheManager, parsed into GetLottoMechanicsResponse under the "rewards" group. The number is
 * read when the request is constructed, so the path does not change if the cached number changes
 * later.
 */
package com.soldevex.loyalty.tools.requests.lotto;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.lotto.GetLottoMechanicsResponse;

import org.json.JSONObject;

public class GetLottoMechanics extends JsonObjectRequest<GetLottoMechanicsResponse> {


    public GetLottoMechanics(Response.Listener<GetLottoMechanicsResponse> listener, Response.ErrorListener toasterListener) {
        super(Method.GET, "apiv1/account/"+ CacheManager.getMobileNumber()+"/lottoMechanics", makeQuery(), new JSONObject(), GetLottoMechanicsResponse.class, listener, toasterListener,"rewards");
    }

    private static Query makeQuery()
    {
        return Query.requireAuthorization();
    }

}
