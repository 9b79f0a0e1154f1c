/*
 * Loads the account's offers, rewards and coupons for display as AccountOffer rows. A forced load
 * cancels pending reward and coupon requests, then, depending on the filter set by the last
 * broadcast, fetches rewards then coupons in sequence, coupons only, or rewards only. The replies
 * are stored through createOrUpdate, and the full AccountOffer table is read back and delivered
 * via CliqqLoader.deliverResult. Any request failure delivers the table as it stands. One Receiver
 * listens for four filter actions, and a static field keeps the latest loader, with getInstance
 * resetting the previous one.
 */
package com.soldevex.loyalty.tools.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.coupons.GetAccountCouponsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GetAccountRewardsRequest;
import com.soldevex.loyalty.tools.httprequest.response.AccountOfferResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;

public class GetAccountOffersLoader extends CliqqLoader {

    /**
     * Default filter; along with the three below, a broadcast action that switches the filter and
     * reloads.
     */
    public static final String ALL_MY_OFFERS = "com.soldevex.loyalty.tools.ALL_MY_OFFERS";
    private static final String ALL_EXPIRED_OFFERS = "com.soldevex.loyalty.tools.ALL_EXPIRED_OFFERS";
    private static final String ALL_MY_COUPONS = "com.soldevex.loyalty.tools.ALL_MY_COUPONS";
    private static final String ALL_MY_REWARDS = "com.soldevex.loyalty.tools.ALL_MY_REWARDS";
    private static GetAccountOffersLoader instance;
    /**
     * Collects the reward reply and then the coupon reply in the combined branch; cleared at each
     * forced load.
     */
    private final ArrayList<AccountOfferResponse> responses;
    private Response.ErrorListener rewardsErrorListener;
    /**
     * Chooses the branch of the switch in onForceLoad; replaced by the action of each received
     * broadcast.
     */
    private String filterType;
    private Response.Listener<ArrayList<AccountOfferResponse>> responseListener;

    private GetAccountOffersLoader(Context context, LoaderErrorHandler handler) {
        this(context, handler, GetAccountOffersLoader.ALL_MY_OFFERS);
    }

    private GetAccountOffersLoader(Context context, LoaderErrorHandler handler, String filterType) {
        super(context, handler);
        instance = this;
        this.filterType = filterType;
        responses = new ArrayList<>();
    }

    /**
     * Resets the previous loader, cancelling its requests and unregistering its receiver, before
     * building a new one with ALL_MY_OFFERS.
     */
    public static GetAccountOffersLoader getInstance(Context context, LoaderErrorHandler handler) {
        if (GetAccountOffersLoader.instance != null)
            GetAccountOffersLoader.instance.reset();

        instance = new GetAccountOffersLoader(context, handler);

        return instance;
    }

