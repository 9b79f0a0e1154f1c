/*
 * Builds a Volley GET request for the offers of the account whose mobile number is held by
 * CacheManager, with the JSON reply parsed into an AccountOfferResponse under the "loyalty" tag.
 * The constructor calls makeQuery, so the query is assembled once, when the request object is
 * created.
 */
package com.soldevex.loyalty.tools.requests.coupons;

import com.android.volley.Request;
import com.android.volley.Response;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.QueryHandler;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.AccountOfferResponse;

public class GetAccountCouponsRequest extends JsonObjectRequest<AccountOfferResponse> {

    public static final String STUB = "https://stubs.example/stubs/account_coupons.json";

    public GetAccountCouponsRequest(Response.Listener<AccountOfferResponse> listener, Response.ErrorListener errorListener) {
        // The mobile number is read during construction, so the path is fixed when the object is
        // created.
        super(Request.Method.GET, "accounts/" + CacheManager.getMobileNumber() + "/offers",
                makeQuery(), AccountOfferResponse.class, listener, errorListener, "loyalty");
    }

    private static Query makeQuery() {
        // Starts from the QueryHandler "since" query keyed "my_coupons", then adds authorization
        // and a type filter, keeping each combined result from Query.append in query.
        Query query = QueryHandler.since("my_coupons");
        query = Query.append(query, Query.requireAuthorization());
        query = Query.append(query, Query.create("type", "coupons"));
        return query;
    }

}
