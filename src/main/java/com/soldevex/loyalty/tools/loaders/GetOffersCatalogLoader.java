/*
 * Builds the offers catalog the screens show, keeping a local SQLite copy in step with CliqqAPI. A
 * forced load cancels pending catalog requests and then asks the API for the data that matches
 * filterType. A background task saves each batch of responses to the database. It then rebuilds
 * the whole sectioned list from the database and delivers it, and filterData trims it before
 * listeners see it. If the request fails, the cached rows are delivered instead. A local broadcast
 * can change filterType and start a fresh load.
 */
package com.soldevex.loyalty.tools.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.soldevex.loyalty.Constants.StringConstants;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.RequiredPoints;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.Models.facade.Rewards;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.coupons.GetCouponsCatalogRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GetRewardsCatalogRequest;
import com.soldevex.loyalty.tools.httprequest.response.AccountOfferResponse;
import com.soldevex.loyalty.tools.httprequest.response.OfferResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A {@link CliqqLoader} to access the {@link Offer} from the local SQLite cache or CliqqAPI
 */
public class GetOffersCatalogLoader extends CliqqLoader {

    /**
     * Broadcast actions double as filter modes: the Receiver stores the received action in
     * filterType, and both filterData and onForceLoad switch on it.
     */
    public static final String ALL_OFFERS = "com.soldevex.loyalty.tools.ALL_OFFERS";
    private static final String ALL_COUPONS = "com.soldevex.loyalty.tools.ALL_COUPONS";
    private static final String ALL_REWARDS = "com.soldevex.loyalty.tools.ALL_REWARDS";
    private static final String ALL_CLAIMABLE_OFFERS = "com.soldevex.loyalty.tools.ALL_CLAIMABLE_OFFERS";

    private String filterType;

    /**
     * Shared by the response lambdas built in onForceLoad, and replaced on every forced load; each
     * call starts a LoadRewardsCatalogTask for the list it receives.
     */
    private Response.Listener<ArrayList<OfferResponse>> responsesListener;
    /**
     * Holds the most recent loader; both constructors assign it, so it always points at the last
     * one built.
     */
    private static GetOffersCatalogLoader instance;

    private GetOffersCatalogLoader(Context context, LoaderErrorHandler loaderErrorHandler) {
        this(context, loaderErrorHandler, ALL_OFFERS);
    }

    private GetOffersCatalogLoader(Context context, LoaderErrorHandler loaderErrorHandler, String filterType) {
        super(context, loaderErrorHandler);
        instance = this;
        this.filterType = filterType;
    }

    /**
     * Resets any earlier loader before building its replacement, so the old one's pending catalog
     * requests are cancelled through onReset. A new loader always starts in ALL_OFFERS mode.
     */
    public static GetOffersCatalogLoader getInstance(Context context, LoaderErrorHandler loaderErrorHandler) {
        if (instance != null) {
            instance.reset();
        }
        instance = new GetOffersCatalogLoader(context, loaderErrorHandler);
        return instance;
    }