    /**
     * Loads the account offers from the database and adds them to a list. If the database is not available, the data gathered will be empty.
     *
     * @param data A list that will receive all parsed data
     */
    private void loadFromDatabase(ArrayList<IDisplayableContent> data) {
        DatabaseHelper helper = getHelper();
        try {
            Dao<AccountOffer, Integer> accountOfferDao = helper.getDao(AccountOffer.class);
            data.clear();
            // Reads every AccountOffer row whatever the filter, so a coupons-only load still
            // delivers stored rewards too.
            data.addAll(accountOfferDao.queryForAll());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates or updates a list of account offers in the database
     *
     * @param responses The list of responses to parse
     */
    private void parseAccountOffers(ArrayList<AccountOfferResponse> responses) {
        try {
            DatabaseHelper helper = getHelper();

            for (AccountOfferResponse response : responses) {
                response.createOrUpdate(helper);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onForceLoad() {
        super.onForceLoad();

        // Clearing keeps replies of an earlier load from being stored again.
        responses.clear();

        // Both request types are cancelled because the current or previous filter may have issued
        // either.
        CliqqAPI.cancel(GetAccountRewardsRequest.class, getContext());
        CliqqAPI.cancel(GetAccountCouponsRequest.class, getContext());

        // Stores the given replies, then delivers the whole table rather than just these replies.
        responseListener = new Response.Listener<ArrayList<AccountOfferResponse>>() {
            @Override
            public void onResponse(ArrayList<AccountOfferResponse> responses) {
                ArrayList<IDisplayableContent> data = new ArrayList<>();

                parseAccountOffers(responses);
                loadFromDatabase(data);

                GetAccountOffersLoader.this.deliverResult(data);
            }
        };
        // Also handles a coupon failure in the combined branch, where the reward reply already
        // received is never stored.
        rewardsErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(getClass().getSimpleName(), null, error);
                ArrayList<IDisplayableContent> newData = new ArrayList<>();
                loadFromDatabase(newData);

                GetAccountOffersLoader.this.deliverResult(newData);
            }
        };
        // Same fallback as above, used only in the coupons-only branch.
        final Response.ErrorListener couponsErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(getClass().getSimpleName(), null, error);
                ArrayList<IDisplayableContent> newData = new ArrayList<>();
                GetAccountOffersLoader.this.loadFromDatabase(newData);

                GetAccountOffersLoader.this.deliverResult(newData);
            }
        };
        // Wraps one reply in a fresh list, leaving the responses field untouched.
        final Response.Listener<AccountOfferResponse> singleResponseListener = new Response.Listener<AccountOfferResponse>() {
            @Override
            public void onResponse(AccountOfferResponse response) {
                ArrayList<AccountOfferResponse> responses = new ArrayList<>();
                responses.add(response);
                responseListener.onResponse(responses);
            }
        };

        // ALL_EXPIRED_OFFERS, ALL_MY_OFFERS and any unknown action share the combined branch.
        switch (filterType) {
            case ALL_EXPIRED_OFFERS:
            case ALL_MY_OFFERS:
            default:
                CliqqAPI.getInstance(getContext()).getAccountRewards(new Response.Listener<AccountOfferResponse>() {
                    @Override
                    public void onResponse(AccountOfferResponse response) {
                        responses.add(response);

                        // Coupons are requested only after rewards succeed, so a reward failure
                        // skips coupons entirely and delivers the table via rewardsErrorListener.
                        CliqqAPI.getInstance(GetAccountOffersLoader.this.getContext()).getAccountCoupons(new Response.Listener<AccountOfferResponse>() {
                            @Override
                            public void onResponse(AccountOfferResponse response) {
                                responses.add(response);
                                // Both replies are now in the list, so one parse stores rewards
                                // and coupons before a single delivery.
                                responseListener.onResponse(responses);
                            }
                        }, rewardsErrorListener);
                    }
                }, rewardsErrorListener);
                break;
            case ALL_MY_COUPONS:
                CliqqAPI.getInstance(getContext()).getAccountCoupons(singleResponseListener, couponsErrorListener);
                break;
            case ALL_MY_REWARDS:
                CliqqAPI.getInstance(getContext()).getAccountRewards(singleResponseListener, rewardsErrorListener);
                break;
        }
    }

    @Override
    public void onReset() {
        CliqqAPI.cancel(GetAccountRewardsRequest.class, getContext());
        CliqqAPI.cancel(GetAccountCouponsRequest.class, getContext());
        super.onReset();
    }

    @Override
    public void registerReceivers(LocalBroadcastManager manager) {
        // One receiver serves all four actions, so unregistering it in onReset removes every
        // filter; keeping it in the field stops onStartLoading from registering again.
        receiver = new Receiver();
        IntentFilter allMyRewards = new IntentFilter(GetAccountOffersLoader.ALL_MY_REWARDS);
        manager.registerReceiver(receiver, allMyRewards);

        IntentFilter allMyCoupons = new IntentFilter(GetAccountOffersLoader.ALL_MY_COUPONS);
        manager.registerReceiver(receiver, allMyCoupons);

        IntentFilter allMyOffers = new IntentFilter(GetAccountOffersLoader.ALL_MY_OFFERS);
        manager.registerReceiver(receiver, allMyOffers);

        IntentFilter allExpiredOffers = new IntentFilter(GetAccountOffersLoader.ALL_EXPIRED_OFFERS);
        manager.registerReceiver(receiver, allExpiredOffers);
    }

    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The new action picks the switch branch on the next load; invalidate makes that
            // result count as changed, and onContentChanged starts the load if the loader is
            // started.
            GetAccountOffersLoader.this.filterType = intent.getAction();
            GetAccountOffersLoader.this.invalidate();
            GetAccountOffersLoader.this.onContentChanged();
        }
    }
}
