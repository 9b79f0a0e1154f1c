/*
 * ORMLite maps this class to the account_deals table, and each row holds a batch number and the
 * date of the last redemption. ORMLite needs the no-argument constructor to build instances when
 * it loads rows.
 */
package com.soldevex.loyalty.Models.DailyDeals;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "account_deals")
public class AccountDeals {

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    private Integer batchNumber;

    @DatabaseField
    private Date lastDateRedemption;

    public AccountDeals() {
    }

    /**
     * Returns -1 when no batch number is stored, so callers never get null. A missing value
     * therefore looks the same as a stored -1.
     */
    public Integer getBatchNumber() {
        if (batchNumber != null)
            return batchNumber;
        return -1;
    }

    public Date getLastDateRedemption() {
        return lastDateRedemption;
    }

    public void setBatchNumber(Integer batchNumber) {
        this.batchNumber = batchNumber;
    }

    public void setLastDateRedemption(Date lastDateRedemption) {
        this.lastDateRedemption = lastDateRedemption;
    }
}
