/*
 * Fetches the rewards catalog with a GET to "v9/rewards", passing a null query, and parses the
 * reply into an OfferResponse. A helper derives a "since" query from the newest stored offer that
 * has required points.
 */
package com.soldevex.loyalty.tools.httprequest.requests.rewards;

import com.android.volley.Response;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.OfferResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.Date;

public class GetRewardsCatalogRequest extends JsonObjectRequest<OfferResponse> {

    public GetRewardsCatalogRequest(DatabaseHelper databaseHelper, Response.Listener<OfferResponse> listener,
                                     Response.ErrorListener error) {
        super(Method.GET, "v9/rewards", null,  OfferResponse.class, listener, error, "loyalty");
    }

    /**
     * Selects stored offers whose requiredPoints_id is not null, ordered by dateLastUpdated with
     * false meaning descending in ORMLite. It takes the first row, so the date is that of the most
     * recently updated offer; with no such offer the date is null. Any exception, from the DAO or
     * the date conversion, makes the method return null instead of a query.
     */
    private static Query makeQuery(DatabaseHelper databaseHelper) {
        try {
            QueryBuilder<Offer,String> queryBuilder = databaseHelper.getOfferDao().queryBuilder();
            queryBuilder.where().isNotNull("requiredPoints_id");
            queryBuilder.orderBy("dateLastUpdated",false);
            PreparedQuery<Offer> preparedQuery = queryBuilder.prepare();
            Offer is = databaseHelper.getOfferDao().queryForFirst(preparedQuery);
            Date date = is!=null? is.getDateLastUpdated():null;
            return Query.create("since", DateUtils.dateToStringUTC(date));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }
}
