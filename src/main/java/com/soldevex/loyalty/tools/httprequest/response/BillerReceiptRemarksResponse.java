/*
 * Converts a grouped server payload of receipt-remark entries into BillerReceiptRemarks rows,
 * saving each through an ORMLite DAO and returning the saved objects. The outer createOrUpdate
 * first counts the entries across all groups. It then calls each element's createOrUpdate in turn
 * and reports a (done, total) pair after each one. An element whose save fails returns null, and
 * that null is still added to the list and still counts toward progress.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import android.util.Pair;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Lists.BillerReceiptRemarks;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class BillerReceiptRemarksResponse extends MessageResponse {

    public HashMap<String, ArrayList<BillerReceiptRemarksResponseElement>> data;

    /**
     * Same as the two-argument overload, with no progress listener.
     */
    public ArrayList<BillerReceiptRemarks> createOrUpdate(DatabaseHelper dbHelper) {
        return createOrUpdate(dbHelper, null);
    }

    public ArrayList<BillerReceiptRemarks> createOrUpdate(DatabaseHelper dbHelper, com.android.volley.Response.Listener<Pair<Integer, Integer>> onProgressChangeListener) {
        ArrayList<BillerReceiptRemarks> list = new ArrayList<BillerReceiptRemarks>();
        Iterator iterator = data.values().iterator();

        // The total is counted in a separate first pass so the listener knows the denominator
        // before any write. For example, groups of 2 and 3 entries give a total of 5, and the
        // listener receives (1,5) through (5,5).
        int total = 0;
        int progress = 0;

        for(ArrayList<BillerReceiptRemarksResponseElement> node : data.values()) {
            total += node.size();
        }

        while(iterator.hasNext()) {
            ArrayList<BillerReceiptRemarksResponseElement> node = (ArrayList<BillerReceiptRemarksResponseElement>) iterator.next();

            System.out.println("iterator------------------------" + node.toString());
            for(BillerReceiptRemarksResponseElement element : node) {
                try {
                    System.out.println("element------------------------" + element.toString());
                    // The element catches its own errors and returns null, so a failed element is
                    // added here as null and progress still advances.
                    list.add(element.createOrUpdate(dbHelper));
                    progress++;
                    if(onProgressChangeListener != null)
                        onProgressChangeListener.onResponse(new Pair<Integer, Integer>(progress, total));
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    public class BillerReceiptRemarksResponseElement {

        public String merchant_id, receiptremarks, code;

        public BillerReceiptRemarks createOrUpdate(DatabaseHelper dbHelper) {
            try {
                Dao<BillerReceiptRemarks, String> dao = dbHelper.getDao(BillerReceiptRemarks.class);
                BillerReceiptRemarks billerReceiptRemarks = new BillerReceiptRemarks();

                // A field missing from the payload is not set on the new entity and keeps whatever
                // default BillerReceiptRemarks has.
                if (code != null)
                    billerReceiptRemarks.setMerchantCode(code);
                if (merchant_id != null)
                    billerReceiptRemarks.setMerchantId(merchant_id);
                if(receiptremarks != null)
                    billerReceiptRemarks.setReceiptRemarks(receiptremarks);

                System.out.println("update to db------------------------" + billerReceiptRemarks.toString());
                // Dao.createOrUpdate updates the row whose id matches this entity, or inserts it
                // if there is none. The entity is built fresh rather than loaded, so the stored
                // row takes only these values.
                dao.createOrUpdate(billerReceiptRemarks);

                return billerReceiptRemarks;
            } catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

}
