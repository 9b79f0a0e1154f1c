/*
 * An ORMLite row for a remittance transfer, keyed by id, with sevenPayID, transferID and payoutID
 * as ordinary columns beside it. The sender and receiver are each kept as a mobile number plus
 * first and last name, and money as a BigDecimal amount and service fee. Getters cover the
 * parties, amounts, status and dates. Currency, transaction type, transfer and payout ids, remarks
 * and transaction date can be set but have no getter here.
 */
package com.soldevex.loyalty.Models.History;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A remittance (Pera Padala) transfer kept by its 7-Pay id, with sender, receiver, amounts and
 * dates.
 */
@DatabaseTable(tableName = "remittance_transactions")
public class RemittanceTransactions implements Serializable {

    /**
     * The primary key; sevenPayID is a separate column, and nothing here ties the two together.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String sevenPayID;

    @DatabaseField
    private String transferID;

    @DatabaseField
    private String payoutID;

    @DatabaseField
    private String status;

    @DatabaseField
    private String transactionType;

    /**
     * A free string with no default, so it stays null unless set.
     */
    @DatabaseField
    private String currency;

    /**
     * amount and serviceFee are stored separately, and this class computes no total.
     */
    @DatabaseField
    private BigDecimal amount;

    @DatabaseField
    private BigDecimal serviceFee;

    @DatabaseField
    private String senderMobile;

    @DatabaseField
    private String senderFirstName;

    @DatabaseField
    private String senderLastName;

    @DatabaseField
    private String receiverMobile;

    @DatabaseField
    private String receiverFirstName;

    /**
     * Names are split into first and last, and no method here joins them.
     */
    @DatabaseField
    private String receiverLastName;

    /**
     * Creation, transaction and expiry are three independent dates, each of which may be null.
     */
    @DatabaseField
    private Date dateCreated;

    @DatabaseField
    private Date transactionDate;

    @DatabaseField
    private String remarks;

    @DatabaseField
    private Date expiryDate;

    public BigDecimal getAmount() {
        return amount;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public String getReceiverFirstName() {
        return receiverFirstName;
    }

    public String getReceiverLastName() {
        return receiverLastName;
    }

    public String getReceiverMobile() {
        return receiverMobile;
    }

    public String getSenderFirstName() {
        return senderFirstName;
    }

    public String getSenderLastName() {
        return senderLastName;
    }

    public String getSenderMobile() {
        return senderMobile;
    }

    public BigDecimal getServiceFee() {
        return serviceFee;
    }

    public String getSevenPayID() {
        return sevenPayID;
    }

    public String getStatus() {
        return status;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPayoutID(String payoutID) {
        this.payoutID = payoutID;
    }

    public void setReceiverFirstName(String receiverFirstName) {
        this.receiverFirstName = receiverFirstName;
    }

    public void setReceiverLastName(String receiverLastName) {
        this.receiverLastName = receiverLastName;
    }

    public void setReceiverMobile(String receiverMobile) {
        this.receiverMobile = receiverMobile;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setSenderFirstName(String senderFirstName) {
        this.senderFirstName = senderFirstName;
    }

    public void setSenderLastName(String senderLastName) {
        this.senderLastName = senderLastName;
    }

    public void setSenderMobile(String senderMobile) {
        this.senderMobile = senderMobile;
    }

    public void setServiceFee(BigDecimal serviceFee) {
        this.serviceFee = serviceFee;
    }

    public void setSevenPayID(String sevenPayID) {
        this.sevenPayID = sevenPayID;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public void setTransferID(String transferID) {
        this.transferID = transferID;
    }
}
