package com.soldevex.loyalty.tools.requests.response;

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
import java.util.GregorianCalendar;

/**
 * {
 "errorCode": 0,
 "data": {
     "type": "singlePin",
     "accountOffers": [
     {
     "code": "SINGLEPIN001",
     "referenceNumber": "SINGLEPIN001-1814082638710249",
     "dateCreated": "2014-08-26T15:37:37Z",
     "dateExpired": "2014-12-31T00:00:00Z",
     "title": "Title",
     "description": "some random stuff",
     "status": "Active",
     "dateClaimed": "2014-08-26T15:42:37Z",
     "message": "somebody will message your phone"
     }
     ]
     }
     }
 */
public class AccountOfferResponse extends MessageResponse {

    private class AccountOfferResponseData {
        String type;
        ArrayList<AccountOfferResponseElement> accountOffers;
    }

    private AccountOfferResponseData data;

    /**
     * Any exception, such as a null data or list, stops the loop and returns the items collected
     * so far.
     */
    public ArrayList<AccountOffer> createOrUpdate(DatabaseHelper helper) {
        ArrayList<AccountOffer> response = new ArrayList<AccountOffer>();
        try {
            for (AccountOfferResponseElement offer : data.accountOffers) {
                AccountOffer offerElement = offer.createOrUpdate(helper, data.type);
                response.add(offerElement);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    private class AccountOfferResponseElement {
        //    "code": "LTC00100000",
        public String code;
        //    "referenceNumber": "LTC00100000-1814082303294634",
        public String referenceNumber;
        //    "dateCreated": "2014-08-23T15:30:28Z",
        public Date dateCreated;
        //    "dateExpired": "2014-09-30T00:00:00Z",
        public Date dateExpired;
        //    "title": "Silage III",
        public String title;
        public String description;
        //    "status": "Claimed",
        public String status;
        //    "dateClaimed": "2014-08-23T15:35:28Z",
        public Date dateClaimed;
        public String sender;
        //    "message": "somebody will message your phone"
        public String message;

        /**
         * Saves one account offer keyed by referenceNumber, creating a placeholder offer if its
         * code is unknown; returns null on failure.
         */
        public AccountOffer createOrUpdate(DatabaseHelper helper, String type) {
            try {
                // The key field for AccountOffers is ReferenceNumber.
                if (referenceNumber == null || referenceNumber.isEmpty())
                    throw new IllegalArgumentException("Cannot createOrUpdate AccountOffer because this is not an AccountOfferResponse.");
                //Get the Dao objects to perform operations on
                Dao<AccountOffer, String> accountOffersDao = helper.getDao(AccountOffer.class);
                Dao<Offer, String> offersDao = helper.getDao(Offer.class);

                //Attempt to get an AccountOffer with the given referenceNumber
                AccountOffer accountOffer = accountOffersDao.queryForId(referenceNumber);

                // If the AccountOffer is not found, create a new AccountOffer...
                if (accountOffer == null) {
                    accountOffer = new AccountOffer();

                    accountOffer.setReferenceNumber(referenceNumber);
                }

                //Get the Actual Offer of this AccountOffer. If not found, create new.
                Offer offer = offersDao.queryForId(code);
                if (offer == null) {
                    Log.e("AccountOfferResponse", "Account offer " + referenceNumber + " does not have details because base offer " + code + " could not be found. Creating empty offer.");
                    offer = new Offer();
                    offer.setCode(code);
                    offer.setTitle(title);
                    offer.setDescription(description);
                    offer.setHighlight("");
                    offer.setImageURL("");
                    offer.setFineprint("");

                    //Create default Dates
                    Calendar cal = GregorianCalendar.getInstance();
                    // Only the year changes, so the date is in 1970 with today's month, day and
                    // time.
                    cal.set(Calendar.YEAR, 1970);
                    Date calDate = cal.getTime();

                    offer.setDisplayUntil(calDate);
                    offer.setDateExpired(calDate);
                    offer.setCreatedDate(calDate);
                    offer.setDateLastUpdated(calDate);
                    offer.setDateLaunched(calDate);

                    //Set the missing required points balance field
                    if(type.equalsIgnoreCase("rewards")) {
                        // Rewards offers need a points cost, so a zero cost is filled in for them.
                        offer.setRequiredPoints(RequiredPoints.Zero(helper));
                    }

                    offersDao.createOrUpdate(offer);
                }

                // Now, set the fields
                accountOffer.setOffer(offer);
                // Null dates leave the stored values alone, so a partial response does not erase
                // earlier data.
                if(dateCreated != null)
                    accountOffer.setDateCreated(dateCreated);
                if(dateExpired != null)
                    accountOffer.setDateExpired(dateExpired);
                if(dateClaimed != null)
                    accountOffer.setDateClaimed(dateClaimed);
                if(message != null)
                    accountOffer.setMessage(message);
                Contact contact = null;
                // A bad sender number is ignored and leaves the sender null rather than failing
                // the offer.
                try {
                    if(sender != null)
                    {
                        sender = AccountManager.normalizeMobileNumber(sender);
                        contact = Contact.createOrUpdate(helper.getContactDao(), sender);
                    }
                } catch(Exception e) {
                }
                // Always set, so a missing sender clears any earlier contact.
                accountOffer.setSender(contact);

                accountOffer.setStatus(status);
                accountOffersDao.createOrUpdate(accountOffer);

                return accountOffer;
            }
            // If any of the queries fail...
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }


}
