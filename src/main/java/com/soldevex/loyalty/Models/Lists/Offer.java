/*
 * Holds one offer row of the ORMLite "offers" table, keyed by its code, and exposes it both as raw
 * fields and through the dated and displayable interfaces. Whether an offer counts as a coupon
 * depends only on whether it has a linked RequiredPoints row, and that choice decides which text
 * becomes its title and display name. Several getters turn a missing (null) column value into a
 * default, so callers see false, true, an empty string or "3" instead of null. Equality and
 * hashing rest on the code alone.
 */
package com.soldevex.loyalty.Models.Lists;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.soldevex.loyalty.Models.RequiredPoints;
import com.soldevex.loyalty.interfaces.IDatedContent;
import com.soldevex.loyalty.interfaces.IDisplayableContent;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "offers")
public class Offer implements Serializable, IDatedContent,IDisplayableContent {


    /**
     * Column name constants for building queries; each string must match the column ORMLite
     * derives from the field name, so renaming a field without updating its constant breaks any
     * query that uses the constant.
     */
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_DATE_CREATED = "createdDate";
    public static final String COLUMN_DATE_LAST_UPDATED = "dateLastUpdated";
    public static final String COLUMN_DATE_LAUNCHED = "dateLaunched";
    /**
     * The claimable date lives in the dateExpired column, the same value getDateExpired returns.
     */
    public static final String COLUMN_CLAIMABLE_DATE = "dateExpired";
    public static final String COLUMN_DISPLAY_UNTIL = "displayUntil";
    /**
     * ORMLite names a foreign column after the field plus "_id", which is why this differs from
     * the field name requiredPoints.
     */
    public static final String COLUMN_REQUIRED_POINTS = "requiredPoints_id";


    /**
     * The code is the primary key and is supplied by the data rather than generated, so it must be
     * unique per row; equals and hashCode depend on it too.
     */
    @DatabaseField(id=true)
    private String code;

    @DatabaseField
    private String title;

    @DatabaseField
    private String highlight;


    @DatabaseField(canBeNull = true)
    private String trackingNumber;

    @DatabaseField(canBeNull = true)
    private String storeNumber;

    @DatabaseField(canBeNull = true)
    private String storeName;

    @DatabaseField(canBeNull = true)
    private String storeAddress;


    @DatabaseField
    private String description;

    @DatabaseField
    private String fineprint;

    @DatabaseField
    private Date createdDate;

    @DatabaseField
    private Date dateLastUpdated;

    @DatabaseField
    private Date dateLaunched;

    @DatabaseField
    private Date dateExpired;

    @DatabaseField
    private Date displayUntil;

    @DatabaseField
    private String imageURL;

    @DatabaseField
    private int sequenceNumber;

    @DatabaseField
    private int givenNumber;

    /**
     * The flags are Boolean wrappers, so a column with no stored value reads back as null; the
     * getters below decide what null means for each flag.
     */
    @DatabaseField
    private Boolean isRedeemable;

    @DatabaseField
    private Boolean isHidden;

    @DatabaseField
    private Boolean isTransferable;


    /**
     * With foreignAutoRefresh, ORMLite loads the linked RequiredPoints row whenever an offer is
     * read, so this holds a populated object rather than just an id; a null link makes the offer a
     * coupon.
     */
    @DatabaseField(foreign=true,foreignAutoRefresh=true)
    private RequiredPoints requiredPoints;
    @DatabaseField
    private String lottoType;

    @DatabaseField
    private String numberToSelect;

    @DatabaseField
    private Boolean isBirthdayReward;


    @Override
    public boolean equals(Object o) {
        // Equality uses only the code, so two offers with the same code are equal even if every
        // other field differs. This throws if the argument's code is null; hashCode uses the
        // code to match.
        if(o instanceof Offer){
            return ((Offer) o).getCode().equals(getCode());
        }

        // Arguments that are not Offers fall back to Object identity.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // A null code hashes to 0; offers equal by code produce the same hash, keeping hash-based
        // sets consistent with equals.
        return getCode() != null ? getCode().hashCode() : 0;
    }


    public Boolean getBirthdayReward()
    {
        // A null flag counts as not a birthday reward.
        if(isBirthdayReward != null)
            return isBirthdayReward;
        else
            return false;
    }


