/*
 * Converts a points history reply into stored History rows. The reply's data maps keys to lists of
 * elements, and the outer createOrUpdate flattens all of those lists. Each element builds a
 * History keyed by its reference number, with a BigDecimal amount and a type picked from the
 * reference text or the transaction type. It also sets a drawable id as the image and upserts
 * contacts for the sender and recipient when present. It then upserts the History itself.
 */
package com.soldevex.loyalty.tools.httprequest.response.history;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class PointHistoryResponse extends MessageResponse {
    /**
     * Only the map's values are read and the keys are ignored; entries follow HashMap iteration
     * order, which has no fixed sequence.
     */
    private HashMap<String, ArrayList<PointHistoryResponseElement>> data;

    public ArrayList<History> createOrUpdate(Dao<History, String> historyDao, Dao<Contact, String> contactDao) throws NumberFormatException, SQLException {

        ArrayList<History> h = new ArrayList<>();

        for(ArrayList<PointHistoryResponseElement> p : data.values()){
            for(PointHistoryResponseElement q : p){
                h.add(q.createOrUpdate(historyDao, contactDao));
            }
        }

        return h;
    }

    public class PointHistoryResponseElement extends HistoryResponseElement {

        public String amount;
        public String recipient;
        public String sender;
        public String cardNumber;
        public String message;
        public String pointType;
        public String remarks;
        public String transactionType;

        public History createOrUpdate(Dao<History, String> historyDao, Dao<Contact, String> contactDao) throws NumberFormatException, SQLException {

            History history = new History();
            history.setId(referenceNumber);
            // The amount must be decimal text such as "150.00". A null amount throws
            // NullPointerException and malformed text throws NumberFormatException; either one
            // aborts the outer loop after earlier rows were saved.
            history.setAmount(new BigDecimal(amount));
            history.setAmountType(History.BalanceType.points);

            history.setRemarks(remarks);
            // The icon defaults to the brand stamp. The plain points types and the unmatched case
            // switch to the loyalty points icon, while the brand types keep the default.
            int accountOfferDaoImageURL = R.drawable.ic_notif_brandstamp;
            // Reference text is tested before transactionType, so a reference containing "Received
            // Points" wins regardless of type. "Received Brand Points" does not contain "Received
            // Points", so it falls through to the third test.
            if(referenceNumber.contains("Received Points")) {
                history.setType(History.HistoryType.received_points);
                accountOfferDaoImageURL = R.drawable.ic_notif_loyaltypoints;
            }
            else if(referenceNumber.contains("Sent Points")){
                history.setType(History.HistoryType.sent_points);
                accountOfferDaoImageURL = R.drawable.ic_notif_loyaltypoints;
            }
            else if(referenceNumber.contains("Received Brand Points")){
                history.setType(History.HistoryType.received_brand_points);
            }
            else if(referenceNumber.contains("Sent Brand Points")){
                history.setType(History.HistoryType.sent_brand_points);
            }
            else if(transactionType.equalsIgnoreCase("spent-points")){
                history.setType(History.HistoryType.spent_points);
                accountOfferDaoImageURL = R.drawable.ic_notif_loyaltypoints;
            }
            else if(transactionType.equalsIgnoreCase("spent-brand-points")){
                history.setType(History.HistoryType.spent_brand_points);
            }
            else if(transactionType.equalsIgnoreCase("earned-points")){
                history.setType(History.HistoryType.earned_points);
                accountOfferDaoImageURL = R.drawable.ic_notif_loyaltypoints;
            }
            else if(transactionType.equalsIgnoreCase("earned-brand-points")){
                history.setType(History.HistoryType.earned_brand_points);
                // Earned brand points replace the reply's remarks with the fixed label "Purchase".
                history.setRemarks("Purchase");
            }
            else {
                // Unmatched entries are logged but still saved, with no type set.
                Log.e("PHistoryResponse", "Why doesn't this have a category? This should handle all point history types.");
                accountOfferDaoImageURL = R.drawable.ic_notif_loyaltypoints;
            }

            history.setCardNumber(cardNumber);
            history.setImageURL(String.valueOf(accountOfferDaoImageURL));
            // pointType is stored in the status field.
            history.setStatus(pointType);

            history.setMessage(message);

            Contact recipient = null;
            Contact sender = null;
            // A contact is only created for a party present in the reply; an absent party stays
            // null on the History.
            if(this.recipient != null) {
                this.recipient = AccountManager.normalizeMobileNumber(this.recipient);
                recipient = Contact.createOrUpdate(contactDao, this.recipient);
            }
            if(this.sender != null) {
                this.sender = AccountManager.normalizeMobileNumber(this.sender);
                sender = Contact.createOrUpdate(contactDao, this.sender);
            }

            history.setRecipient(recipient);
            history.setSender(sender);

            history.setDateCreated(dateCreated);
            history.setDateCompleted(dateCompleted);

            // The upsert is keyed by reference number, so fetching the same history again updates
            // the rows instead of duplicating them.
            historyDao.createOrUpdate(history);

            return history;
        }
    }
}
