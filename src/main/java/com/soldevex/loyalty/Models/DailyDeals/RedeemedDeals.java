/*
 * ORMLite maps this class to the redeemed_deals table, and each row records a batch, its creation
 * date and a free-form type string.
 */
package com.soldevex.loyalty.Models.DailyDeals;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "redeemed_deals")
public class RedeemedDeals {

    /**
     * The database assigns this on insert, and no accessor exposes it.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private Integer batch;

    @DatabaseField
    private Date dateCreated;

    @DatabaseField
    private String type;

    /**
     * Unlike AccountDeals.getBatchNumber, this passes null through when no batch is stored.
     */
    public Integer getBatch() {
        return batch;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public String getType() {
        return type;
    }

    public void setBatch(Integer batch) {
        this.batch = batch;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setType(String type) {
        this.type = type;
    }
}
