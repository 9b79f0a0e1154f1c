/*
 * Holds a flag for whether a deal was taken today and a list of redeemed deals. Each redeemed deal
 * can store itself as a RedeemedDeals row through an ORMLite Dao from the DatabaseHelper.
 */
package com.soldevex.loyalty.tools.requests.response.dailydeals;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.DailyDeals.RedeemedDeals;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.util.ArrayList;
import java.util.Date;

public class DailyDealsRedeemedRewardsResponse extends MessageResponse {
    public Boolean hasDealtToday;
    public ArrayList<RedeemedDeal> data;

    public class RedeemedDeal {
        public Integer batch;
        public String type;
        public Date dateCreated;

        /**
         * Copies type, batch and dateCreated, nulls included, into a new RedeemedDeals and saves
         * it with createOrUpdate. Returns the saved object, or null after printing the stack trace
         * if anything fails.
         */
        public RedeemedDeals createOrUpdate (DatabaseHelper databaseHelper) {
            try {
                Dao<RedeemedDeals, String> dao =  databaseHelper.getDao(RedeemedDeals.class);
                RedeemedDeals redeemedDeal = new RedeemedDeals();
                redeemedDeal.setType(type);
                redeemedDeal.setBatch(batch);
                redeemedDeal.setDateCreated(dateCreated);
                dao.createOrUpdate(redeemedDeal);
                return redeemedDeal;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

    }
}
