/*
 * Requests the coupons catalog as an OfferResponse, with a since parameter taken from the local
 * offer table. makeQuery queries the database synchronously while the constructor runs, so
 * building this request performs the lookup on the calling thread.
 */
package com.soldevex.loyalty.tools.httprequest.requests.coupons;

import com.android.volley.Response;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.OfferResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.Date;

public class GetCouponsCatalogRequest extends JsonObjectRequest<OfferResponse> {

    /**
     * mDatabaseHelper must be non-null; a null helper throws inside the try, is caught, and leads
     * to the same null date as an empty table.
     */
    public GetCouponsCatalogRequest(DatabaseHelper mDatabaseHelper, Response.Listener<OfferResponse> response,
                                    Response.ErrorListener errorListener) {
        super(Method.GET, "coupons", makeQuery(mDatabaseHelper), OfferResponse.class, response,
                errorListener, "loyalty");
    }

    private static Query makeQuery(DatabaseHelper mDatabaseHelper) {
        QueryBuilder<Offer, String> qb;
        Date _lastUpdated = null;
        try {
            qb = mDatabaseHelper.getOfferDao().queryBuilder();
            Where<Offer, String> where = qb.where();
            // only offers without a points requirement
            where = where.isNull("requiredPoints_id");

            PreparedQuery<Offer> pq = qb.prepare();
            // queryForFirst returns the first row matching the where clause, or null when none
            // match; in that case, or when the lookup throws, _lastUpdated stays null and null is
            // what DateUtils.dateToString receives.
            Offer offer_last = mDatabaseHelper.getOfferDao().queryForFirst(pq);
            if(offer_last!=null) {
                _lastUpdated = offer_last.getDateLastUpdated();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Query.create("since", DateUtils.dateToString(_lastUpdated));
    }
}
