/*
 * Holds a catalogue item as ORMLite stores it, plus four fields that are never stored: the chosen
 * store's number, name and address, and pointsCost. pointsCost starts at zero and gets a real
 * value only when initializeCSCosts runs, so that call must come after requiredPoints and
 * priceList are set and before getPointsCost is read. initializeCSCosts may also replace the
 * stored currency with the price entry it picked. Several getters turn null into a default, and
 * isCoupon looks only at whether requiredPoints is linked.
 */
package com.soldevex.loyalty.Models.Lists;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.soldevex.loyalty.Models.RequiredPoints;
import com.soldevex.loyalty.interfaces.IDisplayableContent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A CliqqShop catalogue item, one row per Cliqq code. Its price list is kept as the JSON the
 * catalogue sent ([{"amount":..,"currency":..}]); initializeCSCosts reads the points cost and
 * currency from it.
 */
@DatabaseTable(tableName = "cliqq_shop_items")
public class CliqqShopItem implements Serializable, IDisplayableContent {

    /**
     * The currency code of a points-only price entry, and one of the values currency can take
     * after initializeCSCosts.
     */
    public static final String POINTS = "LPTS";
    /** Points up to an amount, the rest (remaining cash) paid in pesos. */
    public static final String POINTS_AND_CASH = "MAXLPTS";

    @DatabaseField(id = true)
    private String code;

    @DatabaseField
    private String agentCode;

    @DatabaseField
    private String title;

    @DatabaseField
    private String highlight;

    @DatabaseField
    private String description;

    @DatabaseField
    private String fineprint;

    @DatabaseField
    private String gtin;

    @DatabaseField
    private String imageURL;

    @DatabaseField
    private Date createdDate;

    @DatabaseField
    private Date dateLaunched;

    @DatabaseField
    private Date dateExpired;

    @DatabaseField
    private Date displayUntil;

    @DatabaseField
    private String availableQuantity;

    @DatabaseField
    private Boolean isHidden;

    /**
     * Raw JSON text, parsed afresh on each initializeCSCosts call.
     */
    @DatabaseField
    private String priceList;

    /**
     * Kept as text such as "0.00", not as a number.
     */
    @DatabaseField
    private String remainingCash;

    /**
     * Overwritten by initializeCSCosts whenever a points entry is found in the price list.
     */
    @DatabaseField
    private String currency;

    /**
     * foreignAutoRefresh loads the linked RequiredPoints when the item is read, so
     * getRequiredPoints is filled without a separate query.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private RequiredPoints requiredPoints;

    /**
     * The store picked in the store locator: carried with the item to the redeem screen, not
     * stored.
     */
    private String storeNumber;
    /**
     * Like storeNumber, the store's name and address are carried along but not stored.
     */
    private String storeName;
    private String storeAddress;
    /**
     * Not a column, so a freshly read item holds zero here until initializeCSCosts runs.
     */
    private BigDecimal pointsCost = BigDecimal.ZERO;

    /**
     * Reads the points cost and currency from the price list. A MAXLPTS entry (points plus cash)
     * wins over an LPTS one. Without a points entry, or without a price list, the currency stays
     * as stored and the cost is the required points' current cost (zero when there is none).
     */
    public void initializeCSCosts() {
        // The fallback is set first, so it remains when the price list is null, holds no points
        // entry, or throws while being read; found is copied only after the loop finishes.
        pointsCost = requiredPoints != null && requiredPoints.getCurrentCost() != null
                ? requiredPoints.getCurrentCost() : BigDecimal.ZERO;
        if (priceList == null) {
            return;
        }
        try {
            JSONArray prices = new JSONArray(priceList);
            String found = null;
            BigDecimal cost = null;
            for (int i = 0; i < prices.length(); i++) {
                JSONObject price = prices.getJSONObject(i);
                String priceCurrency = price.optString("currency");
                // A MAXLPTS entry always takes over, even after an earlier match, while an LPTS
                // entry counts only while nothing has been found. For example, [LPTS 500, MAXLPTS
                // 300] gives MAXLPTS and 300, [LPTS 500, LPTS 400] gives 500, and with two MAXLPTS
                // entries the last one wins.
                if (POINTS_AND_CASH.equals(priceCurrency) || (POINTS.equals(priceCurrency) && found == null)) {
                    found = priceCurrency;
                    // The amount is read as a string into BigDecimal, so the exact decimals are
                    // kept; a non-numeric amount throws and lands in the catch with the fallback
                    // intact.
                    cost = new BigDecimal(price.getString("amount"));
                }
            }
            // Currency and cost are copied together, and only when a points entry was found.
            if (found != null) {
                currency = found;
                pointsCost = cost;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getDisplayName() {
        return title;
    }

    /**
     * A missing flag reads as hidden, as with Offer.
     */
    public Boolean getIsHidden() {
        // Null or true reads as hidden, so only a stored false shows the item.
        return isHidden == null || isHidden;
    }

    public BigDecimal getPointsCost() {
        return pointsCost;
    }

    /**
     * The catalogue stores "0.00" for no remaining cash; a missing value reads the same.
     */
    public String getRemainingCash() {
        // Only a null value is defaulted; any stored text, even an empty string, is returned as it
        // is.
        return remainingCash != null ? remainingCash : "0.00";
    }

    @Override
    public String getSubtitle() {
        return highlight;
    }

    /**
     * True when no required points are linked, as with Offer.
     */
    public boolean isCoupon() {
        // Depends only on the link, not on pointsCost or the price list.
        return requiredPoints == null;
    }

    public String getAvailableQuantity() {
        return availableQuantity;
    }

    public String getCode() {
        return code;
    }

    public String getCurrency() {
        return currency;
    }

    public Date getDateExpired() {
        return dateExpired;
    }

    public Date getDateLaunched() {
        return dateLaunched;
    }

    public String getDescription() {
        return description;
    }

    public Date getDisplayUntil() {
        return displayUntil;
    }

    public String getFineprint() {
        return fineprint;
    }

    @Override
    public String getImageURL() {
        return imageURL;
    }

    public String getPriceList() {
        return priceList;
    }

    public RequiredPoints getRequiredPoints() {
        return requiredPoints;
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
    public String getTitle() {
        return title;
    }

    public void setAgentCode(String agentCode) {
        this.agentCode = agentCode;
    }

    public void setAvailableQuantity(String availableQuantity) {
        this.availableQuantity = availableQuantity;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDateExpired(Date dateExpired) {
        this.dateExpired = dateExpired;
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

    public void setGtin(String gtin) {
        this.gtin = gtin;
    }

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    /**
     * Takes a primitive, so this setter cannot store null; only an item that was never given a
     * flag holds null.
     */
    public void setIsHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public void setPriceList(String priceList) {
        this.priceList = priceList;
    }

    public void setRemainingCash(String remainingCash) {
        this.remainingCash = remainingCash;
    }

    public void setRequiredPoints(RequiredPoints requiredPoints) {
        this.requiredPoints = requiredPoints;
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
}
