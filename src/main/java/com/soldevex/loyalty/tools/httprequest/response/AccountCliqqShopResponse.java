/*
 * Turns the salesOrderList of a Gson-parsed Cliqq shop response into stored AccountCliqqShopItem
 * rows through ORMLite DAOs from a DatabaseHelper. The outer createOrUpdate hands each element the
 * same helper. Each element finds or starts its order by claim code and links it to the
 * CliqqShopItem named by cliqqCode, building and saving a placeholder with RequiredPoints when
 * none is stored. It then copies the non-null fields and saves the order.
 */
package com.soldevex.loyalty.tools.httprequest.response;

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
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses JSON body to create model DAO objects.
 */
public class AccountCliqqShopResponse extends MessageResponse {
    /**
     * Filled by Gson from the response body; stays null when the body lacks the list or parsing
     * fails, which the null check below handles.
     */
    private ArrayList<AccountCliqqShopResponseElement> salesOrderList;

    /**
     * Returns one entry per list element in list order, with null wherever that element's save
     * failed; returns an empty list when salesOrderList is null.
     */
    public ArrayList<AccountCliqqShopItem> createOrUpdate(DatabaseHelper helper)
    {
        ArrayList<AccountCliqqShopItem> result = new ArrayList<>();
        if (salesOrderList != null) {
            for (AccountCliqqShopResponseElement body : salesOrderList) {
                result.add(body.createOrUpdate(helper));
            }
        }
        else
            Log.e("Cliqq Shop Response", "Null response. This could be caused by a failed Gson parsing.");
        return result;
    }

    public class AccountCliqqShopResponseElement {

        public Date claimExpiry;
        public Date claimDate;
        public Date dateCreated;
        public String trackingNumber;
        public String deliveryLocationId;
        public String paymentType;
        public boolean returnable;
        public Date lastUpdated;
        public String sevenConnectRefNum;
        public String gtin;
        public String status;
        public String returnPolicy;
        public String facilityName;
        public String name;
        public String longDescription;
        public String shortDescription;
        public String agentCode;
        public String imageUrl;
        public String remainingCash;
        public String cliqqCode;
        public String claimCode;
        public String amount;
        public String currency;
        public String mobileNumber;

        private AccountCliqqShopResponseElement() {}

