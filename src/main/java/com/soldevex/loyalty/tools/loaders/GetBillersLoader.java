/*
 * Loads the biller catalog. The constructor fills cachedData from the Biller table, each start
 * delivers that cache when it is not empty, and a forced load fetches CSV through get7PayCatalog.
 * The CSV goes through FileUtils.catalogCSVtoJSON and Gson into a BillerResponse.
 * GetCatalogCatalogTask then writes each element with createOrUpdate on a thread-pool thread and
 * delivers the stored billers. A network error or a JSON syntax error redelivers the cache
 * instead, and a local broadcast on the ALL_BILLERS action triggers a reload.
 */
package com.soldevex.loyalty.tools.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.soldevex.loyalty.Models.Lists.Biller;
import com.soldevex.loyalty.screens.utils.FileUtils;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.billers.GetBillersRequest;
import com.soldevex.loyalty.tools.httprequest.response.BillerResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GetBillersLoader extends CliqqLoader {

    /**
     * Storage task from the latest force load; held so it can be reached after it starts.
     */
    public AsyncTask<Void, Void, Void> asyncTask;

    private static GetBillersLoader instance;
    private static final String ALL_BILLERS = "com.soldevex.loyalty.tools.ALL_BILLERS";

    /**
     * The old loader is reset first and a new one is built, so every caller gets a loader whose
     * cache was just read from the database.
     */
    public static GetBillersLoader getInstance(Context context, LoaderErrorHandler handler) {
        if (GetBillersLoader.instance != null) {
            GetBillersLoader.instance.reset();
        }

        GetBillersLoader.instance = new GetBillersLoader(context, handler);
        return GetBillersLoader.instance;
    }

    /**
     * Unlike the category loader, the cache is read through getHelper() whatever type the context
     * is.
     */
    private GetBillersLoader(Context context, LoaderErrorHandler errorHandler) {
        super(context, errorHandler);
        GetBillersLoader.instance = this;
        // populate cached biller list immediately
        OrmLiteSqliteOpenHelper helper = getHelper();

        // billerList stays null when getDao or queryForAll throws; the catch only prints the
        // trace.
        List<Biller> billerList = null;
        try {
            billerList = helper.getDao(Biller.class).queryForAll();
            // cachedData is assigned only after the query returns, so a failed query leaves it
            // null, and the check below replaces that with an empty list for onStartLoading's
            // size() check.
            this.cachedData = new ArrayList<>();
            this.cachedData.addAll(billerList);
        } catch (Exception e) {
            // TODO: handle Exception
            e.printStackTrace();
        }
        if (this.cachedData == null) {
            this.cachedData = new ArrayList<>();
        }

    }

    @Override
    public void onForceLoad() {
        super.onForceLoad();
        // Queued GetBillersRequest work is cancelled before the new catalog request is sent;
        // onReset does the same.
        CliqqAPI.cancelNoSSLPinningQueue(GetBillersRequest.class, getContext());
        // s is the raw CSV body from the success callback, and this inside these lambdas is the
        // loader itself.
        CliqqAPI.getInstance(getContext()).get7PayCatalog(s -> {
            String jsonCSV = FileUtils.catalogCSVtoJSON(s);

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            // Parsing runs on the response callback; a JsonSyntaxException is caught here,
            // as in the category loader.
            final BillerResponse responseList;
            try {
                responseList = gson.fromJson(jsonCSV, BillerResponse.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                // The return skips the storage task, so the cache is the only result for this
                // load.
                deliverResult(this.cachedData);
                return;
            }
            // The task holds the loader weakly and delivers the freshly stored billers as a later
            // result after any cached one.
            asyncTask = new GetCatalogCatalogTask(this, responseList);
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }, error -> {
            // On a network error, the cached billers are delivered again, even when that list is
            // empty.
            deliverResult(this.cachedData);
        });
    }

    @Override
    public void onReset() {
        // Pending catalog requests are cancelled before the base reset.
        CliqqAPI.cancelNoSSLPinningQueue(GetBillersRequest.class, getContext());
        super.onReset();
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        // load cached data
        if (this.cachedData.size() > 0) {
            this.deliverResult(this.cachedData);
        }
        // load fresh data off of api
        this.forceLoad();
    }

    @Override
    public void registerReceivers(LocalBroadcastManager localBroadcastManager) {
        receiver = new GetBillersLoader.Receiver();
        IntentFilter intentFilter = new IntentFilter(ALL_BILLERS);
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    /**
     * Turns CSV text into {"data":{"payables":[...]}}: the header row gives lowercased keys, and
     * each later row becomes one object. Example: the lines "ID,Name\r" and "7,\"Water\"" become
     * {"data":{"payables":[{"id":"7","name":"Water"}]}}.
     */
    private String CSVtoJSON(String s) {
        String line[] = s.split("\n");
        String[] header = {};

        StringBuilder json = new StringBuilder();

        json.append('{');
        json.append("\"data\":");
        json.append('{');
        json.append("\"payables\":");
        json.append('[');

        for (int i = 0; i < line.length; i++) {

            // Removing \r and all double quotes first means values carry no quotes of their own
            // when they are re-quoted below.
            line[i] = line[i].replaceAll("\\r", "");
            line[i] = line[i].replaceAll("\"", "");

            // Splitting is on every comma, and trailing empty fields are dropped by String.split.
            String split[] = line[i].split(",");

            if (i == 0) {
                header = split;
            } else {
                json.append('{');
                for (int j = 0; j < split.length; j++) {

                    if (j < header.length) {
                        // Only columns that have a header name become keys; extra fields in a row
                        // are ignored.
                        String key = "\"" + header[j].toLowerCase() + "\"" + ":";
                        String value = "\"" + split[j] + "\"";
                        // An empty middle field becomes an unquoted null, because concatenating a
                        // null String writes null. Example: header "ID,Name,Type" with the row
                        // "7,,Water" gives {"id":"7","name":null,"type":"Water"}.
                        if (split[j].isEmpty()) {
                            value = null;
                        }

                        String line_element = key + value;
                        // Every field except the row's last is followed by a comma.
                        if (j != split.length - 1) {
                            line_element += ",";
                        }

                        json.append(line_element);
                    }
                }

                json.append('}');
                // Rows are separated by commas, with none after the final line of the input.
                if (i != line.length - 1) {
                    json.append(',');
                }
            }
        }

        json.append(']');
        json.append('}');
        json.append('}');

        return json.toString();
    }

    /**
     * Static nested class, so it holds no implicit reference to the loader. It reaches the loader
     * only through the weak reference, and if the loader has been collected, nothing is delivered.
     */
    public static class GetCatalogCatalogTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<GetBillersLoader> activityReference;
        private BillerResponse result;

        // only retain a weak reference to the loader
        public GetCatalogCatalogTask(GetBillersLoader context, BillerResponse result) {
            this.activityReference = new WeakReference<>(context);
            this.result = result;
        }

        @Override
        public Void doInBackground(Void... voids) {
            // A null response or data map throws inside this try and ends the task without
            // delivering anything.
            try {
                if (this.activityReference != null) {
                    GetBillersLoader loader = this.activityReference.get();
                    if (loader != null) {
                        // Each list in the parsed data map is flattened into one biller list. A
                        // failure on one element is printed and skipped. Cancellation breaks out
                        // of both loops, but the partial list is still delivered.
                        ArrayList<Biller> billerArrayList = new ArrayList<>();
                        for (ArrayList<BillerResponse.BillerResponseElement> innerObject : this.result.data.values()) {
                            if(!isCancelled()) {
                                System.out.println("iterator------------------------" + innerObject.toString());
                                for (BillerResponse.BillerResponseElement element : innerObject) {
                                    try {
                                        if(!isCancelled()) {
                                            System.out.println("element------------------------" + element.toString());
                                            Biller biller = element.createOrUpdate(loader.getHelper());
                                            billerArrayList.add(biller);
                                        } else {
                                            break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                        loader.deliverResult(billerArrayList);
                    }
                }
            } catch(Exception e) {
                // TODO: handle Exception
                e.printStackTrace();
            }
            return null;
        }
    }

    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast on ALL_BILLERS invalidates the outer loader, then reports changed
            // content so that a fresh load follows.
            GetBillersLoader.this.invalidate();
            GetBillersLoader.this.onContentChanged();
        }
    }
}
