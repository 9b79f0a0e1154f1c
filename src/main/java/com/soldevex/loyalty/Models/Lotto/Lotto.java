/*
 * Persists a named lotto record in the ORMLite "lotto" table with a database-generated id and a
 * creation date, keeping its whole entries array as one stored value rather than as separate rows.
 */
package com.soldevex.loyalty.Models.Lotto;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "lotto")
public class Lotto {

    @DatabaseField(generatedId =true)
    public int id;

    @DatabaseField
    private Date dateCreated;

    @DatabaseField
    private String name;


    /**
     * DataType.SERIALIZABLE writes the array with Java serialization into a single column, so it
     * is read and replaced as a whole.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] lottoEntries;


    public Date getDateCreated() {
        return dateCreated;
    }

    public String[] getLottoEntries() {
        return lottoEntries;
    }

    public String getName(){
        return name;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setLottoEntries(String[] lottoEntries) {
        this.lottoEntries = lottoEntries;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName(String name) {
        return name;
    }
}
