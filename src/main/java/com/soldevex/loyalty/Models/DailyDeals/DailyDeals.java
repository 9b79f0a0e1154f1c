/*
 * Only setters are present, so the fields are filled before the row is stored through ORMLite.
 * Because code is the id column, a second deal with the same code is the same row.
 */
package com.soldevex.loyalty.Models.DailyDeals;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * A deal of the daily deals draw, keyed by its code; it airs between airedFrom and airedThru.
 */
@DatabaseTable(tableName = "daily_deals")
public class DailyDeals implements Serializable {

    @DatabaseField(id = true)
    private String code;

    @DatabaseField
    private String name;

    @DatabaseField
    private String type;

    /**
     * Value and weight are boxed Integers, so either can be stored as null.
     */
    @DatabaseField
    private Integer value;

    @DatabaseField
    private Integer weight;

    @DatabaseField
    private String pictureUrl;

    /**
     * The ends of the airing window are stored as they are; nothing in this class compares them to
     * the current date.
     */
    @DatabaseField
    private Date airedFrom;

    @DatabaseField
    private Date airedThru;

    @DatabaseField
    private String description;

    public void setAiredFrom(Date airedFrom) {
        this.airedFrom = airedFrom;
    }

    public void setAiredThru(Date airedThru) {
        this.airedThru = airedThru;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }
}
