/*
 * Fetches the rewards catalog with a GET to "v4/rewards" under the "loyalty" tag, passes no query,
 * and parses the reply as an OfferResponse.
 */
package com.soldevex.loyalty.tools.requests.rewards;

import com.android.volley.Response;
import com.j256.ormlite.stmt.QueryBuilder;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.OfferResponse;

import java.util.Date;

public class GetRewardsCatalogRequest extends JsonObjectRequest<OfferResponse> {
    public GetRewardsCatalogRequest(DatabaseHelper databaseHelper, Response.Listener<OfferResponse> successListener, Response.ErrorListener errorListener) {
        super(Method.GET, "v4/rewards", null, OfferResponse.class, successListener, errorListener, "loyalty");
    }

    /**
     * Builds a "since" query from the most recently updated stored reward offer; any database
     * error is printed and gives null.
     */
    private static Query makeQuery(DatabaseHelper databaseHelper) {
        Query query;
        Date dateLastUpdated = null;

        try {
            // Grabbing the latest date the Offer has been updated from the server
            QueryBuilder<Offer, String> queryBuilder = databaseHelper.getOfferDao().queryBuilder();
            queryBuilder.where().isNotNull("requiredPoints_id");  // So we don't select Vouchers
            // Sorts in descending order, so queryForFirst returns the offer with the newest
            // dateLastUpdated.
            queryBuilder.orderBy("dateLastUpdated", false);

            Offer offer = databaseHelper.getOfferDao().queryForFirst(queryBuilder.prepare());
            if (offer != null)
                dateLastUpdated = offer.getDateLastUpdated();

            // With no stored reward offer, the date stays null and is passed to
            // DateUtils.dateToStringUTC as it is.
            query = Query.create("since", DateUtils.dateToStringUTC(dateLastUpdated));
        } catch (Exception e) {
            e.printStackTrace();
            query = null;
        }

        return query;
    }
}
