/*
 * Saves every news entry in the grouped server payload through the given DAO and returns the saved
 * News objects. Each element builds a fresh News from its own fields and saves it under its code.
 * A failed save yields null, which is still added to the list. A null data map is caught, and the
 * method returns an empty list.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Lists.News;
import com.soldevex.loyalty.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class NewsResponse extends MessageResponse {

    private HashMap<String, ArrayList<NewsResponseElement>> data;

    public ArrayList<News> createOrUpdate(Dao<News, String> dao) {
        ArrayList<News> list = new ArrayList<News>();
        try {
            Iterator iterator = data.values().iterator();
            while (iterator.hasNext()) {
                ArrayList<NewsResponseElement> node = (ArrayList<NewsResponseElement>) iterator.next();
                for (NewsResponseElement element : node) {
                    // Each element is wrapped in its own try, so an error in one element skips
                    // only that element and the remaining entries are still processed.
                    try {
                        list.add(element.createOrUpdate(dao));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public class NewsResponseElement {
        public String code;
        public String title;
        public String blurb;
        public String description;
        public Date dateCreated;
        public Date dateLastUpdated;
        public Date dateLaunched;
        public String createdBy;
        public String updatedBy;
        public Date displayUntil;
        public String imageURL;

        public News createOrUpdate(Dao<News, String> dao) {
            News n = new News();
            // The code is the row id. createOrUpdate replaces the row with the same code, and
            // every column takes this entry's values, null values included.
            n.setId(code);
            n.setTitle(title);
            n.setBlurb(blurb);
            // This value is overwritten by the later setImageURL(imageURL), including when
            // imageURL is null.
            n.setImageURL(String.valueOf(R.drawable.redeem_default_news));
            n.setDescription(description);
            n.setDateCreated(dateCreated);
            n.setDateLastUpdated(dateLastUpdated);
            n.setCreatedBy(createdBy);
            n.setUpdatedBy(updatedBy);
            n.setDateLaunched(dateLaunched);
            n.setDisplayUntil(displayUntil);
            n.setImageURL(imageURL);

            try {
                // On a save error the exception is printed and null is returned instead of the
                // built News.
                dao.createOrUpdate(n);
                return n;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }
}
