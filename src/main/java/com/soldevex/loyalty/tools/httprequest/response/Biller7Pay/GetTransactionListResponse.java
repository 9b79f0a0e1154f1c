/*
 * Turns biller payment replies into PaymentTransactions rows saved through an ORMLite DAO. The
 * static createOrUpdate builds a PENDING row from a CreateTransactionForBillerResponse and its
 * Biller. Each TransactionElement builds a row from one list entry, merging its optional fields
 * and two JSON payloads. updateStatus rewrites the status of a given row. Every save goes through
 * dao.createOrUpdate, so a row whose id already exists is replaced, and dates in three text
 * layouts are rewritten into an ISO form before DateUtils parses them.
 */
package com.soldevex.loyalty.tools.httprequest.response.Biller7Pay;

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

    /**
     * Entries of the list reply; each one can be saved with its own createOrUpdate.
     */
    public ArrayList<TransactionElement> data;

    /**
     * Builds and saves the row for a newly created biller transaction and returns it, or null when
     * the DAO lookup, a null biller or the save throws. payID is both the key and payId,
     * merchantID fills merchant id and name, and merchantRef fills reference and contact.
     */
    public static PaymentTransactions createOrUpdate(
            DatabaseHelper helper,
            final CreateTransactionForBillerResponse r,
            Biller biller) {

        try {

            // These zero defaults are overwritten by the reply values below; the null checks after
            // that restore zero.
            BigDecimal serviceCharge = new BigDecimal(0);
            BigDecimal amount = new BigDecimal(0);
            BigDecimal adjustedAmount = new BigDecimal(0);

            Dao<PaymentTransactions, String> dao = helper.getDao(PaymentTransactions.class);
            PaymentTransactions o = new PaymentTransactions();

            o.setId(r.payID);
            o.setStatus("PENDING");
            o.setMerchantId(r.merchantID);
            // The description is the biller's item code and title joined by a colon.
            o.setTransactionDescription(biller.getItemCode() + ":" + biller.getTitle());
            o.setAcknowledgementEmailMessage("");
            o.setColorCode("GREEN");
            o.setPayId(r.payID);
            o.setMerchantRef(r.merchantRef);
            o.setMerchantName(r.merchantID);

            o.setItemcode(biller.getItemCode());
            o.setQty(new BigDecimal(1));
            o.setContact(r.merchantRef);
            o.setImageUrl(biller.getImageURL());

			// expiryDate takes precedence over expDate; if the chosen value is null or in no known
			// layout, the row gets no expiry date.
			String expDate = r.expiryDate;
			if(expDate == null){
				expDate = r.expDate;
			}
            Date expiryDate = parseDate(expDate);
            if (expiryDate != null) {

                o.setExpDate(expiryDate);
            }


            serviceCharge = r.serviceCharge;
            adjustedAmount = r.adjustedAmount;
            amount = r.amount;


            // Missing amounts count as zero so the comparisons below cannot hit a null.
            if (r.serviceCharge == null) {

                serviceCharge = new BigDecimal(0);
            }

            if (r.adjustedAmount == null) {

                adjustedAmount = new BigDecimal(0);
            }

            if (r.amount == null) {

                amount = new BigDecimal(0);

            }


            o.setAmount(amount);
            o.setServiceCharge(serviceCharge);


            // The smaller of amount and adjustedAmount becomes the net credited and the larger the
            // total; amount 100 with adjustedAmount 110 gives net 100 and total 110.
            if (amount.compareTo(adjustedAmount) > 0) {

                //amount is more than adjusted amount
                o.setNetAmountCredited(adjustedAmount);
                o.setTotalAmount(amount);

            } else if (amount.compareTo(adjustedAmount) < 0) {

                //amount is less than adjusted amount
                o.setNetAmountCredited(amount);
                o.setTotalAmount(adjustedAmount);


            } else {

                //equal
                o.setNetAmountCredited(amount);
                o.setTotalAmount(adjustedAmount);

            }


            // A stored row with the same payID is replaced, so its status returns to PENDING.
            dao.createOrUpdate(o);

            return o;

        } catch (Exception e) {


            // Errors are only printed; the caller sees them as a null result.
            e.printStackTrace();

        }

        return null;

    }


    //accepts yyyyMMddHHmmss, ISO strings containing "T", and "yyyy-MM-dd HH:mm:ss"
    private static Date parseDate(String datestr) {

        // Returns null for null input or any other layout. 20180221125749 becomes
        // 2018-02-21T12:57:49Z. The 14-character test runs first, so a string containing T is
        // never cut up.
        Date d = null;

        if (datestr != null && datestr.length() == 14) {

            String y = datestr.substring(0, 4);
            String m = datestr.substring(4, 6);
            String ddd = datestr.substring(6, 8);

            String hh = datestr.substring(8, 10);
            String mm = datestr.substring(10, 12);
            String ss = datestr.substring(12, 14);

            String dateConverted = y + "-" + m + "-" + ddd +
                "T" + hh + ":" +
                mm + ":" + ss + "Z";

            // The appended Z marks the digits as UTC time.
            d = DateUtils.toDateTZbutGMT(dateConverted);

        } else if (datestr != null && datestr.contains("T")) {

            // Strings containing T pass unchanged, so any offset they carry is left to DateUtils.
            d = DateUtils.toDateTZbutGMT(datestr);

        } else if (datestr != null && datestr.length() == 19){


            String dx = datestr.substring(0, 10);
            // Character 10, the separator between date and time, is dropped and replaced by T.
            String ttime = datestr.substring(11, 19);

            String datex = dx + "T" + ttime + "Z";

            d = DateUtils.toDateTZbutGMT(datex);


        }

        return d;
    }


    /**
     * Inner non-static class, so each entry belongs to a GetTransactionListResponse instance.
     */
    public class TransactionElement {

        private String payId;
        private String status;
        private String merchantId;
        private String colorCode;
        private String transactionDescription;
        private String acknowledgementEmailMessage;
        private String merchantRef;
        private String merchantName;
        private BigDecimal amount;
        private BigDecimal serviceCharge;
        private BigDecimal adjustedAmount;
        private String dateCreated;

        private String transactionDate;
        /**
         * payload and payLoad are separate fields: payLoad is read with required keys itemcode,
         * qty and contact, payload with optional keys itemCode, qty, contact, name and image.
         */
        private String payload;
        private String mobileNumber;
        private String email;
        private String payLoad;
        private String itemCode;
        private String externalId;

        private String token;
        private String imageUrl;
        /**
         * Used as the row id and payId only when payId is null.
         */
        private String sevenPayRef;
        private String expDate;


        /**
         * Same three layouts and null result as the static parseDate.
         */
        private Date parseDate(String datestr) {

            Date d = null;

            if (datestr != null && datestr.length() == 14) {

               //20180221125749

                String y = datestr.substring(0, 4);
                String m = datestr.substring(4, 6);
                String ddd = datestr.substring(6, 8);

                String hh = datestr.substring(8, 10);
                String mm = datestr.substring(10, 12);
                String ss = datestr.substring(12, 14);

                String dateConverted = y + "-" + m + "-" + ddd +
                    "T" + hh + ":" +
                    mm + ":" + ss + "Z";

                d = DateUtils.toDateTZbutGMT(dateConverted);

            } else if (datestr != null && datestr.contains("T")) {

                d = DateUtils.toDateTZbutGMT(datestr);

            } else if (datestr != null && datestr.length() == 19){


                String dx = datestr.substring(0, 10);
                String ttime = datestr.substring(11, 19);

                String datex = dx + "T" + ttime + "Z";

                d = DateUtils.toDateTZbutGMT(datex);


            }

            return d;
        }


        /**
         * Builds a row from this entry and saves it, returning the row or null on any failure. A
         * null field skips its setter, so the row keeps whatever default PaymentTransactions gives
         * it.
         */
        public PaymentTransactions createOrUpdate(DatabaseHelper helper) {

            try {

                Dao<PaymentTransactions, String> dao = helper.getDao(PaymentTransactions.class);
                PaymentTransactions o = new PaymentTransactions();

                // The key is payId, else sevenPayRef; the lookup before saving uses the same
                // choice.
                if (payId != null) {

                    o.setId(payId);
                    o.setPayId(payId);

                } else {

                    if (sevenPayRef != null) {

                        o.setId(sevenPayRef);
                        o.setSevenPayRef(sevenPayRef);
                        o.setPayId(sevenPayRef);

                    }

                }

                if (status != null) {

                    o.setStatus(status);

                } else {

                    o.setStatus("ERROR INQUIRING VOUCHER.");
                }

                if (merchantId != null) {

                    o.setMerchantId(merchantId);
                }

                if (transactionDescription != null) {

                    o.setTransactionDescription(transactionDescription);
                }

                if (acknowledgementEmailMessage != null) {

                    o.setAcknowledgementEmailMessage(acknowledgementEmailMessage);
                }

                if (colorCode != null) {
                    o.setColorCode(colorCode);
                }

                if (merchantRef != null) {
                    o.setMerchantRef(merchantRef);
                }

                if (merchantName != null) {

                    o.setMerchantName(merchantName);
                }

                // An empty imageUrl counts as absent so a payload image can fill it.
                if (imageUrl != null && !imageUrl.isEmpty()) {

                    o.setImageUrl(imageUrl);
                }


                // getString throws when itemcode, qty or contact is missing, and BigDecimal throws
                // when qty is not a number; either aborts the whole save and returns null.
                if (payLoad != null) {

                    JSONObject jj = new JSONObject(payLoad);

                    o.setItemcode(jj.getString("itemcode"));
                    BigDecimal qty = new BigDecimal(jj.getString("qty"));
                    o.setQty(qty);
                    o.setContact(jj.getString("contact"));


                    //default to return imageURL
                    if(o.getImageUrl() == null || o.getImageUrl().isEmpty()){

                        // A missing image key only leaves the image unset; that error is ignored.
                        try {

                            o.setImageUrl(jj.getString("image"));

                        }catch (Exception exx){}

                    }


                }


                // Each date is set only when it parses; an unknown layout leaves that field unset.
                if (dateCreated != null) {

                    Date dateCreation = parseDate(dateCreated);
                    if (dateCreation != null) {

                        o.setDateCreated(dateCreation);
                    }
                }

                if (expDate != null) {

                    Date dateExp = parseDate(expDate);
                    if (dateExp != null) {

                        o.setExpDate(dateExp);
                    }
                }

                if (transactionDate != null) {

                    Date d = parseDate(transactionDate);
                    if (d != null) {
                        o.setTransactionDate(d);
                    }
                }

                if (mobileNumber != null) {
                    o.setMobileNumber(mobileNumber);
                }

                if (externalId != null) {
                    o.setExternalId(externalId);
                }

                if (email != null) {
                    o.setEmail(email);
                }

                // itemCode overrides the item code from payLoad, and the payload JSON below can
                // override it again.
                if (itemCode != null) {
                    o.setItemcode(itemCode);
                }


                if (token != null) {
                    o.setToken(token);
                }


                if (payload != null) {

                    // Strips wrappers of the form Optional("...") so the rest parses as JSON. Both
                    // patterns are removed everywhere in the string, not only at its ends.
                    if (payload.contains("Optional(")) {


                        payload = payload.replaceAll("Optional\\(\"", "");
                        payload = payload.replaceAll("\"\\)", "");

                    }

                    JSONObject jj = new JSONObject(payload);
                    if (jj.has("itemCode")) {
                        o.setItemcode(jj.getString("itemCode"));
                    }

                    if (jj.has("qty")) {
                        BigDecimal qty = new BigDecimal(jj.getString("qty"));
                        o.setQty(qty);
                    }

                    if (jj.has("contact")) {
                        o.setContact(jj.getString("contact"));
                    }

                    // name wins over contact when both keys exist.
                    if (jj.has("name")) {
                        o.setContact(jj.getString("name"));
                    }


                    //default to return imageURL
                    if(jj.has("image")){

                        if(o.getImageUrl() == null || o.getImageUrl().isEmpty()){

                            try {

                                o.setImageUrl(jj.getString("image"));

                            }catch (Exception exx){}

                        }
                    }

                }

                // The field itself is set to zero, so a null amount is saved and compared as zero.
                if(amount == null){
                    amount = new BigDecimal(0);
                }
                o.setAmount(amount);



                if (serviceCharge != null) {
                    o.setServiceCharge(serviceCharge);
                }


                // Net credited is set only when adjustedAmount and serviceCharge are both present;
                // otherwise the total equals amount and net credited is never set.
                if (adjustedAmount != null && serviceCharge != null) {


                    // Same rule as the static method: amount 50 with adjustedAmount 45 gives net
                    // 45 and total 50.
                    if (amount.compareTo(adjustedAmount) > 0) {

                        //amount is more than adjusted amount
                        o.setNetAmountCredited(adjustedAmount);
                        o.setTotalAmount(amount);

                    } else if (amount.compareTo(adjustedAmount) < 0) {

                        //amount is less than adjusted amount
                        o.setNetAmountCredited(amount);
                        o.setTotalAmount(adjustedAmount);


                    } else {

                        //equal
                        o.setNetAmountCredited(amount);
                        o.setTotalAmount(adjustedAmount);

                    }


                } else  {

                    o.setTotalAmount(amount);
                }



                //Avoid replacing the current entry
                QueryBuilder qb = dao.queryBuilder();
                // Looks up the stored row by the same key that was chosen for the id.
                Where w = qb.where();

                if (payId != null) {

                    w.eq("id", payId);

                } else {

                    w.eq("id", sevenPayRef);

                }

                // The query runs before any save, so it sees the earlier row if there is one.
                List<PaymentTransactions> l = qb.query();


                // The server's status is stored with the row. When status is null, the stored
                // status is kept instead of the "ERROR INQUIRING VOUCHER." placeholder set earlier.
                if (status != null) {
                    dao.createOrUpdate(o);
                } else {
                    //check record

                    if (l.size() > 0) {
                        //keep the stored status

                        String orikStatus = l.get(0).getStatus();
                        o.setStatus(orikStatus);


                        dao.createOrUpdate(o);

                    } else {

                        // No stored row exists, so the placeholder status is saved.
                        dao.createOrUpdate(o);


                    }

                }







                return o;

            } catch (Exception e) {


                e.printStackTrace();

            }

            return null;
        }


    }


    /**
     * Sets the status on the given row and saves it, inserting it if its id is not stored.
     * Failures are only printed, and if getDao throws the row object keeps its old status.
     */
    public static void updateStatus(DatabaseHelper helper, String status, PaymentTransactions ref) {

        try {

            Dao<PaymentTransactions, String> dao = helper.getDao(PaymentTransactions.class);

            //update
            ref.setStatus(status);
            dao.createOrUpdate(ref);

        } catch (Exception e) {


            e.printStackTrace();

        }

    }


}
