/*
 * Converts a Gson-parsed list of account offers into stored AccountOffer rows. The outer
 * createOrUpdate passes the type shared by the whole response to each element. An element finds or
 * starts its AccountOffer by reference number and links the Offer its code names, creating a
 * placeholder Offer when none is stored. It then attaches a sender Contact and saves.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.RequiredPoints;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Use Gson to automatically deserialize POJO classes from response
 *
 */
public class AccountOfferResponse extends MessageResponse{
    private AccountOfferResponseData data;

    /**
     * Everything runs inside one try, so a null data or accountOffers list is printed and an empty
     * list is returned; elements that fail on their own add null entries.
     */
    public ArrayList<AccountOffer> createOrUpdate(DatabaseHelper helper){
        ArrayList<AccountOffer> result = new ArrayList<>();
        try {

            for (AccountOfferResponseElement element : data.accountOffers) {
                AccountOffer offer = element.createOrUpdate(helper, data.type);
                result.add(offer);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Wrapper that carries the type shared by every offer in the response alongside the list
     * itself.
     */
    public class AccountOfferResponseData
    {
        public String type;
        public ArrayList<AccountOfferResponseElement> accountOffers;

        private AccountOfferResponseData() {}
    }

    public class AccountOfferResponseElement{

        public String referenceNumber;
        public String code;

        public Date dateCreated;
        public Date dateExpired;
        public Date dateClaimed;

        public String sender;

        public String title;
        public String description;
        public String status;
        public String message;

        private AccountOfferResponseElement() {}

        public AccountOffer createOrUpdate(DatabaseHelper helper, String type){
            try {
                //Check if this object is of its own type
                if(referenceNumber == null || referenceNumber.isEmpty()) throw new IllegalArgumentException("Cannot createOrUpdate AccountOffer because this is not an AccountOfferResponse.");
                Dao<AccountOffer, String> dao = helper.getDao(AccountOffer.class);
                Dao<Offer, String> offerDao = helper.getDao(Offer.class);

                //Extract attributes from request
                //Create or update an account offer
                AccountOffer accountOffer = dao.queryForId(referenceNumber);
                // The reference number is the AccountOffer key: an existing row is updated,
                // otherwise a new one keyed by it is started, and fields left null in the response
                // keep their stored values.
                if(accountOffer == null){
                    accountOffer = new AccountOffer();
                    accountOffer.setReferenceNumber(referenceNumber);
                }
                Offer offer = offerDao.queryForId(code);
                // A missing base offer is replaced by a placeholder carrying only the code, title
                // and description, with empty text fields.
                if (offer == null)
                {
                    Log.e("AccountOfferResponse","Account offer "+referenceNumber+" does not have details because base offer " + code + " could not be found. Creating empty offer.");
                    offer = new Offer();
                    offer.setCode(code);
                    offer.setTitle(title);
                    offer.setDescription(description);
                    offer.setHighlight("");
                    offer.setImageURL("");
                    offer.setFineprint("");

                    // Only the year is set to 1970, so these dates keep today's month, day and
                    // time.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, 1970);
                    Date date = cal.getTime(); //Date for empty fields, set to the year 1970

                    offer.setDisplayUntil(date);
                    offer.setDateExpired(date);
                    offer.setCreatedDate(date);
                    offer.setDateLastUpdated(date);
                    offer.setDateLaunched(date);

                    if (type.equalsIgnoreCase("rewards"))
                        offer.setRequiredPoints(RequiredPoints.Zero(helper));
                    // Before this save, required points were set to RequiredPoints.Zero only for a
                    // rewards type in any letter case; a null type throws there and the element
                    // returns null.
                    offerDao.createOrUpdate(offer);
                }
                accountOffer.setOffer(offer);

                if(dateCreated != null) accountOffer.setDateCreated(dateCreated);
                if(dateExpired != null) accountOffer.setDateExpired(dateExpired);
                if(dateClaimed != null) accountOffer.setDateClaimed(dateClaimed);
                if(message != null) accountOffer.setMessage(message);
                Contact c = null;
                try {
                    if (sender !=null)
                    {
                        // The sender field itself is replaced by its normalized number before the
                        // Contact lookup.
                        sender = AccountManager.normalizeMobileNumber(sender);
                        c = Contact.createOrUpdate(helper.getContactDao(), sender);
                    }
                }
                catch (Exception e)
                {
                    //The offer is saved without a sender
                }
                // Always set, so a response without a sender, or one whose Contact lookup failed,
                // clears any stored sender.
                accountOffer.setSender(c);
                accountOffer.setStatus(status);

                dao.createOrUpdate(accountOffer);

                return accountOffer;

            } catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }
    }
}
