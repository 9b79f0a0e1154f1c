/*
 * Turns an offers reply into stored Offer and RequiredPoints rows. The outer createOrUpdate first
 * wipes the stored catalog, then walks every group in data and has each element merge itself into
 * an Offer found by code or made new. A point cost goes into a linked RequiredPoints row, which is
 * saved before the offer that refers to it. Failures inside an element are swallowed and show up
 * as null entries in the returned list.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.RequiredPoints;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class OfferResponse extends MessageResponse {
	
	/**
	 * Groups of offer elements keyed by string; the keys are never read, only the grouped values
	 * are walked.
	 */
	private HashMap<String , ArrayList<OfferResponseElement>> data;
    /**
     * Used only to record failures from clearOffersCatalog.
     */
    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();



    public class OfferResponseElement{

        public String code;
        public String title;
        public String description;
        public String highlight;
        public String pointType;
        public String pointTypeName;
        public String pointsCost;
        public int givenNumber;
        public Date displayUntil;
        public Date dateCreated;
        public Date dateLastUpdated;
        public Date dateLaunched;
        public Date dateExpired;
        public String status;
        public String discountedPrice;
        public String type;
        public boolean hidden;
        public String imageURL;
        public String productType;
        public String referenceNumber;
        public Boolean isTransferable;
        public Boolean isRedeemable;
        public String trackingNumber;
        public int sequenceNumber;
        public String fineprint;
        public String numbersToSelect;
        public String lottoType;
        public Boolean isBirthdayReward;


        /**
         * Returns the saved Offer, or null when any step throws. For example, a pointsCost of
         * "abc" fails in new BigDecimal, and that null is still added to the outer list.
         */
        public Offer createOrUpdate(DatabaseHelper helper){
        	
        	try{
            	Dao<Offer, String> offerDao = helper.getDao(Offer.class);
            	
            	// Reusing the stored row keeps the values of any columns this method does not set.
            	Offer offer = offerDao.queryForId(code);
            	if(null == offer){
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
                offer.setRedeemable(isRedeemable);
                offer.setTrackingNumber(trackingNumber);
                offer.setSequenceNumber(sequenceNumber);

                // A missing flag is stored as false, and the element's own field is changed too.
                if(null == isBirthdayReward) {
                    isBirthdayReward = Boolean.FALSE;
                }
                offer.setBirthdayReward(isBirthdayReward);

                offer.setGivenNumber(givenNumber);


                // Without a cost, the offer keeps whatever RequiredPoints it already had, and no
                // new one is created.
                if(null!= pointsCost){
                    Dao<RequiredPoints, Integer> requiredPointsDao = helper.getDao(RequiredPoints.class);
                    // Reusing the offer's existing RequiredPoints updates that row in place
                    // instead of adding a new row on each refresh.
                    RequiredPoints requiredPoints = offer.getRequiredPoints();
                    if(null == requiredPoints){
                        requiredPoints = new RequiredPoints();
                    }

                    if(null != pointsCost){
                        requiredPoints.setCurrentCost(new BigDecimal(pointsCost));
                    }
                    if(null != discountedPrice){
                        requiredPoints.setReducedPesoCost(new BigDecimal(discountedPrice));
                    }
                    // The label depends on the base type derived from pointType. Promo and peso
                    // get fixed labels; lotto, raffle, brand and stamp types take pointTypeName;
                    // wallet items and anything unmatched take pointType.
                    requiredPoints.setType(Balance.getType(pointType));
                    Balance.BaseType type = requiredPoints.getBaseType();
                    if(type.equals(Balance.BaseType.promo)) {
                        requiredPoints.setName("Promo");
                    }else if(type.equals(Balance.BaseType.peso)) {
                        requiredPoints.setName("Peso");
                    }else if(type.equals(Balance.BaseType.lotto)){
                        requiredPoints.setName(pointTypeName);
                        requiredPoints.setType(Balance.BaseType.lotto);

                        // Only lotto offers copy the number selection and lotto type onto the
                        // offer.
                        offer.setNumberToSelect(numbersToSelect);
                        offer.setLottoType(lottoType);
                    }else if(type.equals(Balance.BaseType.raffle_entry)){
                        requiredPoints.setName(pointTypeName);
                        requiredPoints.setType(Balance.BaseType.raffle_entry);
                    }else if(type.equals(Balance.BaseType.wallet_item)){
                        requiredPoints.setName(pointType);
                    }else if(type.equals(Balance.BaseType.rewards_card) || "7-11".equals(pointTypeName)){
                        requiredPoints.setType(Balance.BaseType.rewards_card);
                        requiredPoints.setName("Points");
                    }else if(type.equals(Balance.BaseType.brand_points) || type.equals(Balance.BaseType.peso_stamp)){
                        requiredPoints.setName(pointTypeName);
                    }else{
                        requiredPoints.setName(pointType);
                    }

                    // Saved first so that the offer row refers to a stored RequiredPoints id.
                    requiredPointsDao.createOrUpdate(requiredPoints);

                    offer.setRequiredPoints(requiredPoints);
                }

            	offerDao.createOrUpdate(offer);
            	
            	return offer;
        	}catch(Exception e){
        		e.printStackTrace();
        		return null;
        	}

        }
    }

	/**
	 * Returns one entry per element, in the order the map yields its values, and entries may be
	 * null. When data is null, nothing is cleared and an empty list comes back.
	 */
	public ArrayList<Offer> createOrUpdate(DatabaseHelper helper){

		ArrayList<Offer> offers = new ArrayList<>();

		if(null != data){
			//Clear offers catalog table everytime we refresh from server
			clearOffersCatalog(helper);
			// Because clearing ran first, only the elements saved in this loop remain in the
			// catalog afterwards.
			for(ArrayList<OfferResponseElement> elements : data.values()) {
				for(OfferResponseElement element : elements){
					offers.add(element.createOrUpdate(helper));
				}
			}
		}
		else{
			Log.e("Offer Response", "Null response. This could be caused by a failed Gson parsing.");
		}

		return offers;
	}

    /**
     * Ids are gathered before the table is cleared, because the offers are the only link to their
     * RequiredPoints rows, and once the offers are gone those rows can no longer be found. Errors
     * are logged to Crashlytics and swallowed, so the refresh goes on even if nothing was removed.
     */
    private void clearOffersCatalog(DatabaseHelper helper){
        try {
            Dao<Offer, String> dao = helper.getDao(Offer.class);
            List<Offer> offerList = dao.queryBuilder().query();
            List<Integer> requiredPointsIds = new ArrayList<>();
            for (Offer offer : offerList) {
                if(offer.getRequiredPoints() != null){
                    requiredPointsIds.add(offer.getRequiredPoints().getId());
                }
            }
            helper.<Dao<RequiredPoints, Integer>, RequiredPoints>getDao(RequiredPoints.class).deleteIds(requiredPointsIds);
            helper.clearOffersCatalogTable();
        } catch (Exception e) {
            e.printStackTrace();
            crashlytics.log(e.getLocalizedMessage());
        }
    }
}
