/*
 * Loads the account's CliqqShop items for display. A forced load cancels any pending shop request,
 * asks CliqqAPI for the account shop, stores each reply through createOrUpdate, then reads every
 * AccountCliqqShopItem row back and hands that list to CliqqLoader.deliverResult. On a network
 * error it delivers whatever the table already holds. A broadcast with the ALL_MY_ITEMS action
 * marks the data invalid and triggers a reload. A static field keeps the latest loader, and
 * getInstance resets the previous one first.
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
import com.soldevex.loyalty.Models.Lists.AccountCliqqShopItem;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GetAccountCliqqShopRequest;
import com.soldevex.loyalty.tools.httprequest.response.AccountCliqqShopResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;

public class GetAccountCliqqShopItemsLoader extends CliqqLoader {

    /**
     * Default filter value and the only broadcast action this loader listens for.
     */
    public static final String ALL_MY_ITEMS = "com.soldevex.loyalty.tools.ALL_MY_ITEMS";
    /**
     * Latest loader built by getInstance; reset() on the old one runs onReset, which cancels its
     * request and unregisters its receiver.
     */
    private static GetAccountCliqqShopItemsLoader instance;
    /**
     * Replies gathered during the current forced load; cleared at its start.
     */
    private final ArrayList<AccountCliqqShopResponse> responses;
    private Response.ErrorListener rewardsErrorListener;
    /**
     * Set from the broadcast action by Receiver; the switch in onForceLoad issues the same request
     * for every value.
     */
    private String filterType;
    private Response.Listener<ArrayList<AccountCliqqShopResponse>> responseListener;

    private GetAccountCliqqShopItemsLoader(Context context, LoaderErrorHandler handler) {
        this(context, handler, GetAccountCliqqShopItemsLoader.ALL_MY_ITEMS);
    }

    private GetAccountCliqqShopItemsLoader(Context context, LoaderErrorHandler handler, String filterType) {
        super(context, handler);
        instance = this;
        this.filterType = filterType;
        responses = new ArrayList<>();
    }

    public static GetAccountCliqqShopItemsLoader getInstance(Context context, LoaderErrorHandler handler) {
        if (instance != null)
            instance.reset();

        instance = new GetAccountCliqqShopItemsLoader(context, handler);

        return instance;
    }

    /**
     * Loads the CliqqShop items from the database and adds them to a list. If the database is not available, the data gathered will be empty.
     *
     * @param data A list that will receive all parsed data
     */
    private void loadFromDatabase(ArrayList<IDisplayableContent> data) {
        DatabaseHelper helper = getHelper();
        try {
            Dao<AccountCliqqShopItem, Integer> accountCliqqShopItemsDao = helper.getDao(AccountCliqqShopItem.class);
            // Clearing first makes the list mirror the table; if queryForAll throws, the list
            // stays empty.
            data.clear();
            data.addAll(accountCliqqShopItemsDao.queryForAll());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates or updates a list of AccountCliqqShopItems in the database
     *
     * @param responses The list of responses to parse
     */
    private void parseAccountCliqqShopItems(ArrayList<AccountCliqqShopResponse> responses) {
        try {
            DatabaseHelper helper = getHelper();

            for (AccountCliqqShopResponse response : responses) {
                response.createOrUpdate(helper);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onForceLoad() {
        super.onForceLoad();

        responses.clear();

        CliqqAPI.cancel(GetAccountCliqqShopRequest.class, getContext());

        // Reads the whole table after storing, so the delivered list holds every stored item and
        // not just this reply; deliverResult then filters it and compares it with the cache.
        responseListener = response -> {
            ArrayList<IDisplayableContent> data = new ArrayList<>();

            parseAccountCliqqShopItems(response);
            loadFromDatabase(data);

            deliverResult(data);
        };
        // Falls back to the stored rows so the loader still delivers a result after a failed
        // request.
        rewardsErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(getClass().getSimpleName(), null, error);
                ArrayList<IDisplayableContent> newData = new ArrayList<>();
                loadFromDatabase(newData);

                deliverResult(newData);
            }
        };

        // Every filterType, known or not, falls through to the same request below.
        switch (filterType) {
            case GetAccountCliqqShopItemsLoader.ALL_MY_ITEMS:
            default:

        }

        CliqqAPI.getInstance(getContext()).getAccountCliqqShop(getHelper(), new Response.Listener<AccountCliqqShopResponse>() {
            @Override
            public void onResponse(AccountCliqqShopResponse response) {
                // The reply is added to this load's list and the whole list is parsed, so replies
                // already stored in this load are stored again.
                responses.add(response);
                responseListener.onResponse(responses);
            }
        }, rewardsErrorListener, getContext());
    }

    @Override
    public void onReset() {
        // Cancels before super.onReset, which notifies the handler and unregisters the receiver.
        CliqqAPI.cancel(GetAccountCliqqShopRequest.class, getContext());
        super.onReset();
    }

    @Override
    public void registerReceivers(LocalBroadcastManager manager) {
        receiver = new Receiver();

        IntentFilter allMyItems = new IntentFilter(ALL_MY_ITEMS);
        manager.registerReceiver(receiver, allMyItems);
    }

    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // invalidate makes the next result count as changed even if it equals the cache;
            // onContentChanged reloads at once when started, or marks the content changed
            // otherwise.
            filterType = intent.getAction();
            invalidate();
            onContentChanged();
        }
    }
}
