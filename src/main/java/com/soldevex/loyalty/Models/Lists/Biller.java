/*
 * Describes a bill-payment biller both as a Gson-mapped JSON object and as an ORMLite row keyed by
 * an integer id. Several JSON keys differ from the field names, such as merchant_code filling
 * category and convenience_fee filling fees. Ranges, minimum and fees are kept as strings. The
 * biller links to a BillerCategory and to two Field rows by foreign key. For display, the title is
 * the name, the subtitle is the short description, the display name is display_name, and the image
 * is the full image rather than the thumbnail.
 */
package com.soldevex.loyalty.Models.Lists;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.soldevex.loyalty.interfaces.IDisplayableContent;

import java.io.Serializable;
import java.math.BigDecimal;

@DatabaseTable(tableName = "billers")
public class Biller implements Serializable, IDisplayableContent {

	/**
	 * Filled from JSON only; it has no DatabaseField annotation, so it is not stored and a biller
	 * read back from the database holds 0 here.
	 */
	@SerializedName("category_code")
	private int subCategoryID;

	@DatabaseField (id=true)
	private int id;

	@DatabaseField
	private String order;

    @DatabaseField
	private String name;

	@DatabaseField
	private String description;

	@DatabaseField
	private String display_name;

	@SerializedName("merchant_code")
	@DatabaseField
	private String category;

	@DatabaseField
	private String image;

	@SerializedName("image_thumbnail")
    @DatabaseField
	private String imageThumbnail;

	@DatabaseField
	private BigDecimal price;

	@SerializedName("old_price")
	@DatabaseField
	private BigDecimal oldPrice;

	@DatabaseField
	private String minimum;

	@DatabaseField
	private String remarks;

	@SerializedName("whole_number")
    @DatabaseField
	private String isWholeNumber;

	@SerializedName("from_range")
    @DatabaseField
	private String fromRange;

    @SerializedName("short_desc")
    @DatabaseField
	private String shortDescription;

    @SerializedName("convenience_fee")
    @DatabaseField
	private String fees;

    @SerializedName("item_code")
    @DatabaseField
	private String itemCode;

    @SerializedName("to_range")
    @DatabaseField
	private String toRange;

    /**
     * These foreign rows are not auto-refreshed, so a biller read from the database holds these
     * objects with only their ids filled until they are refreshed.
     */
    @DatabaseField (foreign = true)
	private BillerCategory subCategory;

    @DatabaseField (foreign = true)
	private Field firstField;

    @DatabaseField (foreign = true)
	private Field secondField;

	/**
	 * Private; callers reach the name through getTitle.
	 */
	private String getName() {
		return name;
	}

	/**
	 * Private; callers reach the short description through getSubtitle.
	 */
	private String getShortDescription() {
		return shortDescription;
	}

	/**
	 * Two billers are equal when their ids match; hashCode is the id, to match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Biller) {
			return ((Biller)obj).getId() == getId();
		}
		// An object that is not a Biller falls to Object.equals, which is true only for this same
		// instance.
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return getId();
	}

	public String getCategory() {
		return category;
	}

    public String getDescription() {
		return description;
	}

    @Override
	public String getDisplayName() {
		return getDisplay_name();
	}

	public String getDisplay_name() {
		return display_name;
	}

    public String getFees() {
		return fees;
	}

    public Field getFirstField() {
		return firstField;
	}

    public String getFromRange() {
		return fromRange;
	}

	public int getId() {
		return id;
	}

    public String getImage() {
		return image;
	}

    public String getImageThumbnail() {
		return imageThumbnail;
	}

	@Override
	public String getImageURL() {
		return getImage();
	}
	
	public String getItemCode() {
		return itemCode;
	}

	public String getMinimum() {
		// Each call writes the biller and this value to the log at error level before returning
		// it.
		Log.e("Biller", "A biller was found: " + this + "with minimum : " + minimum);
		return minimum;
	}

	public BigDecimal getOldPrice() {
		return oldPrice;
	}

    public String getOrder() {
		return order;
	}

    public BigDecimal getPrice() {
		return price;
	}

	public String getRemarks() {
		// Like getMinimum, this logs at error level on every call.
		Log.e("Biller", "A biller was found: " + this + "with remarks : " + remarks);
		return remarks;
	}

    public Field getSecondField() {
		return secondField;
	}

	public BillerCategory getSubCategory() {
		return subCategory;
	}

    public int getSubCategoryID() {
		return subCategoryID;
	}

	@Override
	public String getSubtitle() {
		return getShortDescription();
	}

	@Override
	public String getTitle() {
		return getName();
	}

    public String getToRange() {
		return toRange;
	}

	/**
	 * Returns the whole_number JSON value as a string, not a boolean.
	 */
	public String isWholeNumber() {
		return isWholeNumber;
	}

	public void setCategory(String category) {
		this.category = category;
	}

    public void setDescription(String description) {
		this.description = description;
	}

    public void setDisplay_name(String display_name) {
		this.display_name = display_name;
	}

    public void setFees(String fees) {
		this.fees = fees;
	}

    public void setFirstField(Field field1) {
		this.firstField = field1;
	}

    public void setFromRange(String fromRange) {
		this.fromRange = fromRange;
	}

	public void setId(int id) {
		this.id = id;
	}

    public void setImage(String image) {
		this.image = image;
	}

    public void setImageThumbnail(String imageThumbnail) {
		this.imageThumbnail =  imageThumbnail;
	}
	
	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}

	public void setIsWholeNumber(String isWholeNumber) {
		this.isWholeNumber = isWholeNumber;
	}

	public void setMinimum(String minimum) {
		this.minimum = minimum;
	}

    public void setName(String name) {
		this.name = name;
	}

    public void setOldPrice(BigDecimal oldPrice) {
		this.oldPrice = oldPrice;
	}

    public void setOrder(String order) {
		this.order = order;
	}

    public void setPrice(BigDecimal price) {
		this.price = price;
	}

    public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

    public void setSecondField(Field secondField) {
		this.secondField = secondField;
	}

    public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public void setSubCategory(BillerCategory subCategory) {
		this.subCategory = subCategory;
	}

    public void setSubCategoryID(int subCategoryID) {
		this.subCategoryID = subCategoryID;
	}

    public void setToRange(String toRange) {
		this.toRange = toRange;
	}

}
