/*
 * Carries a list of daily deals, each able to persist itself as a DailyDeals row through an
 * ORMLite Dao from the DatabaseHelper.
 */
package com.soldevex.loyalty.tools.requests.response.dailydeals;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.DailyDeals.DailyDeals;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.util.ArrayList;
import java.util.Date;

public class DailyDealsResponse extends MessageResponse {
    public ArrayList<DailyDeal> data;

    public class DailyDeal {
        public String type,
                name,
                code,
                pictureUrl,
                description;
        /**
         * value and weight are boxed and may be null; createOrUpdate passes them through
         * unchanged.
         */
        public Integer value;
        public Integer weight;
        public Date airedFrom;
        public Date airedThru;

        /**
         * Copies every field, nulls included, into a fresh DailyDeals and saves it with
         * createOrUpdate. A row matched by the same id therefore has all these columns replaced
         * rather than merged. Returns the saved object, or null after printing the stack trace on
         * any failure.
         */
        public DailyDeals createOrUpdate (DatabaseHelper databaseHelper) {
            try {
                Dao<DailyDeals, String> dao =  databaseHelper.getDao(DailyDeals.class);
                DailyDeals dailyDeal = new DailyDeals();
                dailyDeal.setCode(code);
                dailyDeal.setName(name);
                dailyDeal.setType(type);
                dailyDeal.setValue(value);
                dailyDeal.setWeight(weight);
                dailyDeal.setPictureUrl(pictureUrl);
                dailyDeal.setAiredFrom(airedFrom);
                dailyDeal.setAiredThru(airedThru);
                dailyDeal.setDescription(description);
                dao.createOrUpdate(dailyDeal);
                return dailyDeal;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

    }
}
