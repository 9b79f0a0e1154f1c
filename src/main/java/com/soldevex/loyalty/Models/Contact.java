/*
 * Persists address-book entries in the "contacts" table, keyed by mobile number, and exposes them
 * as displayable text and image content. The static lookups query the DAO by id first. On a miss
 * or a SQLException they fall through to createOrUpdate, which queries again and inserts a fresh
 * row stamped with the current time only when none exists; an existing row is returned unchanged.
 * Equality and hashing both work on the mobile number, ignoring case, so they stay consistent.
 * setLastAccessedNow writes the new timestamp straight back through the DAO.
 */
package com.soldevex.loyalty.Models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.interfaces.IGraphicalContent;
import com.soldevex.loyalty.interfaces.ITextualContent;
import com.soldevex.loyalty.screens.utils.ContactUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "contacts")
public class Contact implements Serializable, ITextualContent, IGraphicalContent {


    /**
     * The mobile number is the primary key, so each number maps to at most one row.
     */
    @DatabaseField(id = true)
    private String mobileNumber;

    @DatabaseField()
    private Date dateLastAccessed;

    @DatabaseField
    private String name;

    /**
     * These column names must stay equal to the field names name and dateLastAccessed, because the
     * annotations set no columnName and ORMLite then uses the field name.
     */
    public static final String COLUMN_NAME = "name";

    public static final String COLUMN_DATE_LAST_ACCESSED = "dateLastAccessed";


    @DatabaseField
    private String imageURL;

    @DatabaseField
    private String type;

    public Contact() {
        // all persisted classes must define a no-arg constructor with at least package visibility
    }

    /**
     * Returns the stored contact for the normalized number, or creates one when the query finds
     * nothing or throws. The result can still be null if creation fails.
     */
    public static Contact getContact(DatabaseHelper helper, String mobileNumber) {
        // normalize the mobile number before the lookup
        mobileNumber = ContactUtils.normalizeMobileNumber(mobileNumber);

        try {
            Contact c = helper.getContactDao().queryForId(mobileNumber);

            if (c != null) return c;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // createOrUpdate queries again, and setMobileNumber normalizes the number a second time,
        // through AccountManager.
        return createOrUpdate(helper.getContactDao(), mobileNumber);
    }

    /**
     * Unlike the two-argument overload, this one does not normalize the number, so the key is used
     * exactly as passed. The type is applied only when a new row is created.
     */
    public static Contact getContact(DatabaseHelper helper, String mobileNumber, String type) {
        try {
            Contact c = helper.getContactDao().queryForId(mobileNumber);

            if (c != null) return c;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return createOrUpdate(helper.getContactDao(), mobileNumber, type);
    }

    /**
     * Returns null for a null number or when the query or insert throws. A row that is found is
     * returned as is, and its last-accessed date is left untouched.
     */
    public static Contact createOrUpdate(Dao<Contact, String> dao, String mobileNumber) {
        if (mobileNumber == null) return null;

        try {
            Contact c = dao.queryForId(mobileNumber);

            if (c == null) {
                c = new Contact();
                c.setMobileNumber(mobileNumber);
                c.setDateLastAccessed(Calendar.getInstance().getTime());
                // ORMLite's createOrUpdate inserts the row, or updates it if a row with this id
                // exists by the time of the call.
                dao.createOrUpdate(c);
            }

            return c;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Same as the other overload, but keyed by the raw number through setId. It records the given
     * type only on a new row, so an existing row keeps its stored type.
     */
    public static Contact createOrUpdate(Dao<Contact, String> dao, String mobileNumber, String type) {
        if (mobileNumber == null) return null;

        try {
            Contact c = dao.queryForId(mobileNumber);

            if (c == null) {
                c = new Contact();
                c.setId(mobileNumber);
                c.setDateLastAccessed(Calendar.getInstance().getTime());
                c.setType(type);
                dao.createOrUpdate(c);
            }

            return c;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public boolean equals(Object o) {
        if (o instanceof Contact) {
            Contact c2 = (Contact) o;

            // Compares numbers ignoring case; hashCode uses the lower-cased number to match.
            return c2.getMobileNumber().equalsIgnoreCase(getMobileNumber());
        }


        // Any object that is not a Contact goes to Object.equals, which compares identity and so
        // returns false here.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // A null number hashes to 0. Locale.ROOT keeps the lower-casing independent of the device
        // language.
        return getMobileNumber() != null ? getMobileNumber().toLowerCase(Locale.ROOT).hashCode() : 0;
    }

    public Date getDateLastAccessed() {
        return dateLastAccessed;
    }

    @Override
    public String getDisplayName() {
        return getTitle();
    }

    @Override
    public String getImageURL() {
        return imageURL;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getSubtitle() {
        return mobileNumber;
    }

    @Override
    public String getTitle() {
        // A null or empty name falls back to the number: name "" shows the number, while name
        // "Home" shows "Home".
        if (name == null || name.isEmpty()) return getSubtitle();

        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isMyNumber() {
        // Compares with the number cached by CacheManager. The stored number must be non-null for
        // this call.
        return getMobileNumber().equals(CacheManager.getMobileNumber());
    }

    private void setDateLastAccessed(Date dateLastAccessed) {
        this.dateLastAccessed = dateLastAccessed;
    }

    private void setId(String id) {
        // Stores the key as given, unlike setMobileNumber, which normalizes it first.
        this.mobileNumber = id;
    }

    private void setMobileNumber(String mobileNumber) {
        this.mobileNumber = AccountManager.normalizeMobileNumber(mobileNumber);
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setLastAccessedNow(DatabaseHelper helper) {
        try {
            // The date is set in memory before the update, so the object carries the new date even
            // if the update throws; the exception is only printed.
            dateLastAccessed = Calendar.getInstance().getTime();
            helper.getContactDao().update(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    public void setLastAccessedNow(DatabaseHelper helper, String type) {
        try {
            dateLastAccessed = Calendar.getInstance().getTime();
            // Same as the other overload, but the stored type is also overwritten in the same
            // update.
            this.type = type;

            helper.getContactDao().update(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
