/*
 * Stores a response that groups biller category elements under string keys into the local
 * database. The outer createOrUpdate first totals the elements across all groups, then upserts
 * each one, reporting (done, total) progress to an optional listener after each. Each element
 * looks up its category row by code and overwrites its columns. It can also link a parent row,
 * which is created as a bare placeholder when absent, so a child may arrive before its parent.
 */
package com.soldevex.loyalty.tools.requests.response;

import android.util.Pair;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Lists.BillerCategory;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class BillerCategoryResponse extends MessageResponse {
    /**
     * Must be non-null when createOrUpdate runs, because the counting loop sits outside any try.
     */
    private HashMap<String, ArrayList<BillerCategoryResponseElement>> data;

    public class BillerCategoryResponseElement {
        public String acct_field;
        public int code;
        public final int parent_code;
        public String confirm_msg;
        public int conno_field;
        public int email_field;
        public int enable;
        public int name_field;
        public String entry_msg;
        public String name;
        public int order;

        /**
         * -1 fails the positive check in createOrUpdate, so an element whose parent_code stays at
         * -1 links no parent.
         */
        public BillerCategoryResponseElement() {
            parent_code = -1;
        }

        public BillerCategory createOrUpdate(DatabaseHelper databaseHelper) {
            BillerCategory billerCategory = null;

            try {
                Dao<BillerCategory, Integer> billerCategoryDao = databaseHelper.getDao(BillerCategory.class);
                // Reusing the stored row keeps columns this method does not set, such as an
                // existing parent link when no parent code is sent.
                billerCategory = billerCategoryDao.queryForId(code);
                if (billerCategory==null) {
                    billerCategory = new BillerCategory();
                }
                billerCategory.setId(code);
                billerCategory.setAccountField(isTruthy(acct_field));
                billerCategory.setConfirmMessage(confirm_msg);
                billerCategory.setHasConnoField(isTruthy(conno_field));
                billerCategory.setHasEmailField(isTruthy(email_field));
                billerCategory.setHasNameField(isTruthy(name_field));
                billerCategory.setEnable(isTruthy(enable));
                billerCategory.setEntryMessage(entry_msg);
                billerCategory.setOrder(order);
                billerCategory.setCategoryName(name);

                if (parent_code > 0) {
                    fetchParent(billerCategory, parent_code, databaseHelper);
                }

                billerCategoryDao.createOrUpdate(billerCategory);

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure yields null, which the outer createOrUpdate still adds to its list.
                billerCategory = null;
            }
            return billerCategory;
        }

        /**
         * Null, "0" and "" give false, and anything else gives true. An int field is tested
         * through its text, so 0 is false and 2 is true; an acct_field of "no" is true.
         */
        private boolean isTruthy(Object input) {
            if (input != null && !(input.toString().equals("0") || input.toString().equals("")))
                return true;
            return false;
        }

        /**
         * A missing parent is saved with only its id, so the child's link points at a real row
         * that a later element with that code fills in. A failure here is only logged, and the
         * child is still saved.
         */
        private void fetchParent(BillerCategory child, int parent_code, DatabaseHelper databaseHelper) {
            try {
                Dao<BillerCategory, Integer> billerCategoryDao = databaseHelper.getDao(BillerCategory.class);
                BillerCategory parent = billerCategoryDao.queryForId(parent_code);
                if (parent==null) {
                    parent = new BillerCategory();
                    parent.setId(parent_code);
                }
                billerCategoryDao.createOrUpdate(parent);
                child.setParent(parent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<BillerCategory> createOrUpdate(DatabaseHelper databaseHelper, com.android.volley.Response.Listener<Pair<Integer, Integer>> listener) {
        ArrayList<BillerCategory> billerCategories = new ArrayList<>();
        int max = 0;
        int done = 0;

        // With groups of 3 and 2 elements, max is 5 and the listener sees (1,5) through (5,5). It
        // is called even for an element that came back null.
        for (ArrayList<BillerCategoryResponseElement> data : data.values())
            max += data.size();

        for (ArrayList<BillerCategoryResponseElement> data : data.values()) {
            for (BillerCategoryResponseElement billerResponseElement : data) {
                try {
                    BillerCategory billerCategory = billerResponseElement.createOrUpdate(databaseHelper);
                    billerCategories.add(billerCategory);
                    if (listener != null)
                        listener.onResponse(new Pair<>(++done, max));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return billerCategories;
    }

    public ArrayList<BillerCategory> createOrUpdate(DatabaseHelper databaseHelper) {
        return createOrUpdate(databaseHelper, null);
    }
}
