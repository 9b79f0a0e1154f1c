/*
 * Builds an authorized GET for the lotto entries of the account whose mobile number is in
 * CacheManager, with an empty JSON body, parsed into LottoEntriesResponse under the "rewards"
 * group. The number is read once, when the request is constructed, so it must already be cached by
 * then.
 */
package com.soldevex.loyalty.tools.requests.lotto;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.lotto.LottoEntriesResponse;

import org.json.JSONObject;

public class GetLottoEntries extends JsonObjectRequest<LottoEntriesResponse> {


    public GetLottoEntries(Response.Listener<LottoEntriesResponse> listener, Response.ErrorListener toasterListener) {
        super(Method.GET, "apiv2/account/"+ CacheManager.getMobileNumber()+"/accountLotto", makeQuery(), new JSONObject(), LottoEntriesResponse.class, listener, toasterListener,"rewards");
    }

    private static Query makeQuery()
    {
        return Query.requireAuthorization();
    }

}
