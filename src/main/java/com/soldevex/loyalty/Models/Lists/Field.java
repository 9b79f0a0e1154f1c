/*
 * Maps one row of the fields table through ORMLite: each annotated member is a column, and plain
 * getters and setters are the only access, with the id readable but never settable.
 */
package com.soldevex.loyalty.Models.Lists;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

/**
 * An input field of a biller's form: its label, input format and maximum width. Billers refer to
 * it by id, which each new field gets on creation.
 */
@DatabaseTable(tableName = "fields")
public class Field implements Serializable {

    /**
     * A row that ORMLite loads overwrites this random value with the stored id, so only a Field
     * built in code keeps a fresh UUID.
     */
    @DatabaseField(id = true)
    private String id = UUID.randomUUID().toString();

    @DatabaseField
    private String label;

    @DatabaseField
    private String format;

    @DatabaseField
    private int width;

    public String getFormat() {
        return format;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getWidth() {
        return width;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
