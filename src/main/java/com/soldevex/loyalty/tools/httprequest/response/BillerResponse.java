/*
 * Converts a grouped biller payload into Biller rows, each linked to a BillerCategory and to up to
 * two input Field rows. The outer createOrUpdate counts all elements, calls each element's
 * createOrUpdate and reports (done, total) progress. For each element, the existing Biller is
 * loaded by id or a new one is started, and the scalar fields are copied onto it. A category row
 * is found or created by fetchCategory, and updateFields saves the Field rows. The Biller is saved
 * last, so every row it references already exists.
 */
package com.soldevex.loyalty.tools.httprequest.response;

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
import java.util.Iterator;

public class BillerResponse extends MessageResponse {

    public HashMap<String, ArrayList<BillerResponseElement>> data;

    public ArrayList<Biller> createOrUpdate(DatabaseHelper dbHelper) {
        return createOrUpdate(dbHelper, null);
    }

    /**
     * A failed element comes back as null, and that null is still added to the list and counted as
     * progress.
     */
    public ArrayList<Biller> createOrUpdate(DatabaseHelper dbHelper, com.android.volley.Response.Listener<Pair<Integer, Integer>> onProgressChangeListener) {
        ArrayList<Biller> list = new ArrayList<Biller>();
        Iterator iterator = data.values().iterator();

        int total = 0;
        int progress = 0;

        for(ArrayList<BillerResponseElement> node : data.values()) {
            total += node.size();
        }

        while(iterator.hasNext()) {
            ArrayList<BillerResponseElement> node = (ArrayList<BillerResponseElement>) iterator.next();

            System.out.println("iterator------------------------" + node.toString());
            for(BillerResponseElement element : node) {
                try {
                    System.out.println("element------------------------" + element.toString());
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

    public class BillerResponseElement {

        /**
         * Amounts and flags arrive as strings. Only price and old_price are parsed, into
         * BigDecimal, in createOrUpdate; the rest are stored as strings.
         */
        public String convenience_fee, description, display_name, image, image_thumbnail, item_code, minimum, name, old_price, order, price, remarks, to_range, from_range, whole_number, short_desc;
        public int category_code, id;
        public String first_field;
        public final int first_field_width;
        public String first_field_format;
        public String second_field;
        public final int second_field_width;
        public String second_field_format;

        public String merchant_code;

        /**
         * A width of -1 means no width was supplied. updateFields writes a field only when its
         * width is 0 or more.
         */
        public BillerResponseElement() {
            first_field_width = -1;
            second_field_width = -1;
        }

        public Biller createOrUpdate(DatabaseHelper dbHelper) {
            try {
                Dao dao = dbHelper.getDao(Biller.class);
                // Loading the existing biller keeps its linked Field objects, so updateFields
                // updates those rows instead of creating new ones.
                Biller b = (Biller) dao.queryForId(id);
                if(b == null)
                    b = new Biller();

                b.setId(id);
                b.setDescription(description);
                b.setName(name);
                b.setDisplay_name(display_name);

                b.setCategory(merchant_code);
                b.setFees(convenience_fee);
                b.setImage(image);
                b.setImageThumbnail(image_thumbnail);
                // Only the exact string "1" is kept. null, "0", "true" and every other value are
                // stored as "0".
                if(whole_number != null && whole_number.equals("1"))
                    b.setIsWholeNumber(whole_number);
                else
                    b.setIsWholeNumber("0");

                b.setItemCode(item_code);
                b.setMinimum(minimum);
                // A malformed old_price is printed and skipped, which leaves a loaded biller's
                // previous old price in place. The price parse below has no such guard: a
                // malformed price reaches the outer catch, the biller is not saved, and the method
                // returns null.
                try {
                    BigDecimal op = old_price == null ? null : new BigDecimal(old_price);
                    b.setOldPrice(op);
                } catch(NumberFormatException e) {
                    e.printStackTrace();
                }
                BigDecimal p = price == null ? null : new BigDecimal(price);
                b.setPrice(p);
                b.setOrder(order);
                b.setRemarks(remarks);
                b.setFromRange(from_range);
                b.setToRange(to_range);
                b.setShortDescription(short_desc);

                // fetchCategory returns null on a DAO error, which leaves the subcategory null
                // while the numeric category id is still set.
                b.setSubCategory(fetchCategory(category_code, dbHelper));
                b.setSubCategoryID(category_code);

                // The Field rows are saved before the biller, so the references stored with
                // dao.createOrUpdate point at rows that already exist.
                b = updateFields(b, dbHelper);

                System.out.println("update to db------------------------" + b.toString());
                dao.createOrUpdate(b);

                return b;
            } catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The two blocks run independently of each other. A field is written only when its label,
         * its format and a width of at least 0 are all present. Otherwise the
         * IllegalArgumentException used to leave the block is swallowed silently, and the biller's
         * existing field stays as it was. For example, a label and format with width -1 write
         * nothing for that field.
         */
        public Biller updateFields(Biller b, DatabaseHelper dbHelper) {
            try {
                Dao<Field, String> fieldDao = dbHelper.getDao(Field.class);
                if(first_field != null && first_field_format != null && first_field_width >= 0) {
                    // The existing Field is reused so that it keeps its id, and createOrUpdate
                    // then updates the same row.
                    Field f = b.getFirstField();
                    if(b.getFirstField() == null) {
                        f = new Field();
                        b.setFirstField(f);
                    }

                    f.setFormat(first_field_format);
                    f.setLabel(first_field);
                    f.setWidth(first_field_width);

                    fieldDao.createOrUpdate(f);

                    b.setFirstField(f);
                } else
                    throw new IllegalArgumentException();
            } catch(SQLException e) {
                e.printStackTrace();
            } catch(IllegalArgumentException e) {} catch(Exception e) {
                e.printStackTrace();
            }
            try {
                Dao<Field, String> fieldDao = dbHelper.getDao(Field.class);
                if(second_field != null && second_field_format != null && second_field_width >= 0) {
                    // The second field follows the same rules as the first, with its own label,
                    // format and width.
                    Field f = b.getSecondField();
                    if(b.getSecondField() == null) {
                        f = new Field();
                        b.setSecondField(f);
                    }

                    f.setFormat(second_field_format);
                    f.setLabel(second_field);
                    f.setWidth(second_field_width);

                    fieldDao.createOrUpdate(f);

                    b.setSecondField(f);
                } else
                    throw new IllegalArgumentException();
            } catch(SQLException e) {
                e.printStackTrace();
            } catch(IllegalArgumentException e) {} catch(Exception e) {
                e.printStackTrace();
            }

            return b;
        }

        /**
         * Returns the stored category with this id. If there is none, it inserts a bare category
         * with only the id set, so the biller's reference points at a real row. Returns null if
         * any DAO call fails.
         */
        private BillerCategory fetchCategory(int id, DatabaseHelper dbHelper) {
            try {
                Dao dao = dbHelper.getDao(BillerCategory.class);

                BillerCategory bc = (BillerCategory) dao.queryForId(id);
                if (bc == null) {
                    bc = new BillerCategory();
                    bc.setId(id);
                    dao.createOrUpdate(bc);
                }

                return bc;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

}
