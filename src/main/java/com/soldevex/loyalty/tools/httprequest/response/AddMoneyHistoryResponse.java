/*
 * Turns Gson-parsed cash-in transactions into stored History rows of money type. Each Transactions
 * element builds a fresh History keyed by its reference number and fills in its amounts, fee and
 * dates. It reads remarks as a JSON map to pick sender, recipient, message and whether the entry
 * is a wallet request or a cash-in. It falls back to cash-in when remarks are absent or
 * unreadable.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AddMoneyHistoryResponse extends MessageResponse {

    /**
     * Shared instance used to log remark-parsing failures.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    public AddMoneyHistory data;

    public class AddMoneyHistory {
        public ArrayList<Transactions> cashInTransactions;
    }

    public class Transactions {
        public String payID7Connect;
        public BigDecimal amount;
        public Date transactionDateTime;
        public BigDecimal convenienceFee;
        public BigDecimal totalAmount;
        public String status;
        public Date expiryDateTime;
        public String remarks;
        public String referenceNumber;
        public String mobileNumber;

        public History createOrUpdate(DatabaseHelper helper)
        {
            try {
                Dao<History, String> historyDao = helper.getHistoryDao();
                // A new object rather than a lookup, so saving replaces every column of any stored
                // row with the same reference number, including ones this method leaves unset.
                History h = new History();
                h.setId(referenceNumber);
                h.setStatus(status);
                h.setConvenienceFee(convenienceFee);
                h.setSevenConnect(payID7Connect);
                h.setExpiryDateTime(expiryDateTime);
                h.setAmount(amount);
                h.setAmountType(History.BalanceType.money);
                if (remarks != null) {
                    h.setRemarks(remarks);
                    //Remarks is parsed as a JSON map with requester, requestee, message and type entries
                    try {
                        Gson gson = new Gson();
                        Map<String, Object> map = gson.fromJson(remarks, new TypeToken<HashMap<String, Object>>() {
                        }.getType());
                        Dao<Contact, String> contactDao = helper.getContactDao();
                        // Gson reads values of an Object map as strings, numbers, maps or lists; a
                        // number comes back as a Double, so 9171234567 would become 9.171234567E9.
                        // A key present with a null value throws and sends the parse to the catch.
                        String sender = map.containsKey("requester") ? map.get("requester").toString() : null;
                        String recipient = map.containsKey("requestee") ? map.get("requestee").toString() : null;
                        String message = (map.containsKey("message") && map.get("message") != null) ? map.get("message").toString() : null;

                        if (sender != null) h.setSender(Contact.createOrUpdate(contactDao, sender));
                        if (recipient != null) h.setRecipient(Contact.createOrUpdate(contactDao, recipient));
                        if (message != null) h.setMessage(message);
                        // A missing type key throws here after sender, recipient and message are
                        // already set, so the entry keeps them but becomes a cash-in.
                        String type = map.get("type").toString();
                        if (type.equalsIgnoreCase("request"))
                            h.setType(History.HistoryType.wallet_request_non_cliqq);
                        else h.setType(History.HistoryType.wallet_cash_in);
                    } catch (Exception e) {
                        e.printStackTrace();
                        crashlytics.log(e.getLocalizedMessage());
                        // Any parse failure, such as remarks that are not a JSON object, ends as a
                        // cash-in; the raw remarks were stored before parsing began.
                        h.setType(History.HistoryType.wallet_cash_in);
                    }
                }
                else {
                    h.setType(History.HistoryType.wallet_cash_in);
                }
                h.setDateCreated(transactionDateTime);
                historyDao.createOrUpdate(h);
                return h;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
    }
}
