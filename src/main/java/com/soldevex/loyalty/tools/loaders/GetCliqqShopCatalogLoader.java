/*
 * Loads the rewards shop catalog for display. onStartLoading first delivers any cached data, then
 * forces a load. onForceLoad starts two independent requests. The account shop response is only
 * stored in the database. Every catalog response is stored in the database on a background task,
 * then the catalog is read back from the database and delivered, and a catalog error delivers the
 * database contents instead. filterData removes items with a code that are not yet launched, past
 * their display date, hidden, or out of stock. A broadcast of GET_ALL_ITEMS sets the filter type
 * and signals that the content has changed.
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
import com.soldevex.loyalty.Models.Lists.CliqqShopItem;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GetCliqqShopCatalogRequest;
import com.soldevex.loyalty.tools.httprequest.response.AccountCliqqShopResponse;
import com.soldevex.loyalty.tools.httprequest.response.CliqqShopResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class GetCliqqShopCatalogLoader extends CliqqLoader {
    /**
     * Used both as the broadcast action the Receiver listens for and as the only filter type with
     * a case in the filterData and onForceLoad switches.
     */
    public static final String GET_ALL_ITEMS = "com.soldevex.loyalty.tools.GET_ALL_ITEMS";

    /**
     * Static, so it holds the most recently constructed loader; both getInstance and the
     * three-argument constructor assign it.
     */
    private static GetCliqqShopCatalogLoader instance;
    /**
     * Only GET_ALL_ITEMS has a case, so any other value makes onForceLoad send no requests and
     * makes filterData apply only its per-item checks.
     */
    private String filterType;
    /**
     * Replaced on every onForceLoad; the catalog callback calls it with the growing response list.
     */
    private Response.Listener<ArrayList<CliqqShopResponse>> responsesListener;

    private GetCliqqShopCatalogLoader(Context context, LoaderErrorHandler errorHandler) {
        this(context, errorHandler, GET_ALL_ITEMS);
    }

    /**
     * Resets the previous loader before building a new one, so only the newest instance stays
     * active.
     */
    public static GetCliqqShopCatalogLoader getInstance(Context context, LoaderErrorHandler errorHandler) {
        if (instance!=null) {
            instance.reset();
        }
        return instance = new GetCliqqShopCatalogLoader(context, errorHandler);
    }

    /**
     * Clears the caller's list and refills it with the stored items that cost "Points", sorted by
     * title. Any exception is printed and swallowed: before the clear the list keeps its old
     * contents, after it the list stays empty.
     */
    public static void loadCliqqShopFromDatabase(DatabaseHelper dbHelper, ArrayList<IDisplayableContent> displayableContent) {
        try {
            Dao<CliqqShopItem, Integer> dao = dbHelper.getDao(CliqqShopItem.class);
            displayableContent.clear();

            QueryBuilder<CliqqShopItem, Integer> queryBuilder = dao.queryBuilder();
            ArrayList<CliqqShopItem> filteredPointsItems = new ArrayList<>();

            List<CliqqShopItem> shopItemsList = queryBuilder.query();

            for (int i = 0; i < shopItemsList.size(); i++) {
                CliqqShopItem cliqqShopItem = shopItemsList.get(i);
                // An item is kept only when its required-points entry exists and its name is
                // exactly "Points"; rows with a null entry or any other name are skipped.
                if (cliqqShopItem.getRequiredPoints()!=null && "Points".equals(cliqqShopItem.getRequiredPoints().getName())) {
                    filteredPointsItems.add(cliqqShopItem);
                }
            }

            // Sorts by title, ignoring case, so "apple" sorts before "Banana". A null title would
            // throw during the sort, and the catch block would leave the list empty.
            Collections.sort(filteredPointsItems, (displayableObject1, displayableObject2) -> {
                return displayableObject1.getTitle().compareToIgnoreCase(displayableObject2.getTitle());
            });

            displayableContent.addAll(filteredPointsItems);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private GetCliqqShopCatalogLoader(Context context, LoaderErrorHandler errorHandler, String filterType) {
        super(context, errorHandler);
        // instance is static, so this overwrites the shared reference even when getInstance is not
        // used.
        this.instance = this;
        this.filterType = filterType;
    }

    /**
     * Each response stores itself through createOrUpdate. An exception stops the loop, and the
     * responses before it stay stored.
     */
    private void parseCliqqShopItems(ArrayList<CliqqShopResponse> response) {
        try {
            DatabaseHelper helper = getHelper();
            CliqqShopResponse responseItem;

            for (int i = 0; i < response.size(); i++) {
                responseItem = response.get(i);
                responseItem.createOrUpdate(helper);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ArrayList<IDisplayableContent> filterData(ArrayList<IDisplayableContent> data) {
        Iterator<IDisplayableContent> dataIterator = data.iterator();

        while (dataIterator.hasNext()) {
            CliqqShopItem displayableObject = (CliqqShopItem) dataIterator.next();

            // If the item has a code, make sure it is something that the user can actually use at all.
            if (displayableObject.getCode()!=null) {
                Date currentDate = Calendar.getInstance().getTime();

                if (displayableObject.getDateLaunched()!=null && currentDate.before(displayableObject.getDateLaunched())) {
                    // This CliqqShopItem has not yet been "launched" rendering it
                    // NOT VALID yet
                    dataIterator.remove();
                    continue;
                }

                if (displayableObject.getDisplayUntil()!=null && currentDate.after(displayableObject.getDisplayUntil())) {
                    // This CliqqShopItem is past its display period rendering it
                    // NOT VALID
                    dataIterator.remove();
                    continue;
                }

                if (displayableObject.getIsHidden()) {
                    // In this case, this object is marked as HIDDEN rendering it NOT VALID
                    dataIterator.remove();
                    continue;
                }

                // A quantity of zero or less counts as out of stock and is removed.
                if (Integer.valueOf(displayableObject.getAvailableQuantity())<=0) {
                    // In this case, this object has no available quantity rendering it NOT VALID
                    dataIterator.remove();
                    continue;
                }
            }
        }

        // For GET_ALL_ITEMS no extra filtering is applied beyond the checks above.
        switch (filterType) {
            case GET_ALL_ITEMS:
                // Get all of the items irrespective of any other attributes!
                break;
        }

        return data;
    }

    @Override
    public void onForceLoad() {
        super.onForceLoad();

        try {
            // Cancels any catalog requests still pending from an earlier load before new ones are
            // sent.
            CliqqAPI.cancel(GetCliqqShopCatalogRequest.class, getContext());
            // A new list is made for each force load. Every catalog response is appended and the
            // whole list is passed on, so after responses A then B the second task stores A and B
            // again.
            final ArrayList<CliqqShopResponse> aggregatedResponses = new ArrayList<>();

            // Storing and reloading run on the thread pool executor, so the database work stays
            // off the callback thread.
            responsesListener = response -> {
                AsyncTask<Object, Object, ArrayList<IDisplayableContent>> loadCliqqShopCatalogCatalogTask =
                        new LoadCliqqShopCatalogCatalogTask(GetCliqqShopCatalogLoader.this, response);
                loadCliqqShopCatalogCatalogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            };

            // On a catalog failure, the items already stored in the database are delivered instead
            // of nothing.
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(getClass().getSimpleName(), null, error);

                    ArrayList<IDisplayableContent> displayableContent = new ArrayList<>();
                    loadCliqqShopFromDatabase(getHelper(), displayableContent);
                    deliverResult(displayableContent);
                }
            };

            switch (filterType) {
                case GET_ALL_ITEMS:
                    // Runs independently of the catalog request, with no ordering between them.
                    // Its result is only stored, a null account is skipped, and errors are
                    // ignored.
                    CliqqAPI.getInstance(getContext()).getAccountCliqqShop(getHelper(),
                            account -> {
                                if (account!=null) {
                                    CreateOrUpdateCliqqShopCatalogTask asyncTask = new CreateOrUpdateCliqqShopCatalogTask(GetCliqqShopCatalogLoader.this, account);
                                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            },
                            error -> { }, getContext());

                    // Each catalog response is added to the shared list and triggers a full
                    // store-and-reload pass.
                    CliqqAPI.getInstance(getContext()).getCliqqShopCatalog(getHelper(), response -> {
                                try {
                                    aggregatedResponses.add(response);
                                    responsesListener.onResponse(aggregatedResponses);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            },
                            errorListener, getContext());
                    break;
            }
        }
        catch (Exception ex) {
            // An exception while setting up the requests is printed, and no result is delivered
            // for this load.
            ex.printStackTrace();
        }
    }

    @Override
    public void onReset() {
        // Cancels pending catalog requests before the base reset, so no callback from this loader
        // arrives after the reset.
        CliqqAPI.cancel(GetCliqqShopCatalogRequest.class, getContext());
        super.onReset();
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();

        // Cached data is shown immediately while forceLoad fetches fresh data.
        if (!cachedData.isEmpty()) {
            super.deliverResult(cachedData);
        }

        forceLoad();
    }

    @Override
    public void registerReceivers(LocalBroadcastManager localBroadcastManager) {
        receiver = new Receiver();
        IntentFilter intentFilter = new IntentFilter(GET_ALL_ITEMS);
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent filter only matches GET_ALL_ITEMS, so the action is that value.
            filterType = intent.getAction();
            invalidate();
            onContentChanged();
        }
    }

    /**
     * Static, and holds the loader only through a WeakReference, so a pending task does not keep
     * the loader alive; if the loader is gone, nothing is stored or delivered.
     */
    public static class LoadCliqqShopCatalogCatalogTask extends AsyncTask<Object, Object, ArrayList<IDisplayableContent>> {
        private WeakReference<GetCliqqShopCatalogLoader> activityReference;

        private ArrayList<CliqqShopResponse> response;

        public LoadCliqqShopCatalogCatalogTask(GetCliqqShopCatalogLoader context, ArrayList<CliqqShopResponse> response){
            this.activityReference = new WeakReference<>(context);
            this.response = response;
        }

        @Override
        public ArrayList<IDisplayableContent> doInBackground(Object... params) {
            try {
                if (activityReference!=null && activityReference.get()!=null) {
                    ArrayList<IDisplayableContent> catalogList = new ArrayList<>();
                    // Stores first, then reads back, so the delivered list reflects the database
                    // after merging, filtered and sorted by loadCliqqShopFromDatabase.
                    activityReference.get().parseCliqqShopItems(response);
                    loadCliqqShopFromDatabase(activityReference.get().getHelper(), catalogList);
                    return catalogList;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Reached when the loader has been collected or an exception occurred; onPostExecute
            // then delivers null if the loader still exists.
            return null;
        }

        @Override
        public void onPostExecute(ArrayList<IDisplayableContent> result) {
            try {
                if (activityReference!=null && activityReference.get()!=null) {
                    activityReference.get().deliverResult(result);
                    System.out.println("Finished loading responses from the database using loader!");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class CreateOrUpdateCliqqShopCatalogTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<GetCliqqShopCatalogLoader> activityReference;
        private AccountCliqqShopResponse response;

        public CreateOrUpdateCliqqShopCatalogTask(GetCliqqShopCatalogLoader context, AccountCliqqShopResponse response){
            this.activityReference = new WeakReference<>(context);
            this.response = response;
        }

        @Override
        public Void doInBackground(Void... params){
            try {
                // There is no null check on the reference. If the loader has been collected, the
                // resulting exception is caught and printed.
                response.createOrUpdate(activityReference.get().getHelper());
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
