/*
 * Loads the biller category list. The constructor fills cachedData from the local BillerCategory
 * table. Each start delivers that cache if it is not empty, then forces a load that fetches CSV
 * through get7PayCategory. The CSV is turned into JSON by FileUtils, parsed by Gson into a
 * BillerCategoryResponse, and written to the database on a thread-pool AsyncTask, whose stored
 * list is delivered. A network error or a JSON syntax error redelivers cachedData instead, and a
 * local broadcast on the ALL_BILLERS_CATALOG action makes the loader reload.
 */
package com.soldevex.loyalty.tools.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Models.Lists.BillerCategory;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.FileUtils;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.billers.GetBillersCategoryListRequest;
import com.soldevex.loyalty.tools.httprequest.response.BillerCategoryResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class GetBillerCategoriesLoader extends CliqqLoader {

    /**
     * Shared Crashlytics handle, fetched once when the class loads. It records the closed-database
     * case and logs parse or executor failures in onForceLoad.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Most recently built loader. getInstance resets it before replacing it, so the previous
     * loader is reset whenever a new one is made there.
     */
    private static GetBillerCategoriesLoader instance;
    /**
     * Task that writes parsed categories to the database; each force load replaces it.
     */
    private AsyncTask<Void, Void, Void> asyncTask;

    /**
     * Local broadcast action that Receiver is registered for; sending it leads to a reload.
     */
    private static final String ALL_BILLERS_CATALOG = "com.soldevex.loyalty.tools.ALL_BILLERS_CATALOG";

    /**
     * Private so callers go through getInstance. The database is read only when the context is a
     * CliqqActivity, because its helper supplies the DAO. Any other context, or a failed query,
     * leaves cachedData as an empty list rather than null, which the isEmpty check in
     * onStartLoading needs.
     */
    private GetBillerCategoriesLoader(Context context, LoaderErrorHandler errorHandler) {
        super(context, errorHandler);
        GetBillerCategoriesLoader.instance = this;

        // populate cached category list immediately
        if(context instanceof CliqqActivity) {
            CliqqActivity activity = (CliqqActivity) context;
            try {
                List<BillerCategory> categoryList = activity.getHelper().getDao(BillerCategory.class).queryForAll();
                // The list is created only after queryForAll returns, so a throwing query leaves
                // cachedData null for the fallback below.
                this.cachedData = new ArrayList<>();
                this.cachedData.addAll(categoryList);
            } catch (ClosedDatabaseHelperException e) {
                // Only the closed-helper case is reported to Crashlytics; other exceptions are
                // just printed.
                crashlytics.recordException(e);
                // TODO: handle ClosedDatabaseHelperException
                e.printStackTrace();
            } catch (Exception e) {
                // TODO: handle Exception
                e.printStackTrace();
            }
        }
        if (this.cachedData == null) {
            this.cachedData = new ArrayList<>();
        }
    }

    /**
     * Each call resets any earlier loader and returns a new one whose cache is read afresh. The
     * constructor has already set instance, so the assignment here repeats it.
     */
    public static GetBillerCategoriesLoader getInstance(Context context, LoaderErrorHandler handler) {
        if (GetBillerCategoriesLoader.instance != null) {
            GetBillerCategoriesLoader.instance.reset();
        }

        GetBillerCategoriesLoader.instance = new GetBillerCategoriesLoader(context, handler);
        return GetBillerCategoriesLoader.instance;
    }

    @Override
    public void onForceLoad() {
        super.onForceLoad();

        CliqqAPI.cancelNoSSLPinningQueue(GetBillersCategoryListRequest.class, getContext());
        // On success, s is the raw CSV body. Inside this lambda, this still means the loader, so
        // this.cachedData below is the loader's own cache.
        CliqqAPI.getInstance(getContext()).get7PayCategory(s -> {
            String jsonCSV = FileUtils.categoryCSVtoJSON(s);

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            try {
                final BillerCategoryResponse result = gson.fromJson(jsonCSV, BillerCategoryResponse.class);
                // createOrUpdate runs off the response thread and returns the stored categories,
                // which are delivered as the new result. If it throws, the trace is printed and
                // nothing is delivered for this load.
                asyncTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    public Void doInBackground(Void... voids) {
                        try {
                            // Cancellation is checked once, before the write starts; cancelling
                            // later does not interrupt createOrUpdate.
                            if(!isCancelled()) {
                                ArrayList<BillerCategory> categories = result.createOrUpdate(getHelper());
                                GetBillerCategoriesLoader.this.deliverResult(categories);
                            }
                        } catch (Exception e) {
                            // TODO: handle Exception
                            e.printStackTrace();
                        }
                        return null;
                    }
                };
                // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead
                // of queuing on the default serial executor.
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                crashlytics.log(e.getLocalizedMessage());
                deliverResult(this.cachedData);
            } catch (RejectedExecutionException e) {
                // A rejected submission is only logged, and no result is delivered for this load.
                e.printStackTrace();
                crashlytics.log(e.getLocalizedMessage());
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Inside an anonymous class, this would mean the listener, so the qualified
                // GetBillerCategoriesLoader.this is used. Any network error delivers the cached
                // list.
                GetBillerCategoriesLoader.this.deliverResult(GetBillerCategoriesLoader.this.cachedData);
            }
        });

    }

    @Override
    public void onReset() {
        // Pending category-list requests are cancelled before the base reset runs.
        CliqqAPI.cancelNoSSLPinningQueue(GetBillersCategoryListRequest.class, getContext());
        super.onReset();
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();

        // load cached data
        if (!this.cachedData.isEmpty()) {
            // An empty cache is not delivered here, so the first result comes from the network or
            // from its fallback.
            super.deliverResult(this.cachedData);
        }

        // A fetch follows every start, even when cached data was just delivered.
        forceLoad();
    }

    @Override
    public void registerReceivers(LocalBroadcastManager localBroadcastManager) {
        // The receiver is kept in the inherited receiver field and registered only for the
        // ALL_BILLERS_CATALOG action.
        receiver = new GetBillerCategoriesLoader.Receiver();
        IntentFilter intentFilter = new IntentFilter(ALL_BILLERS_CATALOG);
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both calls act on the outer loader: invalidate runs first, then onContentChanged
            // asks for a fresh load.
            GetBillerCategoriesLoader.this.invalidate();
            GetBillerCategoriesLoader.this.onContentChanged();
        }
    }
}