        public AccountCliqqShopItem createOrUpdate(DatabaseHelper helper){
            try {
                // The claim code is the primary key of AccountCliqqShopItem, so without it there
                // is nothing to look up or save; the throw lands in the catch below and the method
                // returns null.
                if(claimCode == null || claimCode.isEmpty()) throw new IllegalArgumentException("Cannot createOrUpdate AccountCliqqShopItem because this is not an AccountCliqqShopResponse.");
                Dao<AccountCliqqShopItem, String> dao = helper.getDao(AccountCliqqShopItem.class);
                Dao<CliqqShopItem, String> cliqqShopItemDao = helper.getDao(CliqqShopItem.class);
                Dao<RequiredPoints, String> requiredPointsDao = helper.getDao(RequiredPoints.class);
                //Create or update an account cliqq shop item
                AccountCliqqShopItem shopItem = dao.queryForId(claimCode);
                // With no stored order under this claim code, a new one keyed by it is started;
                // otherwise the stored row is updated in place, and fields the response leaves
                // null keep their old values.
                if(shopItem == null){
                    shopItem = new AccountCliqqShopItem();
                    shopItem.setReferenceNumber(claimCode);
                }
                CliqqShopItem cs = cliqqShopItemDao.queryForId(cliqqCode);
                // When the base item is missing, a placeholder is built from the order's own name,
                // descriptions, image, agent code, GTIN and currency so the order still has
                // details to show.
                if (cs == null)
                {
                    Log.e("AccountCSResponse", "Account cliqq shop " + claimCode + " does not have details because base cliqq shop item " + cliqqCode + " could not be found. Creating empty cliqq shop item.");
                    Dao<RequiredPoints, String> rpDao = helper.getDao(RequiredPoints.class);
                    RequiredPoints rp = new RequiredPoints();
                    cs = new CliqqShopItem();
                    cs.setCode(cliqqCode);
                    cs.setAgentCode(agentCode);
                    cs.setTitle(name);
                    cs.setDescription(longDescription);
                    cs.setHighlight(shortDescription);
                    cs.setImageURL(imageUrl);
                    cs.setFineprint("");
                    cs.setGtin(gtin);
                    cs.setCurrency(currency);

                    // Only the year is changed, so the placeholder dates keep today's month, day
                    // and time of day within 1970.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, 1970);
                    Date date = cal.getTime(); //Date for empty fields, set to the year 1970

                    cs.setDisplayUntil(date);
                    cs.setDateExpired(date);
                    cs.setCreatedDate(date);
                    cs.setDateLaunched(date);

                    rp.setType(Balance.BaseType.rewards_card);
                    rp.setName("Points");
                    // The order's amount string becomes the cost; a null or non-numeric amount
                    // throws here and the whole element returns null.
                    rp.setCurrentCost(new BigDecimal(amount));
                    requiredPointsDao.createOrUpdate(rp);

                    // A null currency throws here and ends in the outer catch; remainingCash is
                    // copied only for this one currency code.
                    if (currency.equals("MAXLPTS")) {
                        cs.setRemainingCash(remainingCash);
                    }

                    rpDao.createOrUpdate(rp);
                    // The RequiredPoints row is saved before the item that refers to it, so the
                    // stored item points at an existing row.
                    cs.setRequiredPoints(rp);
                    cliqqShopItemDao.createOrUpdate(cs);
                }

                //cs might be missing required points, so we add it here
                if (cs.getRequiredPoints() == null)
                {
                    // Runs for stored base items that have no required points; the cost comes from
                    // this order's amount, not from any catalog value.
                    RequiredPoints rp = new RequiredPoints();
                    rp.setType(Balance.BaseType.rewards_card);
                    rp.setName("Points");
                    rp.setCurrentCost(new BigDecimal(amount));
                    requiredPointsDao.createOrUpdate(rp);

                    cs.setRequiredPoints(rp);
                    cliqqShopItemDao.createOrUpdate(cs);
                }

                shopItem.setCliqqshopitem(cs);

                // Reformats the date as a UTC string and parses it back with a literal Z in UTC,
                // so the stored value does not depend on the device time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                if(dateCreated != null) shopItem.setDateCreated(sdf.parse(DateUtils.dateToStringUTC(dateCreated)));
                if(claimExpiry != null) shopItem.setDateExpired(sdf.parse(DateUtils.dateToStringUTC(claimExpiry)));
                if(trackingNumber!= null) shopItem.setTrackingNumber(trackingNumber);
                if(deliveryLocationId != null) shopItem.setDeliveryLocationId(deliveryLocationId);
                if(paymentType != null) shopItem.setPaymentType(paymentType);
                // Set unconditionally, so a response that omits returnable clears a stored true
                // flag.
                shopItem.setReturnable(returnable);
                if(lastUpdated!= null) shopItem.setLastUpdated(lastUpdated);
                if(sevenConnectRefNum!=null) shopItem.setSevenConnectRefNum(sevenConnectRefNum);
                if(claimDate!=null) shopItem.setClaimDate(claimDate);
                if(returnPolicy!=null) shopItem.setReturnPolicy(returnPolicy);
                if(facilityName!=null) shopItem.setFacilityName(facilityName);

                // Also unconditional: a missing status overwrites the stored one with null.
                shopItem.setStatus(status);

                dao.createOrUpdate(shopItem);
                return shopItem;

            } catch (Exception e){
                // Any failure, such as a SQLException, a bad amount or a date parse error, is
                // printed and reported as null instead of being thrown.
                e.printStackTrace();
                return null;
            }
        }
    }
}
