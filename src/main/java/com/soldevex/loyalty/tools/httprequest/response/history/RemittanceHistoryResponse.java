/*
 * Maps a remittance history reply onto stored RemittanceTransactions rows. Unlike the other
 * history replies, it does not extend the message reply and carries only a data list.
 * createOrUpdate walks that list, and each element copies its non-null fields into a new
 * transaction keyed by sevenPayID. Each transaction is then upserted through a DAO taken from the
 * DatabaseHelper. A missing list is logged and yields an empty result, while a failing element
 * adds null to the list.
 */
package com.soldevex.loyalty.tools.httprequest.response.history;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.History.RemittanceTransactions;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class RemittanceHistoryResponse {

    public ArrayList<RemittanceHistoryResponseElement> data;

    public ArrayList<RemittanceTransactions> createOrUpdate(DatabaseHelper databaseHelper) {

        ArrayList<RemittanceTransactions> r = new ArrayList<RemittanceTransactions>();

        // A null list is logged rather than thrown, and the caller receives an empty list; the
        // message links this case to a failed parse.
        if(data != null){
            for (RemittanceHistoryResponseElement i : data) {
                r.add(i.createOrUpdate(databaseHelper));
            }
        }
        else {
            Log.e("Remittance Response", "Null response. This could be caused by a failed Gson parsing.");
        }

        return r;
    }

    /**
     * All fields are private and are read only by createOrUpdate below; the grouping follows the
     * inline labels.
     */
    public class RemittanceHistoryResponseElement {
        // Transfer
        private String transferID;
        private String payoutID;

        // Common
        private String sevenPayID;
        private String status;
        private String transactionType;

        private String currency;
        private BigDecimal amount;
        private BigDecimal serviceFee;
        private String senderMobile;
        private String senderFirstName;
        private String senderLastName;
        private String receiverMobile;
        private String receiverFirstName;
        private String receiverLastName;

        // Other data
        private Date dateCreated;
        private Date transactionDate;
        private String remarks;
        private Date expiryDate;

        public RemittanceTransactions createOrUpdate(DatabaseHelper databaseHelper) {
            try {
                // A DAO is fetched for every element, and a failure here is caught by the same
                // handler as the upsert.
                Dao<RemittanceTransactions, String> remittanceTransactionsDao = databaseHelper.getDao(RemittanceTransactions.class);

                RemittanceTransactions transaction = new RemittanceTransactions();
                // Each field is copied only when non-null, which leaves the new object's own
                // default in place for absent fields.
                if(transferID != null) {
                    transaction.setTransferID(transferID);
                }
                if(payoutID != null) {
                    transaction.setPayoutID(payoutID);
                }
                if(sevenPayID != null) {
                    // sevenPayID serves as both the row id and its own column, so repeated fetches
                    // with the same sevenPayID update a single row.
                    transaction.setId(sevenPayID);
                    transaction.setSevenPayID(sevenPayID);
                }
                if(status != null) {
                    transaction.setStatus(status);
                }
                if(transactionType != null){
                    transaction.setTransactionType(transactionType);
                }
                if(currency != null) {
                    transaction.setCurrency(currency);
                }
                if(amount != null) {
                    transaction.setAmount(amount);
                }
                if(serviceFee != null) {
                    transaction.setServiceFee(serviceFee);
                }
                if(senderMobile != null) {
                    transaction.setSenderMobile(senderMobile);
                }
                if(senderFirstName != null) {
                    transaction.setSenderFirstName(senderFirstName);
                }
                if(senderLastName != null) {
                    transaction.setSenderLastName(senderLastName);
                }
                if(receiverMobile != null) {
                    transaction.setReceiverMobile(receiverMobile);
                }
                if(receiverFirstName != null) {
                    transaction.setReceiverFirstName(receiverFirstName);
                }
                if(receiverLastName != null) {
                    transaction.setReceiverLastName(receiverLastName);
                }
                if(dateCreated != null) {
                    transaction.setDateCreated(dateCreated);
                }
                if(transactionDate != null) {
                    transaction.setTransactionDate(transactionDate);
                }
                if(remarks != null) {
                    transaction.setRemarks(remarks);
                }
                if(expiryDate != null) {
                    transaction.setExpiryDate(expiryDate);
                }

                // The upsert chooses between insert and update by the id set above.
                remittanceTransactionsDao.createOrUpdate(transaction);

                return transaction;
            } catch(Exception e){
                // Any failure is printed and the element yields null, which the outer loop still
                // adds to the returned list.
                e.printStackTrace();
            }

            return null;
        }
    }
}
