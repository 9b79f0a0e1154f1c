/*
 * Stores recently used billers in the "recent_biller" table, keyed by biller name, and holds the
 * biller itself as a JSON string. For a new name, createOrUpdate inserts a full row. For an
 * existing name it refreshes only the biller JSON and details, leaving type, remarks and creation
 * date as first stored. Display name and image are read from that JSON on each call, while the
 * title is the key itself. Equality and hashing compare the key ignoring case.
 */
package com.soldevex.loyalty.Models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "recent_biller")
public class RecentBiller implements Serializable, IDisplayableContent {

    /**
     * The name is the primary key, so createOrUpdate treats a repeated name as the same biller.
     */
    @DatabaseField(id = true)
    private String billerName;

    /**
     * JSON text; getDisplayName and getImageURL read its display_name and image keys.
     */
    @DatabaseField
    private String biller;

    @DatabaseField
    private BillerType billerType;

    @DatabaseField
    private String recentBillerDetails;

    @DatabaseField
    private String remarks;

    /**
     * Kept as the string the caller supplies, and set only when the row is first created.
     */
    @DatabaseField
    private String dateCreated;

    public enum BillerType {
        PAY_BILLS,
        BUY_LOAD,
        BUY_PINS,
        BUY_EMONEY
    }

    private String getBillerName() {
        return billerName;
    }

    public RecentBiller() {
        // all persisted classes must define a no-arg constructor with at least package visibility

    }

    /**
     * Returns null when no row has this name or the query throws; it never creates a row.
     */
    public static RecentBiller getRecentBiller(DatabaseHelper helper, String billerName) {
        try {
            RecentBiller c = helper.getRecentBillerDao().queryForId(billerName);

            if (c != null) return c;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static RecentBiller createOrUpdate(Dao<RecentBiller, String> dao, String billerName, String biller, BillerType billerType, String billerDetails, String remarks, String dateCreated) {
        // A null name returns null, and so does any DAO failure, after it is printed.
        if (billerName == null) return null;

        try {
            RecentBiller recentBiller = dao.queryForId(billerName);

            if (recentBiller == null) {
                recentBiller = new RecentBiller();
                recentBiller.setBillerName(billerName);
                recentBiller.setBiller(biller);
                recentBiller.setBillerType(billerType);
                recentBiller.setRecentBillerDetails(billerDetails);
                recentBiller.setRemarks(remarks);
                recentBiller.setDateCreated(dateCreated);
                // createOrUpdate, rather than create, also covers a row inserted with this name
                // after the query.
                dao.createOrUpdate(recentBiller);
            } else {
                // Existing rows change only biller and details. The billerType, remarks and
                // dateCreated arguments are ignored on this path.
                recentBiller.setBiller(biller);
                recentBiller.setRecentBillerDetails(billerDetails);
                dao.update(recentBiller);
            }
            return recentBiller;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void setBillerName(String billerName) {
        this.billerName = billerName;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof RecentBiller) {
            RecentBiller c2 = (RecentBiller) o;

            // Throws NullPointerException if the other biller name is null. hashCode uses the
            // lower-cased name to match the case-insensitive equality.
            return c2.getBillerName().equalsIgnoreCase(getBillerName());
        }

        // Objects that are not RecentBillers compare by identity, which gives false here.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Locale.ROOT keeps the lower-casing stable across device languages, and a null name
        // hashes to 0.
        return getBillerName() != null ? getBillerName().toLowerCase(Locale.ROOT).hashCode() : 0;
    }

    public String getBiller() {
        return biller;
    }

    public BillerType getBillerType() {
        return billerType;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    @Override
    public String getDisplayName() {
        // Parses the JSON on each call: {"display_name":"Water"} gives "Water". A missing key or
        // malformed text throws JSONException, which is printed and yields null.
        if (getBiller() != null) {
            try {
                JSONObject json = new JSONObject(getBiller());
                String displayName = json.getString("display_name");
                return displayName;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public String getImageURL() {
        if (getBiller() == null) return null;
        try {
            // A null biller gives null, as in getDisplayName, and is never passed to the
            // JSONObject constructor.
            JSONObject json = new JSONObject(getBiller());
            // org.json's getString throws when the key is absent, so a biller without an image
            // gives null.
            String image = json.getString("image");
            return image;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getRecentBillerDetails() {
        return recentBillerDetails;
    }

    public String getRemarks() {
        return remarks;
    }

    @Override
    public String getSubtitle() {
        // Recent billers show no subtitle.
        return null;
    }

    @Override
    public String getTitle() {
        // The title is the stored key, which can differ from getDisplayName, since that one comes
        // from the JSON.
        return getBillerName();
    }

    public void setBiller(String biller) {
        this.biller = biller;
    }

    public void setBillerType(BillerType billerType) {
        this.billerType = billerType;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setRecentBillerDetails(String recentBillerDetails) {
        this.recentBillerDetails = recentBillerDetails;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

}
