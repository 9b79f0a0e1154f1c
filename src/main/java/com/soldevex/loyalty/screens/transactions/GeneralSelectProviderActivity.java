/*
 * Shows a screen for picking a biller provider, swapping a provider-list fragment and an offers
 * fragment inside one container, and refreshes the local biller tables each time it starts. After
 * creation it counts the stored categories and billers, then starts a chained download. The
 * category CSV is fetched, converted to JSON, parsed with Gson and written by a background task.
 * That task then requests the catalog, and storing the catalog in turn requests the receipt
 * remarks. Each stage clears its table before its task starts, and all stages drive one shared
 * progress dialog: categories fill 0 to 50 percent and the later stages fill 50 to 100.
 */
package com.soldevex.loyalty.screens.transactions;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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
import com.soldevex.loyalty.Fragments.Transactions.GeneralProviderOffersFragment;
import com.soldevex.loyalty.Fragments.Transactions.GeneralProvidersListFragment;
import com.soldevex.loyalty.Models.Lists.Biller;
import com.soldevex.loyalty.Models.Lists.BillerCategory;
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
import com.soldevex.loyalty.tools.loaders.GetBillersLoader;
import com.soldevex.loyalty.tools.loaders.LoaderErrorHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Uses the inherited getHelper for the ORMLite DAOs and the table-clearing calls below, and the
 * inherited initializeAppBar during creation.
 */
public class GeneralSelectProviderActivity extends CliqqActivity {

    /**
     * Loader ids compared by the callbacks below; any id other than BILLERS_LOADER gets the
     * category loader, so 2 and every other value take that branch.
     */
    public static final int BILLERS_CATEGORY_LOADER = 2;
    public static final int BILLERS_LOADER = 1;
    /**
     * One shared Crashlytics instance, static so the nested tasks can log Gson parse failures
     * without going through an activity.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    public TextView tv_activity_title;
    public String toDo;
    /**
     * Last category list handed to the list fragment; onBackPressed reuses it when returning from
     * the offers fragment, so it is only as fresh as the last time the list fragment was shown.
     */
    public ArrayList<IDisplayableContent> response;
    public SwipeRefreshLayout layout_swipeRefreshLayout;
    /**
     * Dialog shared by the download chain, the error listener and all three tasks; it is replaced
     * on each download call, so it stays null until downloadBillerAndCategoryInformation first
     * runs.
     */
    public ProgressDialog progressDialog;

    public GeneralSelectProviderActivity() {
    }

