/*
 * Fetches the account's reward offers with a GET to "accounts/<mobile number>/offers" and parses
 * the reply into an AccountOfferResponse. The query joins a "my_rewards" since-value, the
 * authorization query and a fixed type filter.
 */
package com.soldevex.loyalty.tools.httprequest.requests.rewards;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.query.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.AccountOfferResponse;

public class GetAccountRewardsRequest extends JsonObjectRequest<AccountOfferResponse> {
    public static final String STUB = "https://stubs.example/cliqq_stubs/account_rewards.json";

    public GetAccountRewardsRequest(Response.Listener<AccountOfferResponse> listener, Response.ErrorListener error){
        super(Method.GET, "accounts/"+CacheManager.getMobileNumber()+"/offers", makeQuery(), AccountOfferResponse.class, listener, error, "loyalty");
    }

    /**
     * The since part from QueryHandler comes first, then Query.requireAuthorization(), then
     * type=rewards. Each append returns the combined query, which is reassigned before the next
     * step.
     */
    private static Query makeQuery(){

        Query query = QueryHandler.since("my_rewards");
        query = Query.append(query, Query.requireAuthorization());
        Query queryList = Query.create("type", "rewards");
        query = Query.append(query, queryList);
        return query;
    }
}
