/*
 * Shows the biller screen and keeps a local database of biller categories, billers and receipt
 * remarks in step with the server. After creation, stored row counts and a timestamp decide
 * between showing stored data and downloading. A download runs as a chain: the category reply
 * starts the catalog request, and the catalog task starts the receipt remarks request. Each step
 * turns a CSV reply into JSON, parses it with Gson, clears one table and writes the rows on a pool
 * thread through an AsyncTask that holds the activity weakly. All three tasks report into the one
 * progressDialog field, and fragments in layout_billers switch between a categories view and an
 * offers view.
 */
package com.soldevex.loyalty.screens.transactions;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Fragments.Transactions.BillerOffersFragment;
import com.soldevex.loyalty.Fragments.Transactions.BillersCategoriesFragment;
import com.soldevex.loyalty.Models.Lists.Biller;
import com.soldevex.loyalty.Models.Lists.BillerCategory;
import com.soldevex.loyalty.Models.Lists.BillerReceiptRemarks;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.FileUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.response.BillerCategoryResponse;
import com.soldevex.loyalty.tools.httprequest.response.BillerReceiptRemarksResponse;
import com.soldevex.loyalty.tools.httprequest.response.BillerResponse;
import com.soldevex.loyalty.tools.loaders.GetBillerCategoriesLoader;
import com.soldevex.loyalty.tools.loaders.GetBillerReceiptRemarksLoader;
import com.soldevex.loyalty.tools.loaders.GetBillersLoader;
import com.soldevex.loyalty.tools.loaders.LoaderErrorHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BillersActivity extends CliqqActivity {
    /**
     * Static so the nested static task classes can log parse failures without holding an activity.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Loader ids. onCreateLoader picks a loader by them, and onLoadFinished acts only on the
     * billers and category ids.
     */
    private static final int BILLERS_LOADER = 1;
    private static final int BILLERS_CATEGORY_LOADER = 2;
    private static final int BILLERS_RECEIPT_REMARKS_LOADER = 3;
    /**
     * Cache key for the time of the last download. onPostCreate writes it when a download starts,
     * and shouldDownload reads it.
     */
    public static final String LAST_UPDATED = "billers_last_updated";
    /**
     * Shared by the download method, the error listener and all three update tasks. Each download
     * replaces it with a new dialog.
     */
    private ProgressDialog progressDialog;
    private TextView tv_activityTitle;
    private EditText et_searchBox;
    private SwipeRefreshLayout layout_swipeRefreshLayout;

    /**
     * Shared by the category, catalog and receipt remarks requests. It does not dismiss the
     * dialog; it makes it cancelable, and cancelling finishes the activity through the cancel
     * listener set when the dialog was built.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            progressDialog.setMessage("You were unable to download the products and services.");
            progressDialog.setCancelable(true);
            Log.e(getClass().getSimpleName(), null, error);
        }
    };

    /**
     * Starts the download chain. Only the category request is sent here; its parsed reply goes to
     * updateDatabaseForCategory, whose task then requests the catalog. A JSON parse failure is
     * logged and ends the chain at this step.
     */
    private void downloadBillerAndCategoryInformation() {
        // Dismisses a dialog left from an earlier download before the field is replaced, so the
        // old one does not stay on screen.
        if(progressDialog!=null && !isFinishing()) progressDialog.dismiss();
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Your CLiQQ Payments is updating the list of products you can buy and services you can pay for.");
        // Cancelling the dialog closes the whole activity.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        // Progress runs from 0 to 100. The category task fills 0 to 50, and the catalog and
        // receipt remarks tasks fill 50 to 100.
        progressDialog.setProgress(0);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        if(progressDialog!=null && !isFinishing())  progressDialog.show();
        CliqqAPI.getInstance(this.getApplicationContext()).get7PayCategory(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The server sends CSV, which is converted to JSON text so Gson can map it onto
                // BillerCategoryResponse.
                String jsonString = FileUtils.categoryCSVtoJSON(response);
                Gson gson = new GsonBuilder().create();
                try {
                    BillerCategoryResponse resp = gson.fromJson(jsonString, BillerCategoryResponse.class);
                    BillersActivity.this.updateDatabaseForCategory(resp);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    crashlytics.log(e.getLocalizedMessage());
                }
            }
        }, errorListener);

    }

    /**
     * The fragment now in the layout_billers container, or null if none has been added yet.
     */
    private Fragment getCurrentFragment(){
        return getSupportFragmentManager().findFragmentById(R.id.layout_billers);
    }

    /**
     * Callback called when billers and categories are loaded(or reloaded). This is what will set
     * the view to the list of categories of billers.
     */
    private void onBillerCategoriesLoadFinished(){
        // Leaves an offers list in place, so a finished load does not replace what the user is
        // browsing or searching.
        if(!(getCurrentFragment() instanceof BillerOffersFragment)){
            setBillersFragment(new BillersCategoriesFragment());
        }
    }

    /**
     * Returns true when no timestamp is stored. Otherwise it returns true only when more than 24
     * hours have passed and today is Sunday. Example: a last update on Friday at 12:00 and now
     * Sunday at 10:00 is 46 hours on a Sunday, so true; a last update on Thursday at 12:00 and now
     * Saturday at 10:00 is also 46 hours, but false.
     */
    private boolean shouldDownload(){
        Date timestamp = CacheManager.getTimestamp(LAST_UPDATED);
        if(timestamp == null){
            return true;
        }

        Date lastUpdated = CacheManager.getTimestamp(LAST_UPDATED);
        Date now = Calendar.getInstance().getTime();
        long lastUpdatedTime = lastUpdated != null ? lastUpdated.getTime() : 0;
        // Math.abs counts a stored time in the future by its distance as well.
        long diffInMillisec = Math.abs(now.getTime() - lastUpdatedTime);
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in int arithmetic.
        boolean haveBeenAWhileSinceLastUpdate =  (diffInMillisec > (1000 * 60 * 60 * 24));

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        boolean isSunday =  calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;

        return (haveBeenAWhileSinceLastUpdate && isSunday);
    }

    /**
     * Callbacks for the swipe-to-refresh loaders. Each loader gets a LoaderErrorHandler built with
     * null. Any id other than the billers or receipt remarks id gets the category loader.
     */
    private final LoaderManager.LoaderCallbacks<ArrayList<IDisplayableContent>> billerCallbackForceLoad = new LoaderManager.LoaderCallbacks<ArrayList<IDisplayableContent>>() {
        @NonNull
        @Override
        public Loader<ArrayList<IDisplayableContent>> onCreateLoader(int id, Bundle args) {
            LoaderErrorHandler errorHandler = new LoaderErrorHandler(null);
            switch(id) {
                case BILLERS_LOADER:
                    return GetBillersLoader.getInstance(BillersActivity.this, errorHandler);
                case BILLERS_RECEIPT_REMARKS_LOADER:
                    return GetBillerReceiptRemarksLoader.getInstance(BillersActivity.this, errorHandler);
                case BILLERS_CATEGORY_LOADER:
                default:
                    return GetBillerCategoriesLoader.getInstance(BillersActivity.this, errorHandler);
            }
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<IDisplayableContent>> loader, ArrayList<IDisplayableContent> data) {
            // Only two ids act here: billers stops the refresh spinner, and categories rebuilds
            // the view. The receipt remarks result is ignored.
            switch (loader.getId()) {
                case BILLERS_LOADER:
                    try {
                        // Posting runs setRefreshing through the view's message queue. If post
                        // throws, the spinner is stopped directly instead.
                        layout_swipeRefreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                layout_swipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    } catch (Exception ee) {
                        layout_swipeRefreshLayout.setRefreshing(false);
                    }

                    break;
                case BILLERS_CATEGORY_LOADER:
                    BillersActivity.this.onBillerCategoriesLoadFinished();
                    break;
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<ArrayList<IDisplayableContent>> loader) {}
    };

    /**
     * Last step of the chain. It writes receipt remarks on a pool thread, moving the dialog from
     * 50 to 100. Then, on the UI thread, it rebuilds the categories view and closes the dialog.
     * The weak reference lets a closed activity be collected; if the activity is gone, both steps
     * are skipped.
     */
    public static class UpdateReceiptRemarksDBTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<BillersActivity> activityReference;
        private BillerReceiptRemarksResponse list;

        public UpdateReceiptRemarksDBTask(BillersActivity activity, BillerReceiptRemarksResponse list){
            activityReference = new WeakReference<>(activity);
            this.list = list;
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                if(activityReference != null) {
                    final BillersActivity activity = activityReference.get();
                    if(activity != null) {
                        activity.progressDialog.setProgress(50);
                        // createOrUpdate reports (current, total) pairs, and the 50f float keeps
                        // the fraction from truncating to zero. Example: 30 of 120 rows gives
                        // (50*30)/120 = 12.5, cast to 12, shown as 62.
                        list.createOrUpdate(activity.getHelper(), response -> {
                            final int current = response.first;
                            final int total = response.second;
                            final int loadProgress = (int) ((50f * current) / total);
                            activity.progressDialog.setProgress(loadProgress + 50);
                        });
                    }
                }
            } catch( Exception e ) {
                e.printStackTrace();
            }

            try {
                if(activityReference != null) {
                    BillersActivity activity = activityReference.get();
                    if(activity != null) {
                        // Fragment changes and dialog calls must run on the main thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    activity.onBillerCategoriesLoadFinished();
                                    activity.progressDialog.setTitle("Done!");
                                    activity.progressDialog.setProgress(100);
                                    activity.progressDialog.dismiss();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            } catch ( Exception ignore ) {}

            return null;
        }
    }

    /**
     * Empties the receipt remarks table before the task refills it. If clearing throws, the task
     * is not started.
     */
    private void updateDatabaseForReceiptRemarks(BillerReceiptRemarksResponse receiptRemarksResponse){
        try {
            this.getHelper().clearBillersReceiptRemarks();
            new UpdateReceiptRemarksDBTask(this, receiptRemarksResponse).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Middle step. It writes billers with progress from 50 to 100, then requests receipt remarks,
     * whose parsed reply goes to updateDatabaseForReceiptRemarks. It rebuilds the view and
     * dismisses the dialog on the UI thread without waiting for that reply; the later task works
     * on the same dialog field.
     */
    public static class UpdateCatalogDBTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<BillersActivity> activityReference;
        private BillerResponse list;

        public UpdateCatalogDBTask(BillersActivity activity, BillerResponse list) {
            activityReference = new WeakReference<>(activity);
            this.list = list;
        }

        @Override
        public Void doInBackground(Void... voids) {
            BillersActivity activity;
            try {
                if(activityReference == null) {
                    return null;
                }
                activity = activityReference.get();
                if(activity != null) {
                    activity.progressDialog.setProgress(50);
                    list.createOrUpdate(activity.getHelper(), new Response.Listener<Pair<Integer, Integer>>() {
                        @Override
                        public void onResponse(Pair<Integer, Integer> response) {
                            final int current = response.first;
                            final int total = response.second;
                            // Same 50 to 100 scale as the receipt remarks task: 0 of n shows 50,
                            // and n of n shows 100.
                            final int loadProgress = (int) ((50f * current) / total);
                            activity.progressDialog.setProgress(loadProgress + 50);

                        }
                    });

                    // The request is only sent here. Its reply arrives later through Volley's
                    // listener, which runs on the main thread by default.
                    CliqqAPI.getInstance(activityReference.get().getApplicationContext())
                            .get7PayReceiptRemarks(new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    String jsonString = FileUtils.receiptRemarksCSVtoJSON(response);
                                    Gson gson = new GsonBuilder().create();
                                    try {
                                        BillerReceiptRemarksResponse resp = gson.fromJson(jsonString, BillerReceiptRemarksResponse.class);
                                        ((BillersActivity) activityReference.get()).updateDatabaseForReceiptRemarks(resp);
                                    } catch (JsonSyntaxException e) {
                                        e.printStackTrace();
                                        crashlytics.log(e.getLocalizedMessage());
                                    }
                                }
                            }, activityReference.get().errorListener);
                }

            } catch (Exception e) {
                // A failure here returns before the UI step, so the view is not rebuilt and the
                // dialog is left as it is.
                e.printStackTrace();
                return null;
            }

            try {
                if(activityReference != null && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                activity.onBillerCategoriesLoadFinished();
                                activity.progressDialog.setTitle("Done!");
                                activity.progressDialog.setProgress(100);
                                activity.progressDialog.dismiss();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch ( Exception ignore ) {}
            return null;
        }
    }

    /**
     * Clears the billers catalog table, then starts UpdateCatalogDBTask to refill it. If clearing
     * throws, no task starts.
     */
    private void updateDatabaseForCatalog(BillerResponse billerResponse){
        try {
            this.getHelper().clearBillersCatalogTable();
            new UpdateCatalogDBTask(this, billerResponse).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * First step. It writes categories with progress from 0 to 50, shows the categories view on
     * the UI thread once they are stored, then requests the catalog. Unlike the other two tasks,
     * it does not dismiss the dialog.
     */
    public static class UpdateCategoryDBTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<BillersActivity> activityReference;
        private BillerCategoryResponse list;

        public UpdateCategoryDBTask(BillersActivity activity, BillerCategoryResponse list){
            activityReference = new WeakReference<>(activity);
            this.list = list;
        }

        @Override
        public Void doInBackground(Void... voids) {
            try
            {
                activityReference.get().progressDialog.setProgress(0);
                ArrayList<BillerCategory> categories = list.createOrUpdate(
                        activityReference.get().getHelper(),
                        new Response.Listener<Pair<Integer, Integer>>(){
                            @Override
                            public void onResponse(Pair<Integer, Integer> response) {
                                final int current = response.first;
                                final int total = response.second;
                                // Scale from 0 to 50. Example: 10 of 40 categories gives
                                // (50*10)/40 = 12.5, shown as 12.
                                final int loadProgress = (int) ((50f * current) / total);
                                ((BillersActivity)activityReference.get()).progressDialog.setProgress(loadProgress);
                            }
                        });

                System.out.print(categories);
                // The fragment change runs on the main thread.
                activityReference.get().runOnUiThread(activityReference.get()::onBillerCategoriesLoadFinished);

                // The catalog is requested only after categories are written, so the chain runs
                // category, then catalog, then receipt remarks.
                CliqqAPI.getInstance(activityReference.get().getApplicationContext())
                        .get7PayCatalog(new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                String jsonString = FileUtils.catalogCSVtoJSON(response);
                                Gson gson = new GsonBuilder().create();
                                try {

                                    BillerResponse resp = gson.fromJson(jsonString, BillerResponse.class);
                                    ((BillersActivity)activityReference.get()).updateDatabaseForCatalog(resp);
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                    crashlytics.log(e.getLocalizedMessage());
                                }
                            }
                        },activityReference.get().errorListener);
            } catch ( Exception e ){
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Clears the category table before UpdateCategoryDBTask refills it. If clearing throws, no
     * download chain follows.
     */
    private void updateDatabaseForCategory(BillerCategoryResponse categoryResponse){
        try {
            this.getHelper().clearBillersCategoryTable();
            new UpdateCategoryDBTask(this, categoryResponse).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch ( Exception e ){
            e.printStackTrace();
        }
    }

    /**
     * Back from the offers view returns to the categories view. From any other view, back closes
     * the activity.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getCurrentFragment();
        if(fragment instanceof BillerOffersFragment){
            /**
             * Simply load the categories fragment
             */
            setBillersFragment(new BillersCategoriesFragment());
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_bills);
        initializeAppBar(this);
        tv_activityTitle = (TextView)findViewById(R.id.tv_activity_title);
        et_searchBox = (EditText) findViewById(R.id.et_searchBox);

        // The layout may lack a refresh view. Then both blocks below are skipped, and no refresh
        // can trigger the loaders.
        layout_swipeRefreshLayout = findViewById(R.id.layout_swiperefresh);
        if(layout_swipeRefreshLayout != null) {
            layout_swipeRefreshLayout.setColorSchemeColors(
                    ContextCompat.getColor(this, R.color.cliqqwifi_primary),
                    ContextCompat.getColor(this, R.color.cliqqecommerce_primary),
                    ContextCompat.getColor(this, R.color.cliqqrewards_primary),
                    ContextCompat.getColor(this, R.color.cliqqwallet_primary)
            );
        }

        if(layout_swipeRefreshLayout != null) {
            // A pull to refresh restarts the three catalogue loaders and forces them to reload.
            // The category loader's result rebuilds the categories view, and the billers loader's
            // result stops the refresh spinner.
            layout_swipeRefreshLayout.setOnRefreshListener(() -> {
                LoaderManager loaderManager = getSupportLoaderManager();
                loaderManager.restartLoader(BILLERS_CATEGORY_LOADER, null, billerCallbackForceLoad).forceLoad();
                loaderManager.restartLoader(BILLERS_LOADER, null, billerCallbackForceLoad).forceLoad();
                loaderManager.restartLoader(BILLERS_RECEIPT_REMARKS_LOADER, null, billerCallbackForceLoad).forceLoad();
            });
        }

        final ImageButton btn_recentBillers = findViewById(R.id.btn_recent_billers);
        // Opens the recent billers screen on top of this one.
        btn_recentBillers.setOnClickListener(v -> startActivity(new Intent(BillersActivity.this, RecentBillersActivity.class)));

        // The search box is looked up again, and this value replaces the one set above.
        et_searchBox = findViewById(R.id.et_searchBox);
        et_searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the first non-empty text typed while the categories view shows opens the
                // offers view, with selected set to ALL. Later keystrokes find the offers view
                // already in place and change nothing here.
                if(getCurrentFragment() instanceof BillersCategoriesFragment
                        && et_searchBox.getText().length() > 0) {
                    Fragment fragment = new BillerOffersFragment();
                    Bundle data = new Bundle();
                    data.putString("selected", "ALL");
                    fragment.setArguments(data);
                    setBillersFragment(fragment);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        final ImageButton btn_clear = findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(v -> {
            // Clearing the text fires onTextChanged with empty text, which does not switch
            // fragments.
            et_searchBox.setText("");
        });


    }

    /**
     * Counts the rows in the three tables. If any table is empty, or shouldDownload is true, a
     * download starts and the timestamp is saved at once, before the download finishes. Otherwise
     * the stored categories are shown.
     */
    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        System.out.println("ParallexHeaderActivity - on post create");
        // The counts stay 0 if a DAO call throws, which forces a download below.
        long billerCategoryCount = 0, billerCount = 0, billerReceiptCount = 0;
        try{
            Dao<Biller, Integer> billerDAO = this.getHelper().getDao(Biller.class);
            Dao<BillerCategory, Integer> billerCategoryDAO = this.getHelper().getDao(BillerCategory.class);
            Dao<BillerReceiptRemarks, Integer> billerReceiptDAO =  this.getHelper().getDao(BillerReceiptRemarks.class);
            billerCategoryCount = billerCategoryDAO.countOf();
            billerCount = billerDAO.countOf();
            billerReceiptCount = billerReceiptDAO.countOf();

            // Reads all categories only to print the first name. Nothing else uses the list.
            List<BillerCategory> billerCategories = billerCategoryDAO.queryForAll();
            if(billerCategories.size() > 0){
                if(billerCategories.get(0).getCategoryName() != null) {
                    System.out.print(billerCategories.get(0).getCategoryName());
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        System.out.println("biller category database count: " + billerCategoryCount + "; biller database count: "
                + billerCount  + "; biller Receipt database count" + billerReceiptCount);

        if(!shouldDownload() && billerCategoryCount != 0 && billerCount != 0 && billerReceiptCount != 0){
            onBillerCategoriesLoadFinished();
        } else {
            downloadBillerAndCategoryInformation();
            CacheManager.timestamp(LAST_UPDATED);
        }

    }

    /**
     * The billing partners title hides the title text and separator and shows the recent billers
     * button; any other title does the reverse. Matching ignores case. A null title throws inside
     * the try and is only logged, leaving the title unchanged.
     */
    public void setActivityTitle(String activityTitle){
        try {
            if(activityTitle.equalsIgnoreCase(getString(R.string.billing_partners))){
                findViewById(R.id.separator).setVisibility(View.GONE);
                findViewById(R.id.tv_activity_title).setVisibility(View.GONE);
                findViewById(R.id.btn_recent_billers).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.separator).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_activity_title).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_recent_billers).setVisibility(View.GONE);
            }
            tv_activityTitle.setText(activityTitle);
        }catch (Exception e){
            e.printStackTrace();
            crashlytics.log(e.getLocalizedMessage());
        }
    }

    /**
     * Replaces the container's fragment, tagged with its class's simple name, without adding to
     * the back stack, so onBackPressed handles navigation. commitAllowingStateLoss lets this run
     * from load callbacks after state is saved. Nothing is committed once the activity is
     * finishing.
     */
    public void setBillersFragment(Fragment fragment){
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.layout_billers, fragment, fragment.getClass().getSimpleName());
            if(!isFinishing())transaction.commitAllowingStateLoss();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

}
