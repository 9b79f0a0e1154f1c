/*
 * An ORMLite row for a payment, keyed by the id field, with payId as an ordinary column beside it.
 * It implements IDisplayableContent by deriving the title from the description text and using
 * contact as the subtitle and imageUrl as the picture. getDisplayName delegates to getTitle, so
 * both follow the same rule. Money fields are BigDecimal and keep the exact decimals they were set
 * with.
 */
package com.soldevex.loyalty.Models.History;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.soldevex.loyalty.interfaces.IDisplayableContent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A 7-Connect payment (bill, load, pins, e-money) kept by its pay id, with its amounts, status
 * and dates as the voucher list reports them.
 */
@DatabaseTable(tableName = "payment_transactions")
public class PaymentTransactions implements Serializable, IDisplayableContent {

    /**
     * The primary key, so each distinct id is one row.
     */
    @DatabaseField(id = true)
    private String id;

    /**
     * An ordinary column, separate from the id key.
     */
    @DatabaseField
    private String payId;

    @DatabaseField
    private String sevenPayRef;

    @DatabaseField
    private String status;

    @DatabaseField
    private String merchantId;

    @DatabaseField
    private String merchantName;

    @DatabaseField
    private String merchantRef;

    @DatabaseField
    private String transactionDescription;

    /**
     * The acknowledgement message, colour code, email, external id, token, sevenPayRef,
     * transaction date and quantity have setters but no getters in this class.
     */
    @DatabaseField
    private String acknowledgementEmailMessage;

    @DatabaseField
    private String colorCode;

    @DatabaseField
    private String itemcode;

    /**
     * A BigDecimal like the amounts, so fractional quantities are kept.
     */
    @DatabaseField
    private BigDecimal qty;

    @DatabaseField
    private String contact;

    @DatabaseField
    private String imageUrl;

    /**
     * amount, serviceCharge, netAmountCredited and totalAmount are stored independently; nothing
     * here derives one from another.
     */
    @DatabaseField
    private BigDecimal amount;

    @DatabaseField
    private BigDecimal serviceCharge;

    @DatabaseField
    private BigDecimal netAmountCredited;

    @DatabaseField
    private BigDecimal totalAmount;

    /**
     * dateCreated, expDate and transactionDate are three separate dates, each of which may be
     * null.
     */
    @DatabaseField
    private Date dateCreated;

    @DatabaseField
    private Date expDate;

    @DatabaseField
    private Date transactionDate;

    @DatabaseField
    private String mobileNumber;

    @DatabaseField
    private String email;

    @DatabaseField
    private String externalId;

    @DatabaseField
    private String token;

    /**
     * The partner's name: the description ends with it ("itemCode:name", "APP: ...; itemCode:
     * name"); without a description, the merchant's name.
     */
    @Override
    public String getTitle() {
        if (transactionDescription == null) {
            // merchantName has no getter of its own and is read only here.
            return merchantName;
        }
        // lastIndexOf returns -1 when there is no colon, so the whole trimmed description is
        // returned. For example, "APP: X; ABC01: Shop" gives "Shop", and "Shop" with no colon
        // stays "Shop".
        return transactionDescription.substring(transactionDescription.lastIndexOf(':') + 1).trim();
    }

    @Override
    public String getSubtitle() {
        // contact is returned as stored and may be null.
        return contact;
    }

    @Override
    public String getImageURL() {
        // Returns the same value as getImageUrl; this name serves the interface.
        return imageUrl;
    }

    @Override
    public String getDisplayName() {
        // The display name always equals the title.
        return getTitle();
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public Date getExpDate() {
        return expDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getItemcode() {
        return itemcode;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getMerchantRef() {
        return merchantRef;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public BigDecimal getNetAmountCredited() {
        return netAmountCredited;
    }

    public String getPayId() {
        return payId;
    }

    public BigDecimal getServiceCharge() {
        return serviceCharge;
    }

    public String getStatus() {
        return status;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setAcknowledgementEmailMessage(String acknowledgementEmailMessage) {
        this.acknowledgementEmailMessage = acknowledgementEmailMessage;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExpDate(Date expDate) {
        this.expDate = expDate;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setItemcode(String itemcode) {
        this.itemcode = itemcode;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setMerchantRef(String merchantRef) {
        this.merchantRef = merchantRef;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setNetAmountCredited(BigDecimal netAmountCredited) {
        this.netAmountCredited = netAmountCredited;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public void setServiceCharge(BigDecimal serviceCharge) {
        this.serviceCharge = serviceCharge;
    }

    public void setSevenPayRef(String sevenPayRef) {
        this.sevenPayRef = sevenPayRef;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public void setTransactionDescription(String transactionDescription) {
        this.transactionDescription = transactionDescription;
    }
}
