/*
 * Carries a list of daily deals from a reply and lets each entry copy itself into a stored
 * DailyDeals row. Each DailyDeal holds the raw fields. Its createOrUpdate gets a DAO from the
 * given DatabaseHelper, copies every field onto a new DailyDeals object and upserts it. It returns
 * null when any of these steps throws.
 */
package com.soldevex.loyalty.tools.httprequest.response.dailydeals;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.DailyDeals.DailyDeals;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;
import java.util.Date;

public class DailyDealsResponse extends MessageResponse {

    public ArrayList<DailyDeal> data;

    public class DailyDeal {
        public String code;
        public String name;
        public String type;
        public Integer value;
        public Integer weight;
        public String pictureUrl;
        public Date airedFrom;
        public Date airedThru;
        public String description;

        public DailyDeals createOrUpdate(DatabaseHelper databaseHelper) {

            try {
                Dao<DailyDeals, String> dailyDealsDao = databaseHelper.getDao(DailyDeals.class);

                // A fresh object is filled from every field, null ones included, so the upsert
                // writes exactly what the reply held.
                DailyDeals deal = new DailyDeals();
                deal.setCode(code);
                deal.setName(name);
                deal.setType(type);
                deal.setValue(value);
                deal.setWeight(weight);
                deal.setPictureUrl(pictureUrl);
                deal.setAiredFrom(airedFrom);
                deal.setAiredThru(airedThru);
                deal.setDescription(description);

                dailyDealsDao.createOrUpdate(deal);
                return deal;

            }catch(Exception e){
                // Failures are only printed, so the caller gets null instead of an exception and
                // must check for it.
                e.printStackTrace();
            }
            return null;
        }
    }
}
