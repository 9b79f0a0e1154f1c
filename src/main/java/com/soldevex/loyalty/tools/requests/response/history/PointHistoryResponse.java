/*
 * Turns a parsed point-history reply into stored History rows. The reply's data maps keys to lists
 * of elements. Every element in every list is converted and the keys are ignored; visiting order
 * follows the HashMap, so it is not the server's order. Each element sets its id from
 * referenceNumber, parses amount, picks a type and icon, resolves optional sender and recipient
 * Contacts, and writes the row with historyDao.createOrUpdate.
 */
package com.soldevex.loyalty.tools.requests.response.history;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class PointHistoryResponse extends MessageResponse {
    private HashMap<String, ArrayList<PointHistoryResponseElement>> data;

    public ArrayList<History> createOrUpdate(
            Dao<History, String> historyDao,
            Dao<Contact, String> contactsDao
    ) throws NumberFormatException, SQLException {
        //Storing to History Dao and returning
        ArrayList<History> histories = new ArrayList<>();
        for (ArrayList<PointHistoryResponseElement> next : data.values()) {
            for (PointHistoryResponseElement historyElements : next) {
                // An element that throws stops the loop, and the rows already written stay stored.
                History history = historyElements.createOrUpdate(historyDao, contactsDao);
                histories.add(history);
            }
        }
        return histories;
    }

    public class PointHistoryResponseElement extends HistoryResponseElement {

        public String amount;
        public String cardNumber;
        public String message;
        public String pointType;
        public String recipient;
        public String remarks;
        public String sender;
        public String transactionType;

        public History createOrUpdate(
                Dao<History, String> historyDao,
                Dao<Contact, String> contactsDao
        ) throws NumberFormatException, SQLException {
            History history = new History();

            // The reference number is the row's id, so a repeated reference replaces the earlier
            // row.
            history.setId(referenceNumber);
            // A non-numeric amount throws NumberFormatException and a null one throws
            // NullPointerException; both propagate, and the row is not saved.
            history.setAmount(new BigDecimal(amount));
            history.setAmountType(History.BalanceType.points);
            history.setRemarks(remarks);

            // The default icon, used when no branch below changes it.
            int iconID = R.drawable.ic_notif_loyaltypoints;
            // Reference-number phrases are tested first. transactionType is read only when none of
            // the four match, and it is then compared ignoring case. Example: reference "TX9 Sent
            // Brand Points" fails the first three tests and lands in sent_brand_points with the
            // brand icon.
            if (referenceNumber.contains("Received Points")) {
                history.setType(History.HistoryType.received_points);
                iconID = R.drawable.ic_notif_loyaltypoints;
            } else if (referenceNumber.contains("Sent Points")) {
                history.setType(History.HistoryType.sent_points);
                iconID = R.drawable.ic_notif_loyaltypoints;
            } else if (referenceNumber.contains("Received Brand Points")) {
                history.setType(History.HistoryType.received_brand_points);
                iconID = R.drawable.ic_notif_brandstamp;
            } else if (referenceNumber.contains("Sent Brand Points")) {
                history.setType(History.HistoryType.sent_brand_points);
                iconID = R.drawable.ic_notif_brandstamp;
            }
            else if (transactionType.equalsIgnoreCase("spent-points")) {
                history.setType(History.HistoryType.spent_points);
                iconID = R.drawable.ic_notif_loyaltypoints;
            }
            else if (transactionType.equalsIgnoreCase("spent-brand-points")) {
                history.setType(History.HistoryType.spent_brand_points);
                iconID = R.drawable.ic_notif_brandstamp;
                // Overrides the remarks copied at the start, which is why remarks are set before
                // this chain.
                history.setRemarks("Redeem Reward");
            }
            else if (transactionType.equalsIgnoreCase("earned-points")) {
                history.setType(History.HistoryType.earned_points);
                iconID = R.drawable.ic_notif_loyaltypoints;
            }
            else if (transactionType.equalsIgnoreCase("earned-brand-points")) {
                history.setType(History.HistoryType.earned_brand_points);
                iconID = R.drawable.ic_notif_brandstamp;
                history.setRemarks("Purchase");
            }
            else {
                // With no match, the type stays at whatever History holds by default and the icon
                // stays the loyalty-points one.
                Log.e("PHistoryResponse", "Why doesn't this have a category? This should handle all point history types.");
            }
            history.setCardNumber(cardNumber);
            history.setImageURL(String.valueOf(iconID));
            history.setStatus(pointType);
            history.setMessage(message);

            //Default Null
            Contact recipientContact = null;
            Contact senderContact = null;

            if (recipient != null) {
                recipient = AccountManager.normalizeMobileNumber(recipient);
                recipientContact = Contact.createOrUpdate(contactsDao, recipient);
            }
            if (sender != null) {
                sender = AccountManager.normalizeMobileNumber(sender);
                senderContact = Contact.createOrUpdate(contactsDao, sender);
            }

            history.setRecipient(recipientContact);
            history.setSender(senderContact);
            history.setDateCreated(dateCreated);
            history.setDateCompleted(dateCompleted);

            historyDao.createOrUpdate(history);

            return history;
        }
    }
}
