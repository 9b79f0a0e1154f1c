/*
 * Fetches the current account's coupon offers as an AccountOfferResponse, using a path built from
 * the cached mobile number and a query assembled in makeQuery.
 */
package com.soldevex.loyalty.tools.httprequest.requests.coupons;

import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.query.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.AccountOfferResponse;

public class GetAccountCouponsRequest extends JsonObjectRequest<AccountOfferResponse> {

    public static final String STUB = "https://stubs.example/cliqq_stubs/account_coupons.json";

    /**
     * The path is fixed when the request is built, from whatever mobile number is cached at that
     * moment.
     */
    public GetAccountCouponsRequest(Response.Listener<AccountOfferResponse> response,
                                    Response.ErrorListener errorListener) {
        super(Method.GET,
                "accounts/" + CacheManager.getMobileNumber() + "/offers",
                makeQuery(),
                AccountOfferResponse.class,
                response,
                errorListener,
                "loyalty");
    }

    private static Query makeQuery() {
        // Joins three parts in order: the since value QueryHandler gives for the my_coupons key,
        // the authorization query, and then type=coupons added by the second append.
        Query query = Query.append(QueryHandler.since("my_coupons"), Query.requireAuthorization());
        Query query2 = Query.create("type", "coupons");

        return Query.append(query, query2);
    }
}
