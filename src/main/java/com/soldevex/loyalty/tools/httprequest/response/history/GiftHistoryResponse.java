/*
 * Turns a gift history reply into stored History rows. The outer createOrUpdate walks
 * data.giftHistory and passes each element the four DAOs and the history type. Each element builds
 * a History whose id carries the type as a suffix and upserts the sender and recipient contacts.
 * For received gifts it then links and updates the matching AccountOffer; for sent gifts it looks
 * up the Offer by code. Finally it upserts the History. The returned list can hold nulls for
 * received gifts whose offer row is missing.
 */
package com.soldevex.loyalty.tools.httprequest.response.history;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.sql.SQLException;
import java.util.ArrayList;

public class GiftHistoryResponse extends MessageResponse {

    private GiftHistoryResponseData data;

    public ArrayList<History> createOrUpdate(Dao<History, String> historyDao, Dao<Contact, String> contactDao, Dao<AccountOffer, String> accountOfferDao, Dao<Offer, String> offerDao, History.HistoryType type) throws SQLException {

        ArrayList<History> h = new ArrayList<>();

        // Every element is handled in order; a SQLException from any element stops the loop, but
        // rows already saved stay saved.
        for(GiftHistoryResponseElement i: data.giftHistory){
            h.add(i.createOrUpdate(historyDao, contactDao, accountOfferDao, offerDao, type));
        }

        return h;
    }

    public class GiftHistoryResponseData {
        public String type;
        public ArrayList<GiftHistoryResponseElement> giftHistory;
    }

    public class GiftHistoryResponseElement extends HistoryResponseElement {

        public String id;
        public String recipient;
        public String sender;
        public String message;
        public String code;
        public String giftType;
        public String status;

        public History createOrUpdate(Dao<History, String> historyDao, Dao<Contact, String> contactDao, Dao<AccountOffer, String> accountOfferDao, Dao<Offer, String> offerDao, History.HistoryType type) throws SQLException {

            History history = new History();
            // The id gets a hyphen and the type's string form appended, so one gift seen as both
            // sent and received gives two separate rows. Because the field itself is reassigned, a
            // second call on the same element appends the suffix again.
            id = id + "-" + type;
            history.setId(id);

            history.setType(type);

            sender = AccountManager.normalizeMobileNumber(sender);
            // The local Contact shadows the field, so this.sender is what passes the normalized
            // number; the same pattern is used for recipient.
            Contact sender = Contact.createOrUpdate(contactDao, this.sender);

            recipient = AccountManager.normalizeMobileNumber(recipient);
            Contact recipient = Contact.createOrUpdate(contactDao, this.recipient);
            // A received gift needs an existing AccountOffer keyed by referenceNumber. A failed
            // lookup or a missing row returns null before the History is saved, while both
            // contacts are already upserted.
            if(type.equals(History.HistoryType.received_gifts)) {
                AccountOffer accountOffer;
                try {
                    accountOffer = accountOfferDao.queryForId(referenceNumber);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                if (accountOffer == null)
                    return null;

                // The stored offer is updated with the sender contact and the reply's status
                // before the History links to it.
                accountOffer.setSender(sender);
                accountOffer.setStatus(status);

                accountOfferDao.update(accountOffer);

                history.setAccountOffer(accountOffer);
                if(accountOffer.getOffer() != null)
                    history.setOffer(accountOffer.getOffer());

            } else if(type.equals(History.HistoryType.sent_gifts)){

                // For sent gifts a failed lookup is only printed. With no Offer found, the raw
                // code becomes the description.
                Offer offer = null;
                try{
                    offer = offerDao.queryForId(code);
                } catch (Exception e){
                    e.printStackTrace();
                }

                if(offer == null){
                    history.setOfferDescription(code);
                } else {
                    history.setOffer(offer);
                    history.setOfferDescription(offer.getDescription());
                }
            }

            // The image field stores a drawable resource id as a string, not a web address.
            history.setImageURL(String.valueOf(R.drawable.ic_notif_gift));
            history.setSender(sender);
            history.setRecipient(recipient);
            history.setMessage(message);
            history.setGiftType(giftType);
            history.setDateCreated(dateCreated);
            history.setDateCompleted(dateCompleted);
            // Rows are matched by the suffixed id, so a repeat fetch updates the existing row.
            historyDao.createOrUpdate(history);

            return history;
        }

    }
}
