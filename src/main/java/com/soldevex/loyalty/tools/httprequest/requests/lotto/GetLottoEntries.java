/*
 * Loads the signed-in account's lotto entries with an authorized GET and parses them into
 * LottoEntriesResponse. The mobile number is taken from the cache once, in the constructor, and
 * placed in the path. A request built before the cached number changes still targets the old
 * number.
 */
package com.soldevex.loyalty.tools.httprequest.requests.lotto;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.lotto.LottoEntriesResponse;

import org.json.JSONObject;

public class GetLottoEntries extends JsonObjectRequest<LottoEntriesResponse> {
    public GetLottoEntries(Response.Listener<LottoEntriesResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "apiv2/account/" + CacheManager.getMobileNumber() + "/accountLotto", makeQuery(),new JSONObject(), LottoEntriesResponse.class, listener, errorListener, "rewards");
    }

    /**
     * The authorization requirement comes from this Query, not from overridden headers.
     */
    private static Query makeQuery() {
        return Query.requireAuthorization();
    }
}
