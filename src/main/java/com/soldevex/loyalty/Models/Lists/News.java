/*
 * Holds one news item as an ORMLite row and Gson object keyed by the string JSON code. Its title,
 * blurb and image feed the display interface. Its creation and display-until dates serve as the
 * primary and secondary dates. The three COLUMN constants name columns for queries made elsewhere,
 * and the creation, display-until and launch dates are declared non-null.
 */
package com.soldevex.loyalty.Models.Lists;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.soldevex.loyalty.interfaces.IDatedContent;
import com.soldevex.loyalty.interfaces.IDisplayableContent;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable (tableName = "news")
public class News implements Serializable, IDatedContent, IDisplayableContent {

	// Each constant equals the name of a field below, and ORMLite uses the field name as the
	// column name when none is given.
	public static final String COLUMN_DATE_CREATED = "dateCreated";
	public static final String COLUMN_DATE_UNTIL = "displayUntil";
	public static final String COLUMN_TITLE = "title";

	@SerializedName("code")
	@DatabaseField (id=true)
	private String id;

	@DatabaseField
	private String title;

	@DatabaseField
	private String blurb;

	@DatabaseField
	private String description;

	@DatabaseField
	private String imageURL;

	// canBeNull false declares the column NOT NULL, so a row needs this date before it can be
	// saved; the same holds for displayUntil and dateLaunched.
	@DatabaseField (canBeNull = false)
	private Date dateCreated;

	@DatabaseField (canBeNull = false)
	private Date displayUntil;

	@DatabaseField
	private Date dateLastUpdated;

	@DatabaseField (canBeNull = false)
	private Date dateLaunched;

	@DatabaseField
	private String createdBy;

	@DatabaseField
	private String updatedBy;
	
	// Two news items are equal when their ids match. This throws NullPointerException when the
	// other item's id is null. hashCode matches on the id.
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof News) {
			return ((News)obj).getId().equals(getId());
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0.
		return getId() != null ? getId().hashCode() : 0;
	}

	public String getBlurb() {
		return blurb;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public Date getDateLastUpdated() {
		return dateLastUpdated;
	}

	public Date getDateLaunched() {
		return dateLaunched;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String getDisplayName() {
		return getTitle();
	}

	public Date getDisplayUntil() {
		return displayUntil;
	}

	public String getId() {
		return id;
	}

	@Override
	public String getImageURL() {
		return imageURL;
	}

	@Override
	public Date getPrimaryDate() {
		return dateCreated;
	}
	
	@Override
	public Date getSecondaryDate() {
		return displayUntil;
	}

	@Override
	public String getSubtitle() {
		// The subtitle is the blurb, not the longer description.
		return blurb;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public void setBlurb(String blurb) {
		this.blurb = blurb;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public void setDateLastUpdated(Date dateLastUpdated) {
		this.dateLastUpdated = dateLastUpdated;
	}

	public void setDateLaunched(Date dateLaunched) {
		this.dateLaunched = dateLaunched;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDisplayUntil(Date displayUntil) {
		this.displayUntil = displayUntil;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

}
