/*
 * Stores the user's shop orders from a response in the local ORMLite database. The outer
 * createOrUpdate walks salesOrderList and asks each element to save itself. An element is keyed by
 * its claim code. It links to a catalog CliqqShopItem found by cliqqCode, or, if that item is not
 * stored, to a placeholder built from the order's own fields. The element returns the saved
 * AccountCliqqShopItem, or null when anything fails.
 */
package com.soldevex.loyalty.tools.requests.response;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Lists.AccountCliqqShopItem;
import com.soldevex.loyalty.Models.Lists.CliqqShopItem;
import com.soldevex.loyalty.Models.RequiredPoints;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class AccountCliqqShopResponse extends MessageResponse {
    private class AccountCliqqShopResponseElement {

        public String sevenConnectRefNum;
        public String claimCode;
        public Date claimExpiry;
        public String trackingNumber;
        public String deliveryLocationId;
        public String paymentType;
        public boolean returnable;
        public Date lastUpdated;
        public Date claimDate;
        public String status;
        public Date dateCreated;
        public String facilityName;
        public String returnPolicy;
        public String mobileNumber;
        public String name;
        public String amount;
        public String currency;
        public String cliqqCode;
        public String gtin;
        public String agentCode;
        public String longDescription;
        public String shortDescription;
        public String imageUrl;

        /**
         * Any exception in the steps below, including the missing claim code check and bad dates
         * or amounts, is caught at the end. In that case nothing further is saved for this element
         * and it returns null. A placeholder catalog item saved before the failure stays stored.
         */
        public AccountCliqqShopItem createOrUpdate(DatabaseHelper helper) {
            try {
                // They key field for AccountCliqqShop
                if (claimCode == null || claimCode.isEmpty())
                    throw new IllegalArgumentException("Cannot createOrUpdate AccountCliqqShopItem because this is not an AccountCliqqShopResponse.");
                //Get Dao Objects
                Dao<AccountCliqqShopItem, String> accountCliqqShopDao = helper.getDao(AccountCliqqShopItem.class);
                Dao<CliqqShopItem, String> cliqqShopItemsDao = helper.getDao(CliqqShopItem.class);

               // The claim code is the id. A new item takes it as its reference number, so running
               // the same response again updates the stored row instead of adding a second one.
               AccountCliqqShopItem accountCliqqShopItem = accountCliqqShopDao.queryForId(claimCode);

                //If AccountCliqqShopItem is not found, create new.
                if (accountCliqqShopItem == null) {
                    accountCliqqShopItem = new AccountCliqqShopItem();

                    accountCliqqShopItem.setReferenceNumber(claimCode);
                }
                //Get CliqqShopItem. If not found, create new.
                CliqqShopItem cliqqShopItems = cliqqShopItemsDao.queryForId(cliqqCode);
                if (cliqqShopItems == null) {
                    Log.e("AccountCSResponse", "Account cliqq shop " + claimCode + " does not have details because base cliqq shop item " + cliqqCode + " could not be found. Creating empty cliqq shop item.");

                    helper.getDao(RequiredPoints.class);

                    RequiredPoints rp = new RequiredPoints();
                    cliqqShopItems = new CliqqShopItem();
                    cliqqShopItems.setCode(cliqqCode);
                    cliqqShopItems.setAgentCode(agentCode);
                    cliqqShopItems.setTitle(name);
                    cliqqShopItems.setDescription(longDescription);
                    cliqqShopItems.setHighlight(shortDescription);

                    //Image
                    cliqqShopItems.setImageURL(imageUrl);
                    cliqqShopItems.setFineprint("");
                    cliqqShopItems.setGtin(gtin);

                    cliqqShopItems.setCurrency(currency);

                    //Create default Dates
                    Calendar cal = GregorianCalendar.getInstance();
                    // Only the year is changed; month, day and time come from the current clock.
                    // The same Date object is then used for all four date fields.
                    cal.set(Calendar.YEAR, 1970);
                    Date calDate = cal.getTime();

                    cliqqShopItems.setDisplayUntil(calDate);
                    cliqqShopItems.setDateExpired(calDate);
                    cliqqShopItems.setCreatedDate(calDate);
                    cliqqShopItems.setDateLaunched(calDate);

                    //Set the missing required points balance field
                    rp.setType(Balance.BaseType.rewards_card);
                    rp.setName("Points");
                    // A null amount throws NullPointerException and a non-numeric one throws
                    // NumberFormatException. Either is caught below, so this order is not saved
                    // and the element returns null.
                    rp.setCurrentCost(new BigDecimal(amount));
                    cliqqShopItems.setRequiredPoints(rp);

                    // The placeholder is stored before the account item is linked to it and saved.
                    cliqqShopItemsDao.createOrUpdate(cliqqShopItems);

                }

                accountCliqqShopItem.setCliqqshopitem(cliqqShopItems);

                // Each date is formatted to UTC text by DateUtils and parsed back with this
                // pattern. That text must match yyyy-MM-dd'T'HH:mm:ss'Z', or parse throws and the
                // whole element is dropped.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                //Get the rest of the fields, parse them before setting.
                if(dateCreated != null)
                    accountCliqqShopItem.setDateCreated(sdf.parse(DateUtils.dateToStringUTC(dateCreated)));

                if(claimExpiry != null)
                    accountCliqqShopItem.setDateExpired(sdf.parse(DateUtils.dateToStringUTC(claimExpiry)));

                if(trackingNumber != null)
                    accountCliqqShopItem.setTrackingNumber(trackingNumber);

                if(deliveryLocationId != null)
                    accountCliqqShopItem.setDeliveryLocationId(deliveryLocationId);

                if(paymentType != null)
                    accountCliqqShopItem.setPaymentType(paymentType);

                    // returnable is a primitive, so it is always written; it is false when the
                    // response lacks it.
                    accountCliqqShopItem.setReturnable(returnable);

                if(lastUpdated != null)
                    accountCliqqShopItem.setLastUpdated(lastUpdated);

                if(sevenConnectRefNum != null)
                    accountCliqqShopItem.setSevenConnectRefNum(sevenConnectRefNum);

                if(claimDate != null)
                    accountCliqqShopItem.setClaimDate(claimDate);

                if(returnPolicy != null)
                    accountCliqqShopItem.setReturnPolicy(returnPolicy);

                if(facilityName != null)
                    accountCliqqShopItem.setFacilityName(facilityName);
                // Status is written even when null, which clears a stored status. The null-guarded
                // fields above instead keep their stored values.
                accountCliqqShopItem.setStatus(status);
                accountCliqqShopDao.createOrUpdate(accountCliqqShopItem);

                return accountCliqqShopItem;
            } catch (Exception e) {
            //if any of the queries fail.
                e.printStackTrace();
            }
            return null;
        }
    }

    private ArrayList<AccountCliqqShopResponseElement> salesOrderList;

    /**
     * Returns one list entry per response element in the same order, including nulls for elements
     * that failed, so callers must check each entry.
     */
    public ArrayList<AccountCliqqShopItem> createOrUpdate(DatabaseHelper helper) {
        ArrayList<AccountCliqqShopItem> response = new ArrayList<>();
        // salesOrderList can be null when Gson parsing fails.
        if (salesOrderList != null) {
            for (AccountCliqqShopResponseElement offer : salesOrderList) {
                AccountCliqqShopItem offerElement = offer.createOrUpdate(helper);
                response.add(offerElement);
            }
        } else {
            // With no list, the method logs and returns an empty list; nothing is saved.
            Log.e("Cliqq Shop Response", "Null response. This could be caused by a failed Gson parsing.");
        }
        return response;
    }
}
