/*
 * Fetches the user's recent billers from the server each time the screen resumes, stores the
 * response through the database helper, and then puts a BillerOffersFragment labelled "Recently
 * Paid" into the layout_billers container. A pull-to-refresh gesture restarts two loaders, one for
 * biller categories and one for billers. Both loaders share one callbacks object that tells them
 * apart by loader id. When the categories finish loading, a BillersCategoriesFragment is put in
 * only if the container does not already hold a BillerOffersFragment, so the recent-billers list
 * wins over the category browser. Every fragment swap goes through setBillersFragment.
 */
package com.soldevex.loyalty.screens.transactions;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Fragments.Transactions.BillerOffersFragment;
import com.soldevex.loyalty.Fragments.Transactions.BillersCategoriesFragment;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.Biller7Pay.RecentBillerResponse;
import com.soldevex.loyalty.tools.loaders.GetBillerCategoriesLoader;
import com.soldevex.loyalty.tools.loaders.GetBillersLoader;
import com.soldevex.loyalty.tools.loaders.LoaderErrorHandler;

import java.util.ArrayList;

public class RecentBillersActivity extends CliqqActivity {

    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Loader ids; billerCallbackForceLoad uses them both to choose a loader in onCreateLoader and
     * to route the result in onLoadFinished.
     */
    private static final int BILLERS_LOADER = 1;
    private static final int BILLERS_CATEGORY_LOADER = 2;
    private TextView tv_activityTitle;
    private EditText et_searchBox;
    private SwipeRefreshLayout layout_swipeRefreshLayout;
    private ProgressDialog progressDialog;

    /**
     * One callbacks object serves both loaders. The delivered list itself is never read here: a
     * finished billers load only stops the refresh spinner, and a finished categories load may
     * swap in the category fragment.
     */
    private final LoaderManager.LoaderCallbacks<ArrayList<IDisplayableContent>> billerCallbackForceLoad = new LoaderManager.LoaderCallbacks<ArrayList<IDisplayableContent>>() {

        @Override
        public @NonNull
        Loader<ArrayList<IDisplayableContent>> onCreateLoader(int i, Bundle bundle) {
            LoaderErrorHandler errorHandler = new LoaderErrorHandler(null);
            switch (i) {
                case BILLERS_LOADER:
                    return GetBillersLoader.getInstance(RecentBillersActivity.this, errorHandler);
                case BILLERS_CATEGORY_LOADER:
                    return GetBillerCategoriesLoader.getInstance(RecentBillersActivity.this, errorHandler);
                // Any id other than the two constants falls back to the categories loader.
                default:
                    return GetBillerCategoriesLoader.getInstance(RecentBillersActivity.this, errorHandler);
            }
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<IDisplayableContent>> loader, ArrayList<IDisplayableContent> data) {

            switch (loader.getId()) {
                case BILLERS_LOADER:
                    try {
                        // Posting queues setRefreshing(false) on the view's message queue instead
                        // of calling it inline. Only the billers loader ends the spinner; the
                        // categories loader finishing does not.
                        layout_swipeRefreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                layout_swipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    } catch (Exception e) {
                        // Posting failed; stop the refresh indicator directly.
                        layout_swipeRefreshLayout.setRefreshing(false);
                    }
                    break;
                // This is the only path that can put the category browser into the container.
                case BILLERS_CATEGORY_LOADER:
                    onBillerCategoriesLoadFinished();
                    break;
            }
        }

        // No loader data is kept in fields, so there is nothing to release on reset.
        @Override
        public void onLoaderReset(@NonNull Loader<ArrayList<IDisplayableContent>> loader) {

        }
    };

