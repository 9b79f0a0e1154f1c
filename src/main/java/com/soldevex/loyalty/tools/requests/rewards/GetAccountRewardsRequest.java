/*
 * Fetches the account's reward offers with a GET to a path built from the cached mobile number,
 * under the "loyalty" tag, and parses them as an AccountOfferResponse.
 */
package com.soldevex.loyalty.tools.requests.rewards;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.AccountOfferResponse;

public class GetAccountRewardsRequest extends JsonObjectRequest<AccountOfferResponse> {
    public static final String STUB = "https://stubs.example/cliqq_stubs/account_rewards.json";

    public GetAccountRewardsRequest(
            Response.Listener<AccountOfferResponse> successListener, Response.ErrorListener errorListener
    ) {
        super(Method.GET, "accounts/" + CacheManager.getMobileNumber() + "/offers", makeQuery(), AccountOfferResponse.class, successListener, errorListener, "loyalty");
    }

    private static Query makeQuery() {
        // Starts from the query QueryHandler.since gives for the "my_rewards" key, then appends
        // the authorization parameters and type=rewards.
        Query query = QueryHandler.since("my_rewards");
        query = Query.append(query, Query.requireAuthorization());
        query = Query.append(query, Query.create("type", "rewards"));

        return query;
    }
}
