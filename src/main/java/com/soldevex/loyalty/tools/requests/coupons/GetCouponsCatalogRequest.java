/*
 * Builds a GET request for the coupon catalog whose "since" parameter comes from a local ORMLite
 * lookup of stored offers. makeQuery runs inside the constructor, so the database read happens on
 * the thread that creates the request, before anything is sent.
 */
package com.soldevex.loyalty.tools.requests.coupons;

import com.android.volley.Request;
import com.android.volley.Response;
import com.j256.ormlite.stmt.QueryBuilder;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;
import com.soldevex.loyalty.tools.requests.JsonObjectRequest;
import com.soldevex.loyalty.tools.requests.response.OfferResponse;

import java.util.Date;

public class GetCouponsCatalogRequest extends JsonObjectRequest<OfferResponse> {

    public GetCouponsCatalogRequest(DatabaseHelper helper, Response.Listener<OfferResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, "coupons", makeQuery(helper), OfferResponse.class, listener, errorListener, "loyalty");
    }

    private static Query makeQuery(DatabaseHelper helper) {
        Date dateLastUpdated = null;
        try {
            QueryBuilder<Offer, String> qb = helper.getOfferDao().queryBuilder();
            // Limits the lookup to offers whose requiredPoints_id column is null; queryForFirst
            // then takes the first match, with no ordering set.
            qb.where().isNull("requiredPoints_id");
            Offer item = helper.getOfferDao().queryForFirst(qb.prepare());
            if (item != null) {
                dateLastUpdated = item.getDateLastUpdated();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // If no stored offer matched or the lookup failed, DateUtils.dateToString receives null.
        return Query.create("since", DateUtils.dateToString(dateLastUpdated));
    }

}