    /**
     * <p>
     * Loads the offers from the database into an {@link ArrayList} of {@link IDisplayableContent}
     * </p>
     *
     * @param generalHelper The {@link DatabaseHelper} to use when loading the offers.
     * @param data          The {@link ArrayList} to load the data into. It is cleared first.
     */
    public static void loadOffersFromDatabase(DatabaseHelper generalHelper, ArrayList<IDisplayableContent> data) {
        // Groups offers by their required-points record and emits each group behind a title-only
        // Offer, in this order: CONVERT POINTS, CONVERT e-STAMPS, USE PROMO CODES, USE e-PAYMENT
        // CREDITS, USE POINTS, USE e-STAMPS. On any exception the stack trace is printed, and data
        // keeps whatever was added before the failure.
        try {
            Dao<Offer, Integer> offerDao = generalHelper.getDao(Offer.class);
            generalHelper.getDao(RequiredPoints.class);
            data.clear();

            QueryBuilder<Offer, Integer> offerQuery = offerDao.queryBuilder();
            // Each group keeps this query order, so offers within a section stay sorted by
            // sequenceNumber and then description.
            offerQuery.orderBy("sequenceNumber", true)
                    .orderBy("description", true);

            ArrayList<IDisplayableContent> peso = new ArrayList<>();
            ArrayList<IDisplayableContent> pesoStamp = new ArrayList<>();
            ArrayList<IDisplayableContent> points = new ArrayList<>();
            ArrayList<IDisplayableContent> promo = new ArrayList<>();
            ArrayList<IDisplayableContent> wallet = new ArrayList<>();
            ArrayList<IDisplayableContent> estamps = new ArrayList<>();

            List<Offer> offers = offerQuery.query();
            for (int x = 0; x < offers.size(); x++) {
                Offer offer = offers.get(x);
                // Offers with no required-points record belong to no section and are dropped.
                if (offer.getRequiredPoints() == null)
                    continue;
                String pointType = offer.getRequiredPoints().getName();
                Balance.BaseType baseType = offer.getRequiredPoints().getType();

                // The first match wins. The name is checked before the base type, so an offer
                // named "Points" lands in points whatever its type. Only the peso_stamp and lotto
                // branches drop hidden offers at this stage.
                if ("Peso".equalsIgnoreCase(pointType))
                    peso.add(offer);
                else if ("Points".equalsIgnoreCase(pointType) || Balance.BaseType.raffle_entry.equals
                        (baseType))
                    points.add(offer);
                else if ("Promo".equalsIgnoreCase(pointType))
                    promo.add(offer);
                else if ("Wallet Item".equalsIgnoreCase(pointType))
                    wallet.add(offer);

                else if (Balance.BaseType.peso_stamp.equals(baseType)) {
                    if (!offer.getIsHidden())
                        pesoStamp.add(offer);
                } else if (Balance.BaseType.lotto.equals(baseType)) {
                    // For a visible lotto offer whose lotto type contains "ESTAMPS", the offer
                    // goes to estamps. Any other lotto type, including one containing "POINTS",
                    // goes to points.
                    if (!offer.getIsHidden())
                        if (offer.getLottoType().contains("POINTS"))
                            points.add(offer);
                        else if (offer.getLottoType().contains("ESTAMPS"))
                            estamps.add(offer);
                        else
                            points.add(offer);
                } else
                    estamps.add(offer);
            }
            // A convert section appears only when its feature flag is on, the group is non-empty
            // and its first offer is not hidden. The four USE sections are always added, even when
            // their group is empty.
            if (StringConstants.Values.isActivePointsToPesoForRewardsCatalog && peso.size() > 0 && !((Offer) peso.get(0)).getIsHidden()) {
                Offer offer = new Offer();
                offer.setTitle("CONVERT POINTS");
                data.add(offer);
                data.addAll(peso);
            }
            if (StringConstants.Values.isActiveStampsToPesoForRewardsCatalog && pesoStamp.size() > 0 && !((Offer) pesoStamp.get(0)).getIsHidden()) {
                Offer offer = new Offer();
                offer.setTitle("CONVERT e-STAMPS");
                data.add(offer);
                data.addAll(pesoStamp);
            }

            Offer offer = new Offer();
            offer.setTitle("USE PROMO CODES");
            data.add(offer);
            data.addAll(promo);

            offer = new Offer();
            offer.setTitle("USE e-PAYMENT CREDITS");
            data.add(offer);
            data.addAll(wallet);

            offer = new Offer();
            offer.setTitle("USE POINTS");
            data.add(offer);
            data.addAll(points);

            offer = new Offer();
            offer.setTitle("USE e-STAMPS");
            data.add(offer);
            data.addAll(estamps);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the given {@link ArrayList} of {@link OfferResponse} into SQLite for caching.
     */
    private void parseOffers(ArrayList<OfferResponse> responseList) {
        // Writes each response through its own createOrUpdate. An exception stops the loop, so
        // later responses in the list are not saved.
        try {
            DatabaseHelper generalHelper = getHelper();
            for (OfferResponse response : responseList) {
                response.createOrUpdate(generalHelper);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * <p>
     * Removes the {@link Offer} entries that are expired or not yet launched when compared to the
     * device date/time, that are hidden, or that are coupons which have already been claimed.
     * Entries without a code are kept.
     * </p>
     * <p>
     * This can be used in any class dealing with {@link Offer} that needs filtering.
     * </p>
     *
     * @param helper         The {@link DatabaseHelper} to use when dealing with the check for coupon being already claimed.
     * @param displayContent The list of {@link Offer} to filter in place.
     */
    public static void performOffersFiltering(DatabaseHelper helper, ArrayList<IDisplayableContent> displayContent) {
        // Each element is cast to Offer, so the list may hold only Offer instances. An entry with
        // a null code skips every check and stays.
        Iterator<IDisplayableContent> itr = displayContent.iterator();
        while (itr.hasNext()) {
            Offer offer = (Offer) itr.next();
            if (offer.getCode() != null) {
                // The device clock is read again for each offer, not once for the whole pass.
                final Date currentDateTime = Calendar.getInstance().getTime();
                // Lotto offers go by their expiry date and all other offers by their display-until
                // date. For example, an offer whose display-until time is earlier today is removed
                // at once.
                if (!offer.getRequiredPoints().getType().equals(Balance.BaseType.lotto)) {
                    if (currentDateTime.after(offer.getDisplayUntil())) {
                        itr.remove();
                        continue;
                    }
                } else {
                    if (currentDateTime.after(offer.getDateExpired())) {
                        itr.remove();
                        continue;
                    }
                }
                if (currentDateTime.before(offer.getDateLaunched())) {
                    itr.remove();
                    continue;
                }
                if (offer.getIsHidden()) {
                    itr.remove();
                    continue;
                }
                // A coupon counts as claimed when an AccountOffer joins to a local Offer with the
                // same code. Those AccountOffer rows come from CreateOrUpdateRewardsCatalogTask.
                // If the query fails, the coupon is kept.
                if (offer.isCoupon()) {
                    // Check whether or not we should filter this offer if it has already been claimed.
                    try {
                        Dao<AccountOffer, Integer> accountOfferDao = helper.getDao(AccountOffer.class);
                        Dao<Offer, Integer> localDao = helper.getDao(Offer.class);
                        QueryBuilder<AccountOffer, Integer> accountOfferQueryBuilder = accountOfferDao.queryBuilder();
                        QueryBuilder<Offer, Integer> offerQueryBuilder = localDao.queryBuilder();
                        Where<Offer, Integer> offerWhere = offerQueryBuilder.where();
                        offerQueryBuilder.selectColumns("code");
                        offerWhere.eq("code", offer.getCode());
                        long total = accountOfferQueryBuilder.join(offerQueryBuilder).countOf();
                        if (total > 0) {
                            itr.remove();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Filters the responses to be delivered from the loader to be dependent on the current action
     * being broadcast into this loader.
     *
     * @param returnedDataList The {@link ArrayList} to filter which will then be delivered to the listeners of this loader.
     * @return A filter {@link ArrayList} to be delivered to the listeners of this object.
     */
    @Override
    public ArrayList<IDisplayableContent> filterData(ArrayList<IDisplayableContent> returnedDataList) {
        // The shared filtering runs in every mode and changes the passed list in place before the
        // switch.
        performOffersFiltering(getHelper(), returnedDataList);
        switch (filterType) {
            case ALL_OFFERS:
                return returnedDataList;
            // Builds a new list holding only the offers Rewards.canPurchase accepts. Title rows go
            // through the same test, since they are Offer instances too.
            case ALL_CLAIMABLE_OFFERS:
                ArrayList<IDisplayableContent> claimableContent = new ArrayList<>();
                for (IDisplayableContent offerContent : returnedDataList) {
                    if (offerContent instanceof Offer) {
                        Offer offer = (Offer) offerContent;
                        if (Rewards.canPurchase(getHelper(), offer)) {
                            claimableContent.add(offer);
                        }
                    }
                }
                return claimableContent;
            // ALL_COUPONS and ALL_REWARDS fall here and get the filtered list unchanged.
            default:
                return returnedDataList;
        }
    }

    /**
     * Handles a request to start the Loader ignoring any caches.
     */
    @Override
    public void onForceLoad() {
        super.onForceLoad();
        try {
            // Cancels pending requests for both catalogs before new ones go out.
            CliqqAPI.cancel(GetRewardsCatalogRequest.class, getContext());
            CliqqAPI.cancel(GetCouponsCatalogRequest.class, getContext());
            final ArrayList<OfferResponse> responseList = new ArrayList<>();
            responsesListener = response -> new LoadRewardsCatalogTask(GetOffersCatalogLoader.this, response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Wraps a single response in a one-element list. The list delivered for the coupons or
            // rewards modes holds only the latest response.
            final Response.Listener<OfferResponse> rewardsResponse = response -> {
                final ArrayList<OfferResponse> responses = new ArrayList<>();
                responses.add(response);
                responsesListener.onResponse(responses);
            };
            // On failure, falls back to the offers already cached in the database and delivers
            // them.
            final Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(getClass().getSimpleName(), null, error);
                    ArrayList<IDisplayableContent> data = new ArrayList<>();
                    GetOffersCatalogLoader.loadOffersFromDatabase(getHelper(), data);
                    deliverResult(data);
                }
            };
            final Response.ErrorListener couponResponseError = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(getClass().getSimpleName(), null, error);
                    ArrayList<IDisplayableContent> data = new ArrayList<>();
                    GetOffersCatalogLoader.loadOffersFromDatabase(getHelper(), data);
                    deliverResult(data);
                }
            };
            switch (filterType) {
                case ALL_CLAIMABLE_OFFERS:
                case ALL_OFFERS:
                    // Only non-null account responses are saved, on the thread pool.
                    Response.Listener<AccountOfferResponse> accountListener = response -> {
                        if (response != null) {
                            new CreateOrUpdateRewardsCatalogTask(GetOffersCatalogLoader.this, response)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    };
                    // Failing to refresh claimed coupons does not stop the catalog load; the claim
                    // check then uses whatever AccountOffer rows are already stored.
                    Response.ErrorListener accountError = error -> {
                        // We don't do anything in this case.
                    };

                    // Request and save the list of claimed coupons, used by the local DB for filtering out already claimed coupons.
                    CliqqAPI.getInstance(getContext()).getAccountRewards(accountListener, accountError);

                    // Request for the actual OfferResponses and report it to the list delivery.
                    Response.Listener<OfferResponse> listener = response -> {
                        // responseList is shared across callbacks. Each new response is appended
                        // and the whole growing list is handed on, so every callback saves all
                        // earlier responses again before rebuilding the list.
                        try {
                            responseList.add(response);
                            responsesListener.onResponse(responseList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    };
                    CliqqAPI.getInstance(getContext()).getRewardsCatalog(getHelper(), listener, errorListener);
                    break;
                case ALL_COUPONS:
                    CliqqAPI.getInstance(getContext()).getCouponsCatalog(getHelper(), rewardsResponse, couponResponseError);
                    break;
                case ALL_REWARDS:
                    CliqqAPI.getInstance(getContext()).getRewardsCatalog(getHelper(), rewardsResponse, errorListener);
                    break;
                // An unrecognised filterType sends no request, so nothing new is delivered.
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered by registerReceivers for all four actions. It stores the action as the new filter
     * mode, then calls invalidate and onContentChanged so a new load runs under that mode.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            filterType = intent.getAction();
            invalidate();
            onContentChanged();
        }
    }

    /**
     * Saves the account's claimed offers off the main thread. The loader is held weakly, so
     * nothing is saved if the loader has been collected.
     */
    public static class CreateOrUpdateRewardsCatalogTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<GetOffersCatalogLoader> activityReference;
        private AccountOfferResponse response;

        public CreateOrUpdateRewardsCatalogTask(GetOffersCatalogLoader loader, AccountOfferResponse rewardsResponse) {
            this.activityReference = new WeakReference<>(loader);
            this.response = rewardsResponse;
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (this.response != null && activityReference != null) {
                    GetOffersCatalogLoader loader = activityReference.get();
                    if (loader != null) {
                        this.response.createOrUpdate(loader.getHelper());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Saves the responses and reloads the full catalog from the database on a pool thread, then
     * delivers the result on the main thread. The weak reference means the task does not keep a
     * discarded loader alive.
     */
    public static class LoadRewardsCatalogTask extends AsyncTask<Object, Object, ArrayList<IDisplayableContent>> {

        private WeakReference<GetOffersCatalogLoader> activityReference;
        private ArrayList<OfferResponse> response;

        public LoadRewardsCatalogTask(GetOffersCatalogLoader loader, ArrayList<OfferResponse> response) {
            activityReference = new WeakReference<>(loader);
            this.response = response;
        }

        @Override
        public ArrayList<IDisplayableContent> doInBackground(Object... params) {
            // Stays null if the loader is gone or a step fails, and onPostExecute then delivers
            // nothing.
            ArrayList<IDisplayableContent> data = null;
            try {
                if (activityReference != null && activityReference.get() != null) {
                    ArrayList<IDisplayableContent> loaded = new ArrayList<>();
                    activityReference.get().parseOffers(response);
                    GetOffersCatalogLoader.loadOffersFromDatabase(activityReference.get().getHelper(), loaded);
                    data = loaded;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        public void onPostExecute(ArrayList<IDisplayableContent> iDisplayableContents) {
            try {
                if (activityReference != null && iDisplayableContents != null) {
                    GetOffersCatalogLoader loader = activityReference.get();
                    if (loader != null) {
                        loader.deliverResult(iDisplayableContents);
                        System.out.println("Finished loading responses from the database using loader!");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onReset() {
        // Cancels pending catalog requests so their callbacks do not reach a loader that has been
        // reset.
        CliqqAPI.cancel(GetRewardsCatalogRequest.class, getContext());
        CliqqAPI.cancel(GetCouponsCatalogRequest.class, getContext());
        super.onReset();
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        // Shows the cached result straight away, if there is one, while a fresh network load
        // always follows.
        if (!cachedData.isEmpty()) {
            super.deliverResult(cachedData);
        }
        forceLoad();
    }

    @Override
    public void registerReceivers(LocalBroadcastManager lbManager) {
        // One receiver instance handles all four actions. It is kept in the inherited receiver
        // field.
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter(ALL_OFFERS);
        lbManager.registerReceiver(receiver, filter);
        filter = new IntentFilter(ALL_COUPONS);
        lbManager.registerReceiver(receiver, filter);
        filter = new IntentFilter(ALL_REWARDS);
        lbManager.registerReceiver(receiver, filter);
        filter = new IntentFilter(ALL_CLAIMABLE_OFFERS);
        lbManager.registerReceiver(receiver, filter);
    }

}