    public String getCode() {
        return code;
    }
    public Date getCreatedDate() {
        return createdDate;
    }


    public Date getDateExpired() {
        return dateExpired;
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

    public String getFineprint() {
        return fineprint;
    }

    public int getGivenNumber() {
        return givenNumber;
    }

    public String getHighlight() {
        return highlight;
    }



    @Override
    public String getImageURL() {
        return imageURL;
    }

    public Boolean getIsHidden() {

        // Unlike the other flags, a null hidden flag defaults to true, so an offer with no stored
        // value is treated as hidden.
        if(isHidden == null)
        {
            return true;
        }
        else
        {
            return isHidden;
        }
    }

    public boolean getIsRedeemable(){

        // Returns a primitive and maps null to false, whereas getRedeemable hands back the raw
        // Boolean and can return null.
        if(isRedeemable != null)
            return isRedeemable;
        else
            return false;
    }

    public Boolean getIsTransferable() {
        if(isTransferable != null)
            return isTransferable;
        else
            return false;
    }

    public String getLottoType() {
        // Null becomes an empty string so callers can compare or display it without a null check.
        if(lottoType != null)
            return  lottoType;
        else
            return "";
    }

    public String getNumberToSelect() {
        // Null falls back to the string "3"; a stored value is returned unchanged and is not
        // parsed here.
        if(numberToSelect != null)
            return  numberToSelect;
        else
            return "3";
    }
    /**
     * Always the raw title, whereas getTitle switches to the description for offers that are not
     * coupons.
     */
    public String getOfferTitle() {
        return title;
    }


    @Override
    public Date getPrimaryDate() {
        // For IDatedContent the primary date is the creation date and the secondary date is
        // displayUntil.
        return createdDate;
    }
    public Boolean getRedeemable() {
        return isRedeemable;
    }

    public RequiredPoints getRequiredPoints() {
        return requiredPoints;
    }



    @Override
    public Date getSecondaryDate() {
        return displayUntil;
    }
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public String getStoreAddress() {
        return storeAddress;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStoreNumber() {
        return storeNumber;
    }

    @Override
    public String getSubtitle() {
        return highlight;
    }

    @Override
    public String getTitle()
    {
        // Coupons (no RequiredPoints link) show their title; points-based offers show the
        // description, e.g. an offer with requiredPoints set, title "A" and description "B"
        // displays "B".
        if(isCoupon())
        {
            return title;
        }

        return description;
    }
    public String getTrackingNumber() {
        return trackingNumber;
    }

    public boolean isCoupon()
    {
        // Coupon status is derived, not stored, so it follows whatever setRequiredPoints last
        // assigned.
        return requiredPoints == null;
    }


    public void setBirthdayReward(Boolean birthdayReward)
    {
        isBirthdayReward = birthdayReward;
    }

    public void setCode(String code) {
        this.code = code;
    }
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setDateExpired(Date dateExpired) {
        this.dateExpired = dateExpired;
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

    public void setFineprint(String fineprint) {
        this.fineprint = fineprint;
    }

    public void setGivenNumber(int givenNumber) {
        this.givenNumber = givenNumber;
    }
    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setIsHidden(Boolean isHidden) {
        this.isHidden = isHidden;
    }

    public void setIsTransferable(Boolean isTransferable) {
        this.isTransferable = isTransferable;
    }

    public void setLottoType(String lottoType) {
        this.lottoType = lottoType;
    }

    public void setNumberToSelect(String numberToSelect) {
        this.numberToSelect = numberToSelect;
    }
    public void setRedeemable(Boolean isRedeemable) {
        this.isRedeemable = isRedeemable;
    }

    /**
     * Passing null turns the offer into a coupon, which changes what getTitle and getDisplayName
     * return.
     */
    public void setRequiredPoints(RequiredPoints requiredPoints) {
        this.requiredPoints = requiredPoints;
    }
    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
    public void setStoreAddress(String storeAddress) {
        this.storeAddress = storeAddress;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }
    public void setStoreNumber(String storeNumber) {
        this.storeNumber = storeNumber;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrackingNumber(String trackingNumber) {
        this.trackingNumber = trackingNumber;
    }


}