    /**
     * The biller loader's result is only used to stop the swipe-refresh spinner, while the
     * category loader's list is handed to onBillerCategoriesLoadFinished.
     */
    public final LoaderManager.LoaderCallbacks<ArrayList<IDisplayableContent>> billerCallbackForceLoad = new LoaderManager.LoaderCallbacks<ArrayList<IDisplayableContent>>() {
        @Override
        @NonNull
        public Loader<ArrayList<IDisplayableContent>> onCreateLoader(int id, Bundle args) {
            LoaderErrorHandler errorHandler = new LoaderErrorHandler(null);

            if (id != BILLERS_LOADER){
                return GetBillerCategoriesLoader.getInstance(GeneralSelectProviderActivity.this, errorHandler);
            }
            else{
                return GetBillersLoader.getInstance(GeneralSelectProviderActivity.this, errorHandler);
            }
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<IDisplayableContent>> loader, ArrayList<IDisplayableContent> response) {
            int loaderID = loader.getId();

            switch(loaderID) {
                case BILLERS_LOADER:
                    try {
                        // Posting defers the change to the view's message queue; if posting
                        // throws, the spinner is stopped directly instead.
                        layout_swipeRefreshLayout.post(() -> layout_swipeRefreshLayout.setRefreshing(false));
                    }
                    catch(Exception e){
                        layout_swipeRefreshLayout.setRefreshing(false);
                    }
                    break;
                case BILLERS_CATEGORY_LOADER:
                    onBillerCategoriesLoadFinished(response);
                    break;
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<ArrayList<IDisplayableContent>> loader) {

        }
    };

    /**
     * Fragment currently in the provider container, or null before the first commit; the
     * navigation methods decide what to show from its type.
     */
    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.layout_provider_list);
    }

    /**
     * Shows the category list only when the container is empty or already holds the list, so a
     * refresh never pulls the user out of the offers fragment. onCreate and the tasks' UI-thread
     * steps pass null, so the fragment then receives a null "response" entry.
     */
    private void onBillerCategoriesLoadFinished(ArrayList<IDisplayableContent> response) {
        if (getCurrentFragment() == null || getCurrentFragment() instanceof GeneralProvidersListFragment) {
            // Stored only on this branch; while the offers fragment is in front, the previous list
            // is kept.
            this.response = response;
            Bundle bd = new Bundle();
            bd.putSerializable("response", response);
            bd.putString("toDo", toDo);
            Fragment fragment = new GeneralProvidersListFragment();
            fragment.setArguments(bd);
            setProviderFragment(fragment);
        }
    }

    @Override
    public void onBackPressed() {
        // Going back from offers rebuilds the list fragment from the stored response rather than
        // popping a back stack, because setProviderFragment replaces without adding to one.
        if (getCurrentFragment() instanceof GeneralProviderOffersFragment) {
            Bundle bd = new Bundle();
            bd.putSerializable("response", response);
            bd.putString("toDo", toDo);
            Fragment fragment = new GeneralProvidersListFragment();
            fragment.setArguments(bd);
            setProviderFragment(fragment);
            setActivityTitle("Select Provider");
        } else {
            // From the list, or from an empty container, back closes the screen.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_provider);
        initializeAppBar(this);

        // Null if the launching intent carries no such extra; it is forwarded as is.
        toDo = getIntent().getStringExtra("toDo");

        tv_activity_title = findViewById(R.id.tv_activity_title);
        layout_swipeRefreshLayout = findViewById(R.id.layout_swiperefresh);
        // Pull-to-refresh is turned off; the spinner is only ever stopped, by the biller loader
        // callback.
        layout_swipeRefreshLayout.setRefreshing(false);
        layout_swipeRefreshLayout.setEnabled(false);

        // Shows the list at once with a null response, before onPostCreate starts any download.
        onBillerCategoriesLoadFinished(null);
    }

    /**
     * Decides whether the local biller data is refreshed; it returns true both when no
     * "billers_last_updated" timestamp is stored and through the final statement when one is.
     */
    private boolean shouldDownload() {
        Date lastTimeUpdated = CacheManager.getTimestamp("billers_last_updated");
        if (lastTimeUpdated == null) {
            return true;
        }

        Calendar now = Calendar.getInstance();
        lastTimeUpdated = CacheManager.getTimestamp("billers_last_updated");
        // Absolute gap in milliseconds between now and the stored time; a timestamp three hours
        // old gives 10,800,000.
        long timeDiff = Math.abs(now.getTime().getTime() - (lastTimeUpdated != null ? lastTimeUpdated.getTime() : 0));

        int numDays = 1;
        // One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000, which fits in an int before
        // widening to long.
        long dueDate = 1000 * 60 * 60 * 24 * numDays;

        Calendar calNow = Calendar.getInstance();
        calNow.setTime(now.getTime());
        int aDay = calNow.get(Calendar.DAY_OF_WEEK);

        // The elapsed time and weekday are computed, but the list is always refreshed
        return true;
    }

    /**
     * Runs after onCreate, so the list fragment is already committed when the refresh begins.
     */
    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        System.out.println("ParallexHeaderActivity - on post create");
        long count = 0;
        long count7pay = 0;
        try {
            com.j256.ormlite.dao.Dao<Biller, String> billerDao = this.getHelper().getDao(Biller.class);
            com.j256.ormlite.dao.Dao<BillerCategory, String> billerCategoryDao = this.getHelper().getDao(BillerCategory.class);
            // If a DAO call throws, any count not yet reached stays 0, which also satisfies the
            // download condition below.
            count7pay = billerCategoryDao.countOf();
            count = billerDao.countOf();
            List<BillerCategory> categories = billerCategoryDao.queryBuilder().orderBy("order", true).query();
            // Prints the first category by the "order" column, guarding against an empty table and
            // a null name.
            if(categories.size() > 0 && categories.get(0).getCategoryName() != null) {
                System.out.print(categories.get(0).getCategoryName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("biller category database count: " + count7pay + "; biller database count: " + count);
        // Since shouldDownload returns true, the download starts on every creation; the zero-count
        // checks would force it for empty tables as well.
        if (shouldDownload() || count7pay == 0 || count == 0) {
            downloadBillerAndCategoryInformation();
            // The timestamp is written as soon as the download is started, not when the
            // asynchronous chain completes or fails.
            CacheManager.timestamp("billers_last_updated");
        }
    }

    /**
     * Shared by all three requests; on a Volley error it leaves the dialog open with a failure
     * message and makes it cancelable, and cancelling then finishes the activity through the
     * listener set in downloadBillerAndCategoryInformation.
     */
    public final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            progressDialog.setMessage("You were unable to download the products and services.");
            progressDialog.setCancelable(true);
            Log.e(this.getClass().getSimpleName(), null, error);
        }
    };

    /**
     * Second stage of the chain: stores the parsed catalog with progress from 50 to 100 percent,
     * requests receipt remarks, then refreshes the list and dismisses the dialog on the UI thread.
     */
    public static class UpdateCatalogDBTask extends AsyncTask<Void, Void, Void> {

        /**
         * Weak so a pending task does not keep a destroyed activity alive.
         */
        public WeakReference<GeneralSelectProviderActivity> activityReference;
        public BillerResponse list;

        public UpdateCatalogDBTask(GeneralSelectProviderActivity context, BillerResponse list) {
            activityReference = new WeakReference<>(context);
            this.list = list;
        }

        @Override
        public Void doInBackground(Void... voids) {

            try {
                // Catalog progress starts at the halfway mark reached by the category stage.
                activityReference.get().progressDialog.setProgress(50);
                list.createOrUpdate(activityReference.get().getHelper(), (progress) -> {
                    // Maps rows done over total onto 50–100: for 30 of 120 rows, 50 × 30 / 120 =
                    // 12.5, truncated to 12, plus 50 gives 62.
                    int percentage = (int) ((50.0f * progress.first) / progress.second) + 50;
                    activityReference.get().progressDialog.setProgress(percentage);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            try{
                // The remarks response is parsed in this callback and handed to
                // updateDatabaseForReceiptRemarks, which clears the remarks table and starts the
                // third stage.
                CliqqAPI.getInstance(activityReference.get().getApplicationContext()).get7PayReceiptRemarks(response -> {
                    String json = FileUtils.receiptRemarksCSVtoJSON(response);
                    Gson gson = new GsonBuilder().create();
                    try {
                        BillerReceiptRemarksResponse resp = gson.fromJson(json, BillerReceiptRemarksResponse.class);
                        activityReference.get().updateDatabaseForReceiptRemarks(resp);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        crashlytics.log(e.getLocalizedMessage());
                    }
                }, activityReference.get().errorListener);
            }
            catch(Exception ex){
                ex.printStackTrace();
            }

            try{
                // The finishing check is repeated inside the UI-thread block because the activity
                // may start finishing between posting and running.
                if(!activityReference.get().isFinishing()) {
                    activityReference.get().runOnUiThread(() -> {
                        // Re-shows the list, unless the offers fragment is in front, so it
                        // reflects the newly stored data.
                        activityReference.get().onBillerCategoriesLoadFinished(null);

                        if (!activityReference.get().isFinishing()) {
                            activityReference.get().progressDialog.setTitle("Done!");
                            activityReference.get().progressDialog.setProgress(100);
                            activityReference.get().progressDialog.dismiss();
                        }
                    });
                }
            }catch(Exception e) {}

            return null;
        }
    }

    /**
     * Third stage: stores the parsed receipt remarks, moving the same dialog from 50 to 100
     * percent, then refreshes the list and dismisses the dialog; it checks the weak reference and
     * its referent for null before each use.
     */
    public static class UpdateReceiptRemarksDBTask extends AsyncTask<Void, Void, Void> {

        public WeakReference<GeneralSelectProviderActivity> activityReference;
        public BillerReceiptRemarksResponse list;

        public UpdateReceiptRemarksDBTask(GeneralSelectProviderActivity context, BillerReceiptRemarksResponse list) {
            activityReference = new WeakReference<>(context);
            this.list = list;
        }

        @Override
        public Void doInBackground(Void... voids) {

            try {
                if (activityReference != null) {
                    GeneralSelectProviderActivity activity = activityReference.get();
                    if (activity != null) {
                        activity.progressDialog.setProgress(50);
                        list.createOrUpdate(activity.getHelper(), (progress) -> {
                            // Same 50–100 mapping as the catalog stage: 10 of 40 rows gives 12.5,
                            // truncated to 12, plus 50 is 62.
                            int percentage = (int) ((50.0f * progress.first) / progress.second) + 50;
                            activity.progressDialog.setProgress(percentage);
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try{
                if (activityReference != null) {
                    GeneralSelectProviderActivity activity = activityReference.get();
                    if (activity != null) {
                        // The UI step has its own try because an exception thrown later on the
                        // main thread would not reach the surrounding catch.
                        activity.runOnUiThread(() -> {
                            try {
                                activity.onBillerCategoriesLoadFinished(null);

                                activity.progressDialog.setTitle("Done!");
                                activity.progressDialog.setProgress(100);
                                activity.progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }
            }catch(Exception e) {}

            return null;
        }
    }

    /**
     * First stage of the chain: stores the parsed categories with progress from 0 to 50 percent,
     * shows the returned list right away, then requests the catalog, whose parsed result feeds
     * updateDatabaseForCatalog.
     */
    public static class UpdateCategoryDBTask extends AsyncTask<Void, Void, Void> {

        public WeakReference<GeneralSelectProviderActivity> activityReference;
        public BillerCategoryResponse list;

        public UpdateCategoryDBTask(GeneralSelectProviderActivity context, BillerCategoryResponse list) {
            activityReference = new WeakReference<>(context);
            this.list = list;
        }

        @Override
        public Void doInBackground(Void... voids) {

            try {
                activityReference.get().progressDialog.setProgress(0);
                ArrayList<BillerCategory> categories = list.createOrUpdate(activityReference.get().getHelper(), (progress) ->
                {
                    // Fills only the lower half: 60 of 120 categories gives 50 × 60 / 120 = 25
                    // percent.
                    int percentage = (int) ((50.0f * progress.first) / progress.second);
                    activityReference.get().progressDialog.setProgress(percentage);
                });
                // The fragment change runs on the main thread.
                activityReference.get().runOnUiThread(() -> activityReference.get().onBillerCategoriesLoadFinished((ArrayList) categories));

                // Requested only if storing the categories did not throw, since any earlier
                // exception jumps to the catch and ends the chain.
                CliqqAPI.getInstance(activityReference.get().getApplicationContext()).get7PayCatalog(categories_response -> {
                    String json = FileUtils.catalogCSVtoJSON(categories_response);
                    Gson gson = new GsonBuilder().create();
                    try {
                        BillerResponse billers = gson.fromJson(json, BillerResponse.class);
                        activityReference.get().updateDatabaseForCatalog(billers);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        crashlytics.log(e.getLocalizedMessage());
                    }
                }, activityReference.get().errorListener);

            }catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Clears the catalog table first, then stores the new billers on the thread pool; if clearing
     * throws, no task starts. THREAD_POOL_EXECUTOR runs the task in parallel instead of queueing
     * it behind other AsyncTasks.
     */
    private void updateDatabaseForCatalog(BillerResponse billers){
        try {
            this.getHelper().clearBillersCatalogTable();

            UpdateCatalogDBTask task = new UpdateCatalogDBTask(GeneralSelectProviderActivity.this, billers);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Same clear-then-store pattern for categories, starting the chain's first background stage.
     */
    private void updateDatabaseForCategory(BillerCategoryResponse list){
        try {
            this.getHelper().clearBillersCategoryTable();

            UpdateCategoryDBTask task = new UpdateCategoryDBTask(GeneralSelectProviderActivity.this, list);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Same pattern for receipt remarks: the remarks table is emptied before the new rows are
     * written.
     */
    private void updateDatabaseForReceiptRemarks(BillerReceiptRemarksResponse list){
        try {
            this.getHelper().clearBillersReceiptRemarks();

            UpdateReceiptRemarksDBTask task = new UpdateReceiptRemarksDBTask(GeneralSelectProviderActivity.this, list);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Starts the refresh chain from the main thread: replaces any earlier dialog, shows a
     * horizontal 0–100 progress dialog and requests the category CSV.
     */
    private void downloadBillerAndCategoryInformation(){
        // Dismissing the previous dialog keeps repeated calls from leaving an orphaned dialog on
        // screen.
        if (progressDialog != null && !this.isFinishing()) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Your CLiQQ Payments is updating the list of products you can buy and services you can pay for.");
        // Cancelling the dialog closes the whole screen, not just the dialog.
        progressDialog.setOnCancelListener(dialog -> {
            this.finish();
        });
        progressDialog.setProgress(0);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);

        // The dialog is shown only while the activity is not finishing; the request below is sent
        // either way.
        if (progressDialog != null && !this.isFinishing()) {
            progressDialog.show();
        }

        try {

            // The CSV is converted to JSON for Gson; a malformed result is logged to Crashlytics
            // and the chain stops there with the dialog still open.
            CliqqAPI.getInstance(getApplicationContext()).get7PayCategory(categories -> {
                String json = FileUtils.categoryCSVtoJSON(categories);
                Gson gson = new GsonBuilder().create();
                try {
                    BillerCategoryResponse category = gson.fromJson(json, BillerCategoryResponse.class);

                    updateDatabaseForCategory(category);

                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    crashlytics.log(e.getLocalizedMessage());
                }
            }, errorListener);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Posts to the main thread so callers on any thread can change the title.
     */
    public void setActivityTitle(String title){
        runOnUiThread(() -> {
            tv_activity_title.setText(title);
        });
    }

    //Fragments for products and offers
    public void setProviderFragment(Fragment fragment){
        // Replaces the container's fragment without adding to the back stack, tagging it with its
        // class's simple name so it can be found by tag.
        try {
            FragmentManager fm = getSupportFragmentManager();
            @SuppressLint("CommitTransaction") FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.layout_provider_list, fragment, fragment.getClass().getSimpleName());

            // commitAllowingStateLoss lets the change go through even after the activity state was
            // saved, which the tasks' UI callbacks can reach; nothing is committed once the
            // activity is finishing.
            if (!isFinishing()) {
                ft.commitAllowingStateLoss();
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
