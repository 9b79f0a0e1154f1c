/*
 * Turns a parsed gift-history reply into stored History rows. The outer createOrUpdate walks
 * data.giftHistory in order and passes each element the same four DAOs and the history type. Each
 * element normalizes the sender and recipient numbers into Contact rows, then adds detail by type.
 * Received gifts need a stored AccountOffer keyed by referenceNumber, whose sender and status are
 * updated; sent gifts take a description from the Offer keyed by code. The element then writes its
 * History with historyDao.createOrUpdate, and data must be filled by parsing before the call.
 */
package com.soldevex.loyalty.tools.requests.response.history;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;

import java.sql.SQLException;
import java.util.ArrayList;

public class GiftHistoryResponse extends MessageResponse {
    private GiftHistoryResponseData data;
    public ArrayList<History> createOrUpdate(
            Dao<History, String> historyDao,
            Dao<Contact, String> contactsDao,
            Dao<AccountOffer, String> accountOfferDao,
            Dao<Offer, String> offersDao,
            History.HistoryType type
    ) throws SQLException {
        // One entry per element, in input order; an element that returns null still adds a null
        // entry, so callers must allow for gaps in the list.
        ArrayList<History> results = new ArrayList<>();
        for (GiftHistoryResponseElement elements : data.giftHistory) {
            History history = elements.createOrUpdate(historyDao,
                    contactsDao,
                    accountOfferDao,
                    offersDao,
                    type
            );
            results.add(history);
        }
        return results;
    }

    public class GiftHistoryResponseData {
        ArrayList<GiftHistoryResponseElement> giftHistory;
        String type;
    }

    public class GiftHistoryResponseElement extends HistoryResponseElement {
        public String code;
        public String giftType;
        public String id;
        public String message;
        public String recipient;
        public String sender;
        public String status;

        public History createOrUpdate(
                Dao<History, String> historyDao,
                Dao<Contact, String> contactsDao,
                Dao<AccountOffer, String> accountOfferDao,
                Dao<Offer, String> offersDao,
                History.HistoryType type
        ) throws SQLException {
            History history = new History();
            // This changes the element's own id, so a second call on the same element appends the
            // suffix again. Example: id "881" with a type whose string form is "sent_gifts"
            // becomes "881-sent_gifts", so one server id seen as both sent and received gives two
            // separate rows.
            id = id + "-" + type; //De-Duping Offer IDs
            history.setId(id);
            history.setType(type);

            // Contacts are written before the type check, so they are stored even when a received
            // gift is skipped further down.
            sender = AccountManager.normalizeMobileNumber(sender);
            Contact senderContact = Contact.createOrUpdate(contactsDao, sender);
            recipient = AccountManager.normalizeMobileNumber(recipient);
            Contact recipientContact = Contact.createOrUpdate(contactsDao, recipient);

            // Received gifts without a matching stored account offer are skipped (null)
            if (type.equals(History.HistoryType.received_gifts)) {
                AccountOffer accountOffer;
                try {
                    // Looked up by the inherited referenceNumber, not by id; a missing row or any
                    // lookup failure ends the method with null, and no History is saved.
                    accountOffer = accountOfferDao.queryForId(this.referenceNumber);
                    if (accountOffer == null) {
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                accountOffer.setSender(senderContact);
                accountOffer.setStatus(status);
                // The stored offer is updated in place before the History that refers to it is
                // saved.
                accountOfferDao.update(accountOffer);

                history.setAccountOffer(accountOffer);
            } else if (type.equals(History.HistoryType.sent_gifts)) {
                Offer offer = null;
                try {
                    offer = offersDao.queryForId(code);
                } catch (Exception e) {
                    // TODO: Need to do something for ECMS Vouchers
                    e.printStackTrace();
                }

                // A lookup failure leaves offer null, so the raw code becomes the description.
                if (offer == null) {
                    history.setOfferDescription(code);
                } else {
                    history.setOfferDescription(offer.getDescription());
                }
            }

            // Stores the drawable resource id as its decimal text.
            history.setImageURL(String.valueOf(R.drawable.ic_notif_gift));
            history.setSender(senderContact);
            history.setRecipient(recipientContact);
            history.setMessage(message);
            history.setGiftType(giftType);
            history.setDateCreated(dateCreated);
            history.setDateCompleted(dateCompleted);

            // Inserts or replaces the row by the suffixed id.
            historyDao.createOrUpdate(history);

            return history;
        }
    }
}
