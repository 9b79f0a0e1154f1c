/*
 * A key–value row in the config table. getValue returns null for a value that was never set, and
 * the class offers no getter for the key.
 */
package com.soldevex.loyalty.Models.Account;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One stored setting: a value under its key. The key is the primary key, so saving a key again
 * replaces its value.
 */
@DatabaseTable(tableName = "config")
public class Config implements Serializable {

    @DatabaseField(id = true)
    private String key;

    @DatabaseField
    private String value;

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
