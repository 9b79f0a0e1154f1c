/*
 * Replaces the locally stored shop catalog with the products in a response. The outer
 * createOrUpdate clears the existing items and their required-points rows, then asks each product
 * element to save one item row per code it carries. All of a product's items share its name,
 * texts, image, dates and quantity, and differ only in code and agent code. The points cost comes
 * from the product's price entries. Failures are logged to Crashlytics and the console, and end as
 * null lists rather than exceptions.
 */
package com.soldevex.loyalty.tools.requests.response;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.soldevex.loyalty.Models.Lists.CliqqShopItem;
import com.soldevex.loyalty.Models.RequiredPoints;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CliqqShopResponse extends MessageResponse {
    private  ArrayList<CliqqShopResponseElement> productList;

    public class CliqqShopResponseElement {
        public ArrayList<PriceListResponseElement> priceList;
        public ArrayList<CliqqCodeResponseElement> cliqqCodes;
        public String deliveryPromiseMessage;
        public String shortDescription;
        public String imageUrl;
        public String longDescription;
        public String gtin;
        public String name;
        public String availableQuantity;
        public Date loyaltyClaimExpiryDate;
        public Date fromDate;
        public Date thruDate;

        public ArrayList<CliqqShopItem> createOrUpdate(DatabaseHelper databaseHelper) {
            ArrayList<CliqqShopItem> cliqqShopItemArrayList = null;
            try {
                cliqqShopItemArrayList = new ArrayList<>();

                // A null cliqqCodes or priceList throws here and, through the catch, makes the
                // whole product return null. Items already saved in earlier passes of this loop
                // stay in the database.
                for (CliqqCodeResponseElement cliqqCodeResponseElement : cliqqCodes) {
                    Dao<CliqqShopItem, String> cliqqShopItemDao = databaseHelper.getDao(CliqqShopItem.class);
                    // After the catalog has been cleared, this normally finds a row only when the
                    // same code appeared earlier in this response. That row is then overwritten,
                    // so the last occurrence wins.
                    CliqqShopItem cliqqShopItem = cliqqShopItemDao.queryForId(cliqqCodeResponseElement.cliqqCode);
                    if (cliqqShopItem==null) {
                        cliqqShopItem = new CliqqShopItem();
                        cliqqShopItem.setCode(cliqqCodeResponseElement.cliqqCode);
                    }
                    cliqqShopItem.setCode(cliqqCodeResponseElement.cliqqCode);
                    cliqqShopItem.setAgentCode(cliqqCodeResponseElement.agentCode);
                    cliqqShopItem.setTitle(name);
                    cliqqShopItem.setHighlight(shortDescription);
                    cliqqShopItem.setDescription(longDescription);
                    cliqqShopItem.setFineprint(deliveryPromiseMessage);
                    cliqqShopItem.setGtin(gtin);
                    cliqqShopItem.setImageURL(imageUrl);
                    cliqqShopItem.setCreatedDate(fromDate);
                    cliqqShopItem.setDateLaunched(fromDate);
                    cliqqShopItem.setDisplayUntil(thruDate);
                    cliqqShopItem.setAvailableQuantity(availableQuantity);
                    cliqqShopItem.setDateExpired(loyaltyClaimExpiryDate);
                    cliqqShopItem.setIsHidden(false);


                    // The points object already linked to the item is reused; otherwise a new one
                    // is made.
                    Dao<RequiredPoints, Integer> requiredPointsDao = databaseHelper.getDao(RequiredPoints.class);
                    RequiredPoints requiredPoints = cliqqShopItem.getRequiredPoints();
                    if (requiredPoints == null)
                        requiredPoints = new RequiredPoints();

                    // Only entries whose currency is "LPTS" set the cost. If several match, the
                    // last one's amount wins, and a malformed amount throws to the catch below.
                    for (PriceListResponseElement priceList : priceList) {
                        if (priceList.currency.equals("LPTS")) {
                            requiredPoints.setType(Balance.BaseType.rewards_card);
                            requiredPoints.setName("Points");
                            requiredPoints.setCurrentCost(new BigDecimal(priceList.amount));
                            requiredPointsDao.createOrUpdate(requiredPoints);
                        }
                    }

                    cliqqShopItem.setRequiredPoints(requiredPoints);
                    cliqqShopItemDao.createOrUpdate(cliqqShopItem);
                    cliqqShopItemArrayList.add(cliqqShopItem);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.log(e.getMessage());
                // A null return tells the outer createOrUpdate to skip this product's items.
                cliqqShopItemArrayList = null;
            }

            return cliqqShopItemArrayList;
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

    /**
     * Returns null when productList is null, in which case the stored catalog is left as it was,
     * or when an unexpected error occurs. Otherwise it returns every item saved, leaving out
     * failed products.
     */
    public ArrayList<CliqqShopItem> createOrUpdate(DatabaseHelper databaseHelper){
        ArrayList<CliqqShopItem> cliqqShopItemArrayList = new ArrayList<>();

        try {

            if (productList != null) {
                // Clearing before the loop makes the result a full replacement of the old catalog
                // rather than a merge with it.
                clearCliqqShopCatalog(databaseHelper);

                for (CliqqShopResponseElement cliqqShopResponseElement : productList) {
                    ArrayList<CliqqShopItem> cliqqShopItems = cliqqShopResponseElement.createOrUpdate(databaseHelper);

                    if (cliqqShopItems != null) {
                        for (CliqqShopItem cliqqShopItem : cliqqShopItems) {
                            cliqqShopItemArrayList.add(cliqqShopItem);
                        }
                    }
                }
            } else {
                cliqqShopItemArrayList = null;
            }

        } catch (Exception e) {
            Crashlytics.log(e.getLocalizedMessage());
            e.printStackTrace();
            cliqqShopItemArrayList = null;
        }
        return cliqqShopItemArrayList;
    }

    /**
     * Items are read before their table is cleared because the required-points ids can only be
     * reached through them. A failure is logged, and inserting still goes ahead.
     */
    private void clearCliqqShopCatalog(DatabaseHelper databaseHelper) {
        try {
            Dao<CliqqShopItem, String> cliqqShopCatalogDao = databaseHelper.getDao(CliqqShopItem.class);
            QueryBuilder<CliqqShopItem, String> qb = cliqqShopCatalogDao.queryBuilder();
            List<CliqqShopItem> itemsToClear = qb.query();
            List<Integer> requiredPointsIdList = new ArrayList<>();

            for (CliqqShopItem cliqqShopItem : itemsToClear) {
                if (cliqqShopItem.getRequiredPoints() != null) {
                    requiredPointsIdList.add(cliqqShopItem.getRequiredPoints().getId());
                }
            }

            Dao<RequiredPoints, Integer> requiredPointsDao = databaseHelper.getDao(RequiredPoints.class);
            requiredPointsDao.deleteIds(requiredPointsIdList);
            databaseHelper.clearCliqqShopCatalogTable();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.log(e.getLocalizedMessage());
        }
    }
}
