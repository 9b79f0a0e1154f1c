/*
 * Saves a response of news elements, grouped under string keys, into the local database and
 * returns the objects written.
 */
package com.soldevex.loyalty.tools.requests.response;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Lists.News;
import com.soldevex.loyalty.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class NewsResponse extends MessageResponse {
    /**
     * Keyed groups of elements. Only the values are read, so the keys are ignored.
     */
    private HashMap<String, ArrayList<NewsResponseElement>> data;

    public class NewsResponseElement {
        public String code;
        public Date dateCreated;
        public Date dateLastUpdated;
        public String createdBy;
        public String updatedBy;
        public String description;
        public Date dateLaunched;
        public String title;
        public String blurb;
        public String imageURL;
        public Date displayUntil;

        /**
         * Builds a new News every time instead of loading the stored one. An existing row with the
         * same code therefore has all its columns replaced, including with nulls for anything the
         * payload leaves out. A failed save returns null.
         */
        public News createOrUpdate(Dao<News, String> newsDao) {
            News newsObject = new News();
            newsObject.setId(code);
            newsObject.setTitle(title);
            newsObject.setBlurb(blurb);
            newsObject.setImageURL(String.valueOf(R.drawable.redeem_default_news));
            newsObject.setDescription(description);
            newsObject.setDateCreated(dateCreated);
            newsObject.setDateLastUpdated(dateLastUpdated);
            newsObject.setCreatedBy(createdBy);
            newsObject.setUpdatedBy(updatedBy);
            newsObject.setDateLaunched(dateLaunched);
            newsObject.setDisplayUntil(displayUntil);
            newsObject.setImageURL(imageURL);

            try {
                newsDao.createOrUpdate(newsObject);
            } catch (Exception e) {
                e.printStackTrace();
                newsObject = null;
            }
            return newsObject;
        }
    }

    /**
     * The outer try covers a null data map, which gives an empty list. The inner try keeps one bad
     * element from stopping the rest, and null results from failed saves are still added.
     */
    public ArrayList<News> createOrUpdate(Dao<News, String> newsDao) {
        ArrayList<News> newsArrayList = new ArrayList<>();

        try {
            for (ArrayList<NewsResponseElement> md : data.values()) {
                for (NewsResponseElement nre : md) {
                    try {
                        News newsObject = nre.createOrUpdate(newsDao);
                        newsArrayList.add(newsObject);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return newsArrayList;
    }
}
