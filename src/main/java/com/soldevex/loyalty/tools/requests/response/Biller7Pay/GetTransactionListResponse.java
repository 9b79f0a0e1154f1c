/*
 * Turns payment transaction data into PaymentTransactions rows through an ORMLite Dao obtained
 * from the DatabaseHelper. The static createOrUpdate builds a fresh PENDING row from a creation
 * reply and its Biller, and updateStatus rewrites the status of an already built row. Each
 * TransactionElement saves itself through its own createOrUpdate. Timestamps on either path go
 * through a parseDate that rewrites three text layouts into an ISO-like string before
 * DateUtils.toDateTZbutGMT converts it. Every database method catches all exceptions and only
 * prints the stack trace, so a failure shows up only as a null return or a missing write.
 */
package com.soldevex.loyalty.tools.requests.response.Biller7Pay;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.soldevex.loyalty.Models.History.PaymentTransactions;
import com.soldevex.loyalty.Models.Lists.Biller;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class GetTransactionListResponse {
    public ArrayList<TransactionElement> data;

    // Accepts "yyyyMMddHHmmss", strings already containing 'T', or "yyyy-MM-dd HH:mm:ss"
    private static Date parseDate (String expiry) {
        Date date = null;
        // A 14-character value is read as yyyyMMddHHmmss and rebuilt as yyyy-MM-ddTHH:mm:ssZ. Its
        // length is tested before the 'T' check, so this branch always wins for such strings.
        if(expiry != null && expiry.length() == 14){
            expiry = expiry.substring(0, 4) + "-" + expiry.substring(4, 6) + "-" + expiry.substring(6, 8) + "T" + expiry.substring(8, 10) + ":" + expiry.substring(10, 12) + ":" + expiry.substring(12, 14) + "Z";
            date = DateUtils.toDateTZbutGMT(expiry);
        } else if (expiry != null && expiry.contains("T")) {
            date = DateUtils.toDateTZbutGMT(expiry);
        } else if (expiry != null && expiry.length() == 19){
            // Reached only for 19-character strings without a T. Characters 0–9 and 11–18 are
            // kept, so whatever separator sits at index 10 becomes T, and Z is appended. A
            // 19-character string that already has a T goes through the branch above unchanged,
            // with no Z added.
            expiry = expiry.substring(0, 10) + "T" + expiry.substring(11, 19) + "Z";
            date = DateUtils.toDateTZbutGMT(expiry);
        }
        // Null input, or any other length without a T, returns null, and callers then leave the
        // matching date field unset.
        return date;
    }

    /**
     * Builds a brand-new PaymentTransactions keyed by payID and inserts or replaces the row with
     * that id. An existing row therefore gets this object's values in every column, not a merge. A
     * null input or biller throws inside the try, so the method prints the error and returns null.
     */
    public static PaymentTransactions createOrUpdate (DatabaseHelper databaseHelper,  CreateTransactionForBillerResponse input, Biller biller) {
        try{
            Dao<PaymentTransactions, String> dao =  databaseHelper.getDao(PaymentTransactions.class);
            PaymentTransactions paymentTransactions = new PaymentTransactions();
            paymentTransactions.setId(input.payID);
            // New rows always start as PENDING with colour GREEN; updateStatus below is the shown
            // way to change the status afterwards.
            paymentTransactions.setStatus("PENDING");
            paymentTransactions.setMerchantId(input.merchantID);

            paymentTransactions.setTransactionDescription(biller.getItemCode() + ":" + biller.getTitle());
            paymentTransactions.setAcknowledgementEmailMessage("");
            paymentTransactions.setColorCode("GREEN");

            paymentTransactions.setPayId(input.payID);
            paymentTransactions.setMerchantRef(input.merchantRef);
            paymentTransactions.setAmount(input.amount);
            // merchantID fills both merchantId and merchantName, merchantRef doubles as the
            // contact, and the quantity is fixed at 1.
            paymentTransactions.setMerchantName(input.merchantID);
            paymentTransactions.setItemcode(biller.getItemCode());
            paymentTransactions.setQty(new BigDecimal(1));
            paymentTransactions.setContact(input.merchantRef);
            paymentTransactions.setImageUrl(biller.getImageURL());

            // expDate is used only when expiryDate is null. If expiryDate is present but
            // unparseable, no expiry is set at all.
            Date expDate = parseDate(input.expiryDate != null ? input.expiryDate: input.expDate);

            if(expDate != null){
                paymentTransactions.setExpDate(expDate);
            }

            dao.createOrUpdate(paymentTransactions);
            return paymentTransactions;
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Changes the caller's object before writing, so its status stays changed even when the write
     * fails; errors are only printed.
     */
    public static void updateStatus (DatabaseHelper databaseHelper, String status, PaymentTransactions paymentTransaction) {
        try{

            Dao<PaymentTransactions, String> dao =  databaseHelper.getDao(PaymentTransactions.class);
            paymentTransaction.setStatus(status);
            dao.createOrUpdate(paymentTransaction);

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-static inner class, so creating an instance needs an enclosing
     * GetTransactionListResponse.
     */
    public class TransactionElement {

        private String status;
        private String merchantId;
        private String colorCode;
        private String transactionDescription;
        private String acknowledgementEmailMessage;
        private String token;

        /**
         * payId and sevenPayRef are alternative keys. payId wins for both the stored id and the
         * lookup below, and sevenPayRef is used only when payId is null.
         */
        private String sevenPayRef, merchantRef, payId, expDate;
        private BigDecimal amount;
        private String merchantName;

        private String itemCode;
        private String mobileNumber;
        private String externalId, imageUrl;
        /**
         * payLoad and payload are separate fields, both parsed as JSON below. payLoad uses the key
         * itemcode and requires its keys, while payload uses itemCode and treats every key as
         * optional.
         */
        private String payLoad;
        private String dateCreated;
        private  String transactionDate;
        private String email;
        private String payload;

        /**
         * Maps this element onto a new PaymentTransactions, copying only non-null fields, then
         * inserts or replaces the row with the same id. It returns null on every path, so callers
         * get only the database effect. Any exception, such as a malformed payLoad or a
         * non-numeric qty, abandons the save and is only printed.
         */
        public PaymentTransactions createOrUpdate (DatabaseHelper databaseHelper) {
            try {
                Dao<PaymentTransactions, String> dao =  databaseHelper.getDao(PaymentTransactions.class);
                PaymentTransactions paymentTransactions = new PaymentTransactions();

                // When both payId and sevenPayRef are null, no id is set on the new object.
                if(payId != null){
                    paymentTransactions.setId(payId);
                    paymentTransactions.setPayId(payId);
                } else if (sevenPayRef != null) {
                    paymentTransactions.setId(sevenPayRef);
                    paymentTransactions.setSevenPayRef(sevenPayRef);
                    paymentTransactions.setPayId(sevenPayRef);
                }

                if (status != null) {
                    paymentTransactions.setStatus(status);
                } else {
                    // INVALID is provisional: when status is null, the status already stored for
                    // this id, if any, replaces it before saving.
                    paymentTransactions.setStatus("INVALID");
                }

                if (merchantId != null) {
                    paymentTransactions.setMerchantId(merchantId);
                }
                if (transactionDescription != null) {
                    paymentTransactions.setTransactionDescription(transactionDescription);
                }
                if (acknowledgementEmailMessage != null) {
                    paymentTransactions.setAcknowledgementEmailMessage(acknowledgementEmailMessage);
                }
                if (colorCode != null) {
                    paymentTransactions.setColorCode(colorCode);
                }

                if(merchantRef != null) {
                    paymentTransactions.setMerchantRef(merchantRef);
                }

                if(amount != null) {
                    paymentTransactions.setAmount(amount);
                }

                if(merchantName != null) {
                    paymentTransactions.setMerchantName(merchantName);
                }

                // An empty imageUrl counts as absent, so the image keys in payLoad or payload can
                // still fill it.
                if(imageUrl != null && !imageUrl.isEmpty()) {

                    paymentTransactions.setImageUrl(imageUrl);
                }

                if(payLoad != null) {
                    // getString throws when itemcode, qty or contact is missing, which abandons
                    // the whole save. qty must parse as a BigDecimal, so "2" gives 2 while "two"
                    // aborts.
                    JSONObject jsonObject = new JSONObject(payLoad);
                    paymentTransactions.setItemcode(jsonObject.getString("itemcode"));
                    paymentTransactions.setQty(new BigDecimal(jsonObject.getString("qty")));
                    paymentTransactions.setContact(jsonObject.getString("contact"));
                    if(paymentTransactions.getImageUrl() == null ||paymentTransactions.getImageUrl().isEmpty()) {
                        // A missing image key is swallowed here, so the save continues without an
                        // image.
                        try {
                            String image = jsonObject.getString("image");
                            paymentTransactions.setImageUrl(image);
                        }catch (Exception e) {

                        }
                    }

                }
                // Dates that parseDate cannot read are skipped rather than failing the save; the
                // same holds for expDate and transactionDate below.
                if(dateCreated != null) {
                    Date date = parseDate(dateCreated);
                    if(date != null) {
                        paymentTransactions.setDateCreated(date);
                    }
                }

                if(expDate != null) {
                    Date date = parseDate(expDate);
                    if(date != null) {
                        paymentTransactions.setExpDate(date);
                    }
                }


                if(transactionDate != null) {
                    Date date = parseDate(transactionDate);
                    if(date != null) {
                        paymentTransactions.setTransactionDate(date);
                    }
                }

                if(mobileNumber != null) {
                    paymentTransactions.setMobileNumber(mobileNumber);
                }

                if(externalId != null) {
                    paymentTransactions.setExternalId(externalId);
                }

                if(email != null) {
                    paymentTransactions.setEmail(email);
                }

                // This runs after payLoad and before payload. Item code precedence is therefore
                // payload's itemCode, then this field, then payLoad's itemcode.
                if(itemCode != null) {
                    paymentTransactions.setItemcode(itemCode);
                }

                if(token != null) {
                    paymentTransactions.setToken(token);
                }

                // Unlike payLoad, every key is checked with has() first, so a partial object sets
                // only what it contains.
                if(payload != null) {
                    JSONObject objPayload = new JSONObject(payload);
                    if(objPayload.has("itemCode")){

                        paymentTransactions.setItemcode(objPayload.getString("itemCode"));
                    }
                    if(objPayload.has("qty")){

                        paymentTransactions.setQty(new BigDecimal(objPayload.getString("qty")));
                    }

                    if(objPayload.has("contact")){
                        paymentTransactions.setContact(objPayload.getString("contact"));
                    }

                    if(objPayload.has("image")) {
                        // Image sources are tried in order: the imageUrl field, then payLoad's
                        // image, then this one. Each later source fills only a still-empty value.
                        if(paymentTransactions.getImageUrl() == null || paymentTransactions.getImageUrl().isEmpty()) {
                            try {
                                String image2 = objPayload.getString("image");
                                paymentTransactions.setImageUrl(image2);
                            }catch (Exception e) {

                            }
                        }
                    }
                }


                QueryBuilder<PaymentTransactions, String> queryBuilder = dao.queryBuilder();
                Where<PaymentTransactions, String> where = queryBuilder.where();

                // Looks up the stored row by the same key chosen for the id above, so its status
                // can be recovered.
                if(payId  != null){
                    where.eq ("id", payId);
                } else {
                    where.eq("id", sevenPayRef);
                }
                List<PaymentTransactions> currentTransaction =  queryBuilder.query();

                // Without a status from the server, keep the stored one if present
                if(status == null ) {
                    // Both branches save. The only difference is that an existing row lends its
                    // status, so an update without a status does not turn a stored status into
                    // INVALID.
                    if(currentTransaction.size() > 0) {
                        paymentTransactions.setStatus(currentTransaction.get(0).getStatus());
                        dao.createOrUpdate(paymentTransactions);
                    }else {
                        dao.createOrUpdate(paymentTransactions);
                    }
                } else {
                    dao.createOrUpdate(paymentTransactions);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Same logic as the outer static parseDate. This instance method shadows it, so calls
         * inside TransactionElement reach this copy.
         */
        private Date parseDate (String expiry) {
            Date date = null;
            if(expiry != null && expiry.length() == 14){
                expiry = expiry.substring(0, 4) + "-" + expiry.substring(4, 6) + "-" + expiry.substring(6, 8) + "T" + expiry.substring(8, 10) + ":" + expiry.substring(10, 12) + ":" + expiry.substring(12, 14) + "Z";
                date = DateUtils.toDateTZbutGMT(expiry);
            } else if (expiry != null && expiry.contains("T")) {
                date = DateUtils.toDateTZbutGMT(expiry);
            } else if (expiry != null && expiry.length() == 19) {
                expiry = expiry.substring(0, 10) + "T" + expiry.substring(11, 19) + "Z";
                date = DateUtils.toDateTZbutGMT(expiry);
            }
            return date;
        }

    }
}
