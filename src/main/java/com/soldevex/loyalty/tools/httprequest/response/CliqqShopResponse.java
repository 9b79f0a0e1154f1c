/*
 * Replaces the locally stored shop catalog with the server's product list. createOrUpdate first
 * deletes every stored CliqqShopItem and its linked RequiredPoints. It then has each product write
 * one CliqqShopItem per cliqq code, carrying the product's text, dates, price list as JSON and
 * points cost. A null product list leaves the catalog untouched and returns null. Errors are
 * printed, logged to Crashlytics, and also make the method return null.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Lists.CliqqShopItem;
import com.soldevex.loyalty.Models.RequiredPoints;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CliqqShopResponse extends MessageResponse {

	private ArrayList<CliqqShopResponseElement> productList;
	/**
	 * Used only to log the messages of caught exceptions.
	 */
	public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

	/**
	 * The RequiredPoints ids are collected before the item table is cleared, because once the
	 * items are deleted those ids can no longer be found. If an error occurs here, it is logged
	 * and the catalog may be left only partly cleared.
	 */
	private void clearCliqqShopCatalog(DatabaseHelper dbHelper) {
		try {
			List<CliqqShopItem> b = dbHelper.getDao(CliqqShopItem.class).queryBuilder().query();
			List<Integer> ids = new ArrayList<>();
			for (CliqqShopItem currentItem : b) {
				if (currentItem.getRequiredPoints() != null) {
					ids.add(currentItem.getRequiredPoints().getId());
                }
			}
			dbHelper.getRequiredPointsDao().deleteIds(ids);
			dbHelper.clearCliqqShopCatalogTable();
		} catch (Exception e) {
			e.printStackTrace();
			crashlytics.log ( e.getLocalizedMessage () );
		}
    }

	public ArrayList<CliqqShopItem> createOrUpdate(DatabaseHelper dbHelper) {
        try {
            ArrayList<CliqqShopItem> list = new ArrayList<CliqqShopItem>();

            // Clearing happens only when a product list arrived, so a null list keeps the old
            // catalog in place.
            if(productList != null) {
                // delete CliqqShopItems first
                clearCliqqShopCatalog(dbHelper);

                for (CliqqShopResponseElement element : productList) {
                    // A product with no cliqq codes, or whose write failed, returns null and adds
                    // nothing.
                    ArrayList<CliqqShopItem> temp = element.createOrUpdate(dbHelper);
                    if (temp != null)
                        list.addAll(temp);
                }
            } else
                return null;
            return list;
        } catch (Exception e) {
			crashlytics.log ( e.getLocalizedMessage () );
            e.printStackTrace();
        }
        return null;
    }

	public class CliqqShopResponseElement {

		public ArrayList<PriceListResponseElement> priceList;
		public String gtin;
		public String name;
        public String shortDescription;
        public String longDescription;
        public String deliveryPromiseMessage;
		public Date thruDate;
        public String imageUrl;
		public Date fromDate;
        public ArrayList<CliqqCodeResponseElement> cliqqCodes;
        public String availableQuantity;
		public Date loyaltyClaimExpiryDate;
		public String remainingCash; // promo - if the returned value is 0.00, it means that the remaining cash is already null

		public ArrayList<CliqqShopItem> createOrUpdate(DatabaseHelper dbHelper) {
         try {
             ArrayList<CliqqShopItem> list = new ArrayList<>();
             //create shopitems per cliqq code
             if (cliqqCodes != null) {
                 for (CliqqCodeResponseElement cliqqCode : cliqqCodes) {
                     Dao<CliqqShopItem, String> dao = dbHelper.getDao(CliqqShopItem.class);
                     // Items are keyed by cliqq code. Once the catalog has been cleared, this
                     // lookup normally finds an item only when the same code was already written
                     // earlier in this response. In that case the item's RequiredPoints row is
                     // reused.
                     CliqqShopItem b = dao.queryForId(cliqqCode.cliqqCode);
                     if (b == null)
                         b = new CliqqShopItem();

                     // A UTC formatter matching the ISO pattern used to parse the date strings
                     // below.
                     DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                     formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

                     b.setCode(cliqqCode.cliqqCode);
                     b.setAgentCode(cliqqCode.agentCode);
                     b.setTitle(name);
                     b.setHighlight(shortDescription);
                     b.setDescription(longDescription);
                     b.setFineprint(deliveryPromiseMessage);
                     b.setGtin(gtin);
                     b.setImageURL(imageUrl);
                     // Both the created date and the launch date come from fromDate, converted to
                     // a UTC string and parsed back. A parse failure sends the whole product to
                     // the catch, so it returns null.
                     b.setCreatedDate(formatter.parse(DateUtils.dateToStringUTC(fromDate)));
                     b.setDateLaunched(formatter.parse(DateUtils.dateToStringUTC(fromDate)));
                     b.setDisplayUntil(thruDate);
                     b.setAvailableQuantity(availableQuantity);
                     b.setDateExpired(formatter.parse(DateUtils.dateToStringUTC(loyaltyClaimExpiryDate)));
                     b.setIsHidden(false);

                     Dao<RequiredPoints, String> reqPointDao = dbHelper.getDao(RequiredPoints.class);
                     RequiredPoints requiredPoints = b.getRequiredPoints();
                     if (requiredPoints == null)
                         requiredPoints = new RequiredPoints();

                     // Only entries whose currency is "LPTS" set the points cost. With several
                     // LPTS entries the last one wins; with none, the RequiredPoints is not saved
                     // in this loop. A null priceList or a null currency throws, and the product
                     // returns null. An amount of "150" becomes a cost of 150.
                     for (PriceListResponseElement priceListElement : priceList) {
                         if (priceListElement.currency.equals("LPTS")) {//if the currency is points, then set it to 'points' in the object
                             requiredPoints.setType(Balance.BaseType.rewards_card);
                             requiredPoints.setName("Points");
                             requiredPoints.setCurrentCost(new BigDecimal(priceListElement.amount));
                             reqPointDao.createOrUpdate(requiredPoints);
                         }
                     }

                     // The full price list, in every currency, is stored on the item as JSON.
                     Gson gsonObj = new Gson();
                     String priceJson = gsonObj.toJson(priceList);

                     // A missing remainingCash is stored as "0.00", and the element's own field is
                     // also set to that. Later cliqq codes of the same product then reuse "0.00".
                     if (remainingCash != null) {
                         b.setRemainingCash(remainingCash);
                     } else {
                         b.setRemainingCash("0.00");
                         remainingCash = "0.00";
                     }

                     b.setPriceList(priceJson);
                     // RequiredPoints is linked before the item is saved, so the saved row carries
                     // the reference.
                     b.setRequiredPoints(requiredPoints);

                     dao.createOrUpdate(b);
                     list.add(b);
                 }
             }
             else {
                 // Returns null when the product has no cliqq codes.
                 return null;
             }
             return list;
             }
             catch(Exception e)
             {
                 e.printStackTrace();
                 crashlytics.log ( e.getMessage () );
             }
         return null;
		}
    }

	public class PriceListResponseElement {
		public String amount;
		public String currency;
	}

	public class CliqqCodeResponseElement {
		public String agentCode;
		public String cliqqCode;
	}

}
