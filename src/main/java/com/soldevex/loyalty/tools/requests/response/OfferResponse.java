/*
 * Turns a parsed offer-catalog response into stored Offer rows. The outer createOrUpdate first
 * wipes the stored catalog through clearOffersCatalog. It then walks every list in the data map
 * and lets each OfferResponseElement do the work. Each element looks up its Offer by code, copies
 * its fields over, attaches a RequiredPoints row when a points cost is present, and saves both
 * through ORMLite DAOs from the shared DatabaseHelper. The map keys are never read; only the
 * grouped element lists matter. The clear must run before the rebuild, or it would wipe the rows
 * just written.
 */
package com.soldevex.loyalty.tools.requests.response;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.RequiredPoints;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.Models.balances.Balance.BaseType;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class OfferResponse extends MessageResponse {

    /**
     * Returns the offers in map iteration order. An element whose save failed adds a null entry,
     * because OfferResponseElement.createOrUpdate returns null on any exception. With null data
     * nothing is cleared and an empty list comes back.
     */
    public ArrayList<Offer> createOrUpdate(DatabaseHelper databaseHelper) {
        ArrayList<Offer> offers = new ArrayList<Offer>();

        if(data != null) {
            // clear the stored catalog and rebuild it from the response
            clearOffersCatalog(databaseHelper);
            // HashMap iteration order is unspecified, so the order of groups in the result need
            // not match the server's order.
            for (ArrayList<OfferResponseElement> elements : data.values()) {
                
                for(OfferResponseElement e : elements) {
                    Offer offer = e.createOrUpdate(
                            databaseHelper);

                    offers.add(offer);
                }
            }
        }
        else {
            Log.e("Offer Response", "Null response. This could be caused by a failed Gson parsing.");
        }
        
        return offers;
    }
    
    /**
     * clears the catalog table for offers and its required points table
     */
    private void clearOffersCatalog(DatabaseHelper databaseHelper) {
        try {
            Dao<Offer, String> dao = databaseHelper.getDao(Offer.class);
            QueryBuilder<Offer, String> qb = dao.queryBuilder();

            // The ids of RequiredPoints rows linked from stored offers are gathered before the
            // offer table is cleared, since afterwards those links can no longer be read; offers
            // without required points add nothing.
            List<Offer> offers = qb.query();
            
            List<Integer> ids = new ArrayList<Integer>();
            
            for(Offer offer : offers) {
                if(offer.getRequiredPoints() != null) {
                    ids.add(offer.getRequiredPoints().getId());
                }
            }
            
            Dao<RequiredPoints, Integer> dao2 = databaseHelper.getDao(RequiredPoints.class);
            dao2.deleteIds(ids);
            
            databaseHelper.clearOffersCatalogTable();

        }
        catch(Exception e) {
            // Any failure is printed and logged to Crashlytics, then swallowed, so createOrUpdate
            // still goes on rebuilding over whatever was left in place.
            e.printStackTrace();
            Crashlytics.log(e.getLocalizedMessage());
        }
    }

    /**
     * Groups of offer elements filled by JSON parsing. Only the values are read. The map is null
     * when parsing produced nothing for it.
     */
    private HashMap<String, ArrayList<OfferResponseElement>> data;

    /**
     * One offer as sent by the server; createOrUpdate maps it onto a stored Offer keyed by code.
     */
    public class OfferResponseElement {
        public String code;
        public String title;
        public String description;
        public String highlight;
        public Date dateLaunched;
        public Date dateCreated;
        public Date displayUntil;
        public boolean hidden;
        public String fineprint;
        public String imageURL;
        public Boolean isTransferable;
        public String trackingNumber;
        public Boolean isBirthdayReward;
        public int givenNumber;
        public Date dateLastUpdated;
        public Date dateExpired;
        
        public String pointsCost;
        public String discountedPrice;
        public String referenceNumber;
        public String status;
        public String type;
        public String productType;
        public String pointTypeName;
        public String pointType;
        
        public Offer createOrUpdate(DatabaseHelper databaseHelper) {
            try {
                Dao<Offer, String> dao = databaseHelper.getDao(Offer.class);
                
                // Looking up by code first means an existing row, with the RequiredPoints it
                // already links, is updated rather than duplicated.
                Offer offer = dao.queryForId(code);

                if(offer == null)
                {
                    offer = new Offer();
                    offer.setCode(code);
                }
                
                offer.setCode(code);
                offer.setDescription(description);
                offer.setHighlight(highlight);
                offer.setTitle(title);
                offer.setDateLaunched(dateLaunched);
                offer.setCreatedDate(dateCreated);
                offer.setDisplayUntil(displayUntil);
                offer.setDateLastUpdated(dateLastUpdated);
                offer.setDateExpired(dateExpired);
                offer.setIsHidden(hidden);
                offer.setFineprint(fineprint);
                offer.setImageURL(imageURL);
                offer.setIsTransferable(isTransferable);
                offer.setTrackingNumber(trackingNumber);
                
                // A missing isBirthdayReward is stored as false. The element's own field is
                // overwritten too, so later reads of this element also see false.
                if (isBirthdayReward == null){
                    isBirthdayReward = false;
                }
                offer.setBirthdayReward(isBirthdayReward);
                offer.setGivenNumber(givenNumber);
                
                // Offers with no pointsCost keep whatever RequiredPoints they already had,
                // untouched.
                if(pointsCost != null)
                {
                    Dao<RequiredPoints, Integer> dao2 = databaseHelper.getDao(RequiredPoints.class);

                    // Reusing the offer's existing RequiredPoints keeps its id, so
                    // dao2.createOrUpdate updates that row instead of adding another.
                    RequiredPoints newRequiredPoints = offer.getRequiredPoints();

                    if(newRequiredPoints == null)
                        newRequiredPoints = new RequiredPoints();

                    if(pointsCost != null)
                    {
                        // new BigDecimal throws NumberFormatException on text such as "12 pts".
                        // That ends in the catch with a null return, and nothing is saved for this
                        // offer, since both saves come later.
                        newRequiredPoints.setCurrentCost(new BigDecimal(pointsCost));
                    }
                    if(discountedPrice != null)
                    {
                        newRequiredPoints.setReducedPesoCost(new BigDecimal(discountedPrice));
                    }
                    
                    BaseType baseType;
                    // The type from Balance.getType is set first so getBaseType can be read back.
                    // The branches below then pick a display name and, in two cases, override the
                    // type.
                    newRequiredPoints.setType(Balance.getType(pointType));
                    baseType = newRequiredPoints.getBaseType();
                    
                    if (baseType.equals(BaseType.promo)){
                    	newRequiredPoints.setName("Promo");
                    } else if (baseType.equals(BaseType.peso)){
                    	newRequiredPoints.setName("Peso");
                    } else if (baseType.equals(BaseType.lotto)){
                    	newRequiredPoints.setName("Points");
                    	newRequiredPoints.setType(BaseType.lotto);
                    } else if (baseType.equals(BaseType.rewards_card) || "7-11".equals(pointTypeName)){
                    	newRequiredPoints.setType(BaseType.rewards_card);
                    	newRequiredPoints.setName("Points");
                    } else if (baseType.equals(BaseType.brand_points)){
                    	newRequiredPoints.setName(pointTypeName);
                    } else {
                    	// Any other base type falls back to the raw pointType string as the name.
                    	newRequiredPoints.setName(pointType);
                    }
 
                    
                    // The RequiredPoints row is saved before the offer, so the offer's reference
                    // points at a stored row.
                    dao2.createOrUpdate(newRequiredPoints);

                    offer.setRequiredPoints(newRequiredPoints);
                }

                dao.createOrUpdate(offer);
               
                return offer;

            } catch (Exception e) {
                // Any failure is printed and the method returns null, which the outer
                // createOrUpdate still adds to its list.
                e.printStackTrace();
            }

            return null;
        }
    }

}
