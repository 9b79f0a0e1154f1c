/*
 * Stores a response of biller elements, grouped under string keys, into the local database. The
 * outer createOrUpdate counts all elements, then upserts each one, sending (done, total) progress
 * to an optional listener. Each element fills a Biller row found by id, parses its prices as
 * BigDecimal and links a category row by category_code, saving an id-only placeholder if none
 * exists. It then saves up to two input Field rows before writing the biller itself. A failing
 * element gives null, which is still added to the returned list.
 */
package com.soldevex.loyalty.tools.requests.response;

import android.util.Pair;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Lists.Biller;
import com.soldevex.loyalty.Models.Lists.BillerCategory;
import com.soldevex.loyalty.Models.Lists.Field;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class BillerResponse extends MessageResponse {
    public HashMap<String, ArrayList<BillerResponseElement>> data;

    public class BillerResponseElement {
        public int id;
        public String name;
        public String description;
        public String image_thumbnail;
        public String image;
        public String item_code;
        public String price;
        public String old_price;
        public int category_code;
        public String first_field;
        public String first_field_format;
        /**
         * The -1 set by the constructor in both widths makes updateFields skip that field unless a
         * width of 0 or more replaces it.
         */
        public final int first_field_width;
        public String second_field;
        public String second_field_format;
        public final int second_field_width;
        public String order;
        public String minimum;
        public boolean whole_number;
        public String convenience_fee;
        public String merchant_code;
        public String remarks;
        public String from_range;
        public String to_range;
        public String short_desc;

        public BillerResponseElement() {
            first_field_width = -1;
            second_field_width = -1;
        }

        public Biller createOrUpdate(DatabaseHelper databaseHelper) {
            Biller biller = null;

            try {
                Dao<Biller, Integer> billerDao = databaseHelper.getDao(Biller.class);
                biller = billerDao.queryForId(id);
                if (biller==null) {
                    biller = new Biller();
                }
                biller.setId(id);
                biller.setDescription(description);
                biller.setName(name);
                // merchant_code goes into the category column, while category_code is used further
                // down for the linked sub category.
                biller.setCategory(merchant_code);
                biller.setFees(convenience_fee);
                biller.setImage(image);
                biller.setImageThumbnail(image_thumbnail);
                biller.setIsWholeNumber(whole_number);
                biller.setItemCode(item_code);
                biller.setMinimum(minimum);

                // A malformed old_price is only logged and leaves the biller's old price as it
                // was. A malformed price below throws to the outer catch instead, and the whole
                // element then returns null.
                try {
                    biller.setOldPrice(old_price == null ? null : new BigDecimal(old_price));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                biller.setPrice(price == null ? null : new BigDecimal(price));
                biller.setOrder(order);
                biller.setRemarks(remarks);
                biller.setFromRange(from_range);
                biller.setToRange(to_range);
                biller.setShortDescription(short_desc);

                // fetchCategory returns null on a database error, and the biller is then saved
                // with no sub category.
                BillerCategory subCategory = fetchCategory(category_code, databaseHelper);
                biller.setSubCategory(subCategory);

                // Field rows are written here, before the biller row; updateFields returns the
                // same biller it was given.
                biller = updateFields(biller, databaseHelper);
                System.out.println("update to db------------------------"+biller.toString());

                billerDao.createOrUpdate(biller);

            } catch (Exception e) {
                e.printStackTrace();
                biller = null;
            }
            return biller;
        }

        /**
         * Each of the two fields is handled in its own try, so a missing or failing first field
         * does not stop the second. A field is written only when its label and format are non-null
         * and its width is 0 or more. Otherwise IllegalArgumentException is thrown and silently
         * caught as a skip, which leaves any field already linked to the biller untouched. An
         * existing linked Field is updated in place; otherwise a new one is attached and then
         * saved.
         */
        public Biller updateFields(Biller biller, DatabaseHelper databaseHelper) {
            try {
                Dao<Field, Integer> fieldDao = databaseHelper.getDao(Field.class);
                if (first_field == null || first_field_format == null || first_field_width < 0)
                    throw new IllegalArgumentException();
                Field first_field_elem = biller.getFirstField();
                if (biller.getFirstField() == null) {
                    first_field_elem = new Field();
                    biller.setFirstField(first_field_elem);
                }
                first_field_elem.setFormat(first_field_format);
                first_field_elem.setLabel(BillerResponseElement.this.first_field);
                first_field_elem.setWidth(first_field_width);
                fieldDao.createOrUpdate(first_field_elem);
                biller.setFirstField(first_field_elem);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Dao<Field, Integer> fieldDao = databaseHelper.getDao(Field.class);
                if (second_field == null || second_field_format == null || second_field_width <0)
                    throw new IllegalArgumentException();
                Field second_field_elem = biller.getSecondField();
                if (biller.getSecondField()==null) {
                    second_field_elem = new Field();
                    biller.setSecondField(second_field_elem);
                }
                second_field_elem.setFormat(second_field_format);
                second_field_elem.setLabel(BillerResponseElement.this.second_field);
                second_field_elem.setWidth(second_field_width);
                fieldDao.createOrUpdate(second_field_elem);
                biller.setSecondField(second_field_elem);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }

            return biller;
        }

        /**
         * Looks up a category by id, or creates one. A missing category is saved with only its id,
         * so the biller's link refers to an existing row that a later category response can fill
         * in. Any error gives null.
         */
        private BillerCategory fetchCategory(int category_code, DatabaseHelper databaseHelper) {
            BillerCategory billerCategory = null;

            try {
                Dao<BillerCategory, Integer> billerCategoryDao = databaseHelper.getDao(BillerCategory.class);
                billerCategory = billerCategoryDao.queryForId(category_code);
                if (billerCategory==null) {
                    billerCategory = new BillerCategory();
                    billerCategory.setId(category_code);
                    billerCategoryDao.createOrUpdate(billerCategory);
                }
            } catch (Exception e) {
                e.printStackTrace();
                billerCategory = null;
            }
            return billerCategory;
        }
    }

    public ArrayList<Biller> createOrUpdate(DatabaseHelper databaseHelper, com.android.volley.Response.Listener<Pair<Integer, Integer>> listener) {
        ArrayList<Biller> billers = new ArrayList<>();
        int max = 0;
        int done = 0;

        // Totalling first lets each progress pair carry the final count: for example, two groups
        // of 4 and 1 give (1,5) through (5,5). data must be non-null here.
        for (ArrayList<BillerResponseElement> data : data.values())
            max += data.size();
        for (ArrayList<BillerResponseElement> data : data.values()) {
            System.out.println("iterator------------------------" + data.toString());
            for (BillerResponseElement billerResponseElement : data) {
                try {
                    System.out.println("element------------------------" + billerResponseElement.toString());
                    Biller biller = billerResponseElement.createOrUpdate(databaseHelper);
                    // A null biller is added too, so callers must skip nulls.
                    billers.add(biller);
                    if (listener != null) {
                        listener.onResponse(new Pair<>(++done, max));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return billers;
    }

    public ArrayList<Biller> createOrUpdate(DatabaseHelper databaseHelper) {
        return createOrUpdate(databaseHelper, null);
    }
}
