/*
 * Maps the money cash-in history in a response to History rows in the local database.
 * data.cashInTransactions holds the entries, and callers save each one through
 * Transactions.createOrUpdate. The remarks text, when present, is read as a JSON map that can name
 * a requester, a requestee, a message and a type. Those keys set the sender and recipient
 * contacts, the message, and whether the entry counts as a wallet request or a cash-in.
 */
package com.soldevex.loyalty.tools.requests.response;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AddMoneyHistoryResponse extends MessageResponse {
    public class Transactions {
        public String referenceNumber;
        public String mobileNumber;
        //    2014-11-04T01:51:03Z
        public Date transactionDateTime;
        //    2014-11-06T01:51:03Z
        public Date expiryDateTime;
        //    "status": "eCash received",
        public String status;
        //        "payID7Connect": "",
        public String payID7Connect;
        // "amount": "5.00"
        public BigDecimal amount;
        // "convenienceFee": "2.17"
        public BigDecimal convenienceFee;
        // "totalAmount": "7.17"
        public BigDecimal totalAmount;
        // JSON
        public String remarks;

        /**
         * A fresh History is built rather than loaded, with referenceNumber as its id. Saving it
         * therefore replaces a stored row with the same id, and any field not set here takes its
         * default value. Any failure is caught at the end, and then null is returned.
         */
        public History createOrUpdate(DatabaseHelper helper) {
            try {
                Dao<History, String> historyDao = helper.getHistoryDao();

                History history = new History();
                history.setId(referenceNumber);
                history.setStatus(status);
                history.setConvenienceFee(convenienceFee);
                history.setSevenConnect(payID7Connect);
                history.setExpiryDateTime(expiryDateTime);
                history.setAmount(amount);
                // Cash In Type
                history.setAmountType(History.BalanceType.money);
                // Check if remarks is a contact.
                if(remarks != null) {
                    history.setRemarks(remarks);

                    try {
                        Gson gson = new Gson();
                        Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
                        // A remarks string that is not a JSON object makes fromJson throw. The
                        // catch below then marks the entry as a plain cash-in, while the raw
                        // remarks stay stored.
                        Map<String, Object> remarksData = gson.fromJson(remarks, type);
                        Dao<Contact, String> contactDao = helper.getContactDao();

                        String requester = null;
                        String requestee = null;
                        String requesterMessage = null;
                        // A key that is present with a null value makes toString throw here. The
                        // requester and requestee checks do not guard against that, unlike the
                        // message check, so the entry falls back to cash-in.
                        if(remarksData.containsKey("requester"))
                            requester = remarksData.get("requester").toString();
                        if(remarksData.containsKey("requestee"))
                            requestee = remarksData.get("requestee").toString();
                        if(remarksData.containsKey("message") && remarksData.get("message") != null)
                            requesterMessage = remarksData.get("message").toString();
                        if(requester != null)
                            history.setSender(Contact.createOrUpdate(contactDao, requester));
                        if(requestee != null)
                            history.setRecipient(Contact.createOrUpdate(contactDao, requestee));
                        if(requesterMessage != null)
                            history.setMessage(requesterMessage);

                        // A missing type key also lands in the catch, but a sender, recipient or
                        // message set above is kept. For example,
                        // {"requester":"A","type":"request"} gives wallet_request_non_cliqq, and
                        // {"requester":"A"} gives cash-in with sender A.
                        if(remarksData.get("type").toString().equalsIgnoreCase("request")) {
                            history.setType(History.HistoryType.wallet_request_non_cliqq);
                        }
                        else {
                            history.setType(History.HistoryType.wallet_cash_in);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The exception is reported to Crashlytics as well as printed, and then
                        // processing goes on.
                        Crashlytics.log(e.getLocalizedMessage());
                        // Won't work if it's not a contact.
                        history.setType(History.HistoryType.wallet_cash_in);
                    }
                }
                // Remarks are null, it's a cash in.
                else {
                    history.setType(History.HistoryType.wallet_cash_in);
                }
                // The transaction time becomes the creation date. totalAmount and mobileNumber
                // from the response are not copied into the History.
                history.setDateCreated(transactionDateTime);
                historyDao.createOrUpdate(history);

                return history;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public class AddMoneyHistory {
        public ArrayList<Transactions> cashInTransactions;
    }

    public AddMoneyHistory data;
}
