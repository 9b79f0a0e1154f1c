/*
 * Saves Gson-parsed biller categories, grouped in a map of lists, into BillerCategory rows keyed
 * by code. The outer createOrUpdate counts every element first so it can report progress, then
 * saves each element in turn. An element turns the server's numeric or text flags into booleans.
 * When it names a positive parent code, it links a parent row, creating a bare one if needed.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import android.util.Pair;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Lists.BillerCategory;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class BillerCategoryResponse extends MessageResponse {

    /**
     * A null map makes createOrUpdate throw, since its loops are outside any try.
     */
    private HashMap<String, ArrayList<BillerCategoryResponseElement>> data;

    public ArrayList<BillerCategory> createOrUpdate(DatabaseHelper helper)
    {
        return createOrUpdate(helper, null);
    }

    /**
     * Creates a database entry
     * @param helper Helper to create objects
     * @param progressListener Optional response listener formatted as a pair containing (current progress, max progress) in integers
     * @return Result of operation
     */
    public ArrayList<BillerCategory> createOrUpdate(DatabaseHelper helper, com.android.volley.Response.Listener<Pair<Integer, Integer>> progressListener)
    {
        ArrayList<BillerCategory> result = new ArrayList<>();
        int progress = 0;
        // All list sizes are totalled first: lists of 3 and 2 give max 5, and the listener then
        // sees (1,5) through (5,5).
        int max = 0;
        for (ArrayList<BillerCategoryResponseElement> list: data.values())
        {
            max+=list.size();
        }
        // HashMap order is unspecified, so categories are saved and returned in no set order
        // across lists.
        for (ArrayList<BillerCategoryResponseElement> list: data.values())
        {
            for (BillerCategoryResponseElement element : list) {
                try {
                    result.add(element.createOrUpdate(helper));
                    // Progress counts elements even when their save returned null, since the
                    // element catches its own errors.
                    progress++;
                    if (progressListener != null) progressListener.onResponse(new Pair<>(progress, max));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public class BillerCategoryResponseElement {

        public String acct_field;
        public int conno_field;
        public int email_field;
        public int code;
        public String image;
        public String confirm_msg;
        public String name;
        public String entry_msg;
        public int name_field;
        public int enable;
        public int order;
        /**
         * Starts at -1 from the constructor, so no parent is linked unless the parsed value is
         * positive.
         */
        public final int parent_code;

        public BillerCategoryResponseElement() {
            parent_code = -1;
        }

        private void fetchParent(BillerCategory billerCategory, int parent_code, DatabaseHelper helper){
            try {
                Dao<BillerCategory, Integer> dao = helper.getDao(BillerCategory.class);
                BillerCategory parent = dao.queryForId(parent_code);
                if (parent == null) {
                    parent = new BillerCategory();
                    parent.setId(parent_code);
                }
                // The parent is saved before the link so the child's reference points at an
                // existing row; a new parent has only its id.
                dao.createOrUpdate(parent);
                billerCategory.setParent(parent);
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }

        private boolean isTruthy(Object val)
        {
            // Compares string forms: null, "0" and "" are false; 1, 2, -1 and any other text are
            // true.
            return val != null && !val.toString().equals("0") && !val.toString().equals("");
        }

        public BillerCategory createOrUpdate(DatabaseHelper helper){
            try {
                Dao<BillerCategory, Integer> dao = helper.getDao(BillerCategory.class);
                //Create or update DAO object
                BillerCategory bc = dao.queryForId(code);
                if (bc == null) bc = new BillerCategory();
                // A code missing from the JSON stays 0, so all such elements share id 0.
                bc.setId(code);
                bc.setAccountField(isTruthy(acct_field));
                bc.setConfirmMessage(confirm_msg);
                bc.setHasConnoField(isTruthy(conno_field));
                bc.setHasEmailField(isTruthy(email_field));
                bc.setHasNameField(isTruthy(name_field));
                bc.setEnable(isTruthy(enable));
                bc.setEntryMessage(entry_msg);
                bc.setOrder(order);
                bc.setCategoryName(name);
                bc.setImage(image);
                if(parent_code>0) fetchParent(bc, parent_code, helper);
                dao.createOrUpdate(bc);
                return bc;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

}