    /**
     * Calls finish() without super.onBackPressed(), so back always closes the whole activity.
     * setBillersFragment never adds to the back stack, so there would be no fragment entry to pop
     * anyway.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_recent_billers);
        initializeAppBar(this);

        // Both null checks let onCreate go on if the layout has no swipe view; in that case no
        // refresh can ever be started.
        layout_swipeRefreshLayout = findViewById(R.id.layout_swiperefresh);
        if (layout_swipeRefreshLayout != null) {
            layout_swipeRefreshLayout.setColorSchemeColors(
                    ContextCompat.getColor(this, R.color.cliqqwifi_primary),
                    ContextCompat.getColor(this, R.color.cliqqecommerce_primary),
                    ContextCompat.getColor(this, R.color.cliqqrewards_primary),
                    ContextCompat.getColor(this, R.color.cliqqwallet_primary));
        }
        if (layout_swipeRefreshLayout != null) {
            layout_swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    final LoaderManager loaderManager = getSupportLoaderManager();
                    Loader<ArrayList<IDisplayableContent>> loader;
                    // Categories are restarted before billers. restartLoader drops any existing
                    // loader with that id, and forceLoad makes the new one fetch even if it
                    // already has data, so every swipe triggers two fresh loads.
                    loader = loaderManager.restartLoader(BILLERS_CATEGORY_LOADER, null, billerCallbackForceLoad);
                    loader.forceLoad();
                    loader = loaderManager.restartLoader(BILLERS_LOADER, null, billerCallbackForceLoad);
                    loader.forceLoad();
                }
            });
        }

        tv_activityTitle = findViewById(R.id.tv_activity_title);
        et_searchBox = findViewById(R.id.et_searchBox);

        et_searchBox = findViewById(R.id.et_searchBox);

        et_searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The clear button only empties the search box text.
        ImageButton btn_clear = findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_searchBox.setText("");
            }
        });
    }

    // Method to get the current fragment hosted in container.
    private Fragment getCurrentFragment() {
        // layout_billers is the container that every setBillersFragment call replaces, so this
        // returns whichever fragment was committed last, or null before the first commit.
        return getSupportFragmentManager().findFragmentById(R.id.layout_billers);
    }

    private void onBillerCategoriesLoadFinished() {

        // To make sure we only load the BillersCategories when the user has not yet navigated
        // to any category.
        Fragment currentFragment = getCurrentFragment();
        // getRecentBillers puts a BillerOffersFragment here after each successful fetch, so a
        // categories load that finishes later leaves the recent list in view. A null container or
        // an existing categories fragment is replaced by a fresh BillersCategoriesFragment.
        if (!(currentFragment instanceof BillerOffersFragment)) {
            BillersCategoriesFragment browseFragment = new BillersCategoriesFragment();
            setBillersFragment(browseFragment);
        }
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        setActivityTitle("Recently Paid");

        System.out.println("------getRecentBillers-----");
        // Runs on every resume, so coming back to this screen fetches again and replaces the
        // fragment again.
        getRecentBillers();
    }

    public void getRecentBillers() {
        CliqqAPI.getInstance(this).getRecentBillers((RecentBillerResponse response) -> {
                    // A null response is ignored: nothing is stored and the fragment is not
                    // swapped.
                    if (response != null) {
                        System.out.println("RESPONSE: " + response);
                        try {
                            // Storing comes first. If the database helper is closed, the thrown
                            // exception skips the fragment swap, the old content stays, and only
                            // the stack trace is printed.
                            response.createOrUpdate(getHelper());
                            BillerOffersFragment browseFragment = new BillerOffersFragment();
                            Bundle extras = new Bundle();
                            // The new fragment gets "selected" = "Recently Paid" as its argument,
                            // the same label that onResume sets as the title.
                            extras.putString("selected", "Recently Paid");
                            browseFragment.setArguments(extras);
                            setBillersFragment(browseFragment);
                            System.out.println("------doneGetRecentBillers-----");
                        } catch (ClosedDatabaseHelperException e) {
                            e.printStackTrace();
                        }
                    }
                },
                (VolleyError error) -> {
                    try {
                        // A CliqqVolleyError gets a dialog built from its own content; any other
                        // VolleyError gets a fixed "Transaction Failed" message. A failure while
                        // showing the dialog is caught and only printed.
                        if (error instanceof CliqqVolleyError) {
                            DialogUtils.displayDialog(RecentBillersActivity.this, (CliqqVolleyError) error);
                        } else {
                            DialogUtils.displayDialog(RecentBillersActivity.this,
                                    "Transaction Failed",
                                    "For some reason, an error occurred while processing your transaction. ");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

    }

    public void setActivityTitle(String title) {
        try {
            // The separator is hidden on every title change. If the separator or the title view is
            // missing, the NullPointerException is caught and its message is logged to Crashlytics
            // instead of crashing the screen.
            findViewById(R.id.separator).setVisibility(View.GONE);
            tv_activityTitle.setText(title);
        } catch (Exception e) {
            e.printStackTrace();
            crashlytics.log((e.getLocalizedMessage()));
        }
    }

    public void setBillersFragment(Fragment selectedFragment) {

        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Each fragment is tagged with its class's simple name, for example
            // "BillersCategoriesFragment".
            fragmentTransaction.replace(R.id.layout_billers, selectedFragment, selectedFragment.getClass().getSimpleName());
            // commitAllowingStateLoss lets a late network or loader callback swap fragments even
            // after state has been saved, where commit() would throw. A finishing activity gets no
            // commit at all, and nothing is added to the back stack.
            if (!isFinishing()) {
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
