/*
 * Lets the user trade reward points, or one kind of e-stamp when a pointType extra is given, for
 * wallet credit in whole-peso steps. The screen holds one peso amount, addedPoints, and multiplies
 * it by conversionRate to get the points it costs. In points mode, onResume reads the newest live
 * offer from the local database and refreshes the catalogue from the server. In stamp mode, the
 * offer comes from the intent instead. Pressing convert runs processPointsToPesoRequest, which
 * confirms and checks the balance, then convertToPeso, which calls the server and reports the
 * outcome to the user and to the event-tracking services. Shared state is only the amount, rate
 * and dialog fields, all used on the UI thread.
 */
package com.soldevex.loyalty.screens.rewards;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.InsufficientFundsException;
import com.soldevex.loyalty.Exceptions.NoNetworkResponseException;
import com.soldevex.loyalty.Exceptions.NonZeroArgumentException;
import com.soldevex.loyalty.Fragments.card.FragmentEstampCard;
import com.soldevex.loyalty.Fragments.card.FragmentRewardsCard;
import com.soldevex.loyalty.Fragments.dialogs.BreakdownDialog;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.RequiredPoints;
import com.soldevex.loyalty.Models.facade.Rewards;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.utils.DataActivity;
import com.soldevex.loyalty.screens.wallet.CliqqWalletActivity;
import com.soldevex.loyalty.service.ClevertapErrorHandlerService;
import com.soldevex.loyalty.service.FacebookEventHandlerService;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.RepeatListener;
import com.soldevex.loyalty.tools.StringUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.ConvertPointsToPesoRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GetRewardsCatalogRequest;
import com.soldevex.loyalty.tools.httprequest.response.OfferResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * getHelper, initializeAppBar and layout_swipeRefreshLayout are not declared here, so they come
 * from DataActivity or its parents.
 */
public class PointsToPesoActivity extends DataActivity {

    /**
     * Static, so every instance of this screen shares one Crashlytics handle for logging caught
     * exceptions.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * The window an offer is shown in: setupDetails fills them, and isAvailable compares the
     * current time against both.
     */
    private Date dateLaunched, dateUntil;
    /**
     * addedPoints is the peso amount to receive and never drops below one through the buttons.
     * totalPointsAmount is its cost in points or stamps, recomputed when the user confirms.
     */
    private BigDecimal totalPointsAmount, conversionRate = BigDecimal.ONE, addedPoints = BigDecimal.ONE;
    private TextView tv_activityTitle, tv_highlight, tv_finePrint, tv_purchasePeso, tv_purchasePoints;

    /**
     * Both are rebuilt in every onResume, and dismissing either one closes the screen.
     */
    private AlertDialog errorDialog, notAvailableDialog;
    private ProgressDialog progressDialog;
    /**
     * This default is sent only if no offer has been applied. setupDetails replaces it with the
     * offer's code, even when that code is null.
     */
    private String productCode = "POINTS_TO_PESO";
    private Offer reward;
    /**
     * Null means points mode. Otherwise it names the stamp type, and it picks the endpoint, the
     * balance source, the fragment and every label.
     */
    private String pointType;
    public ClevertapErrorHandlerService ces;

    /**
     * Picks the event name by searching reference for "e-Stamp" first, then "point". Anything else
     * is stored under total_wallet. totalAmount must parse as a float, or Float.parseFloat throws
     * NumberFormatException before any event is sent.
     */
    private void clevertapEventHandler(String reference, String totalAmount) {
        HashMap<String, Object> _eventMap = new HashMap<String, Object>();
        _eventMap.put("total_amount", Float.parseFloat(totalAmount));
        String dateTimeStamp = DateUtils.smtDateTimeFormat(new Date());
        if (reference.contains("e-Stamp")) {
            _eventMap.put("total_stamps", reference);
            _eventMap.put("datetime", dateTimeStamp);
            new NetcoreUtils().trackEvent("Promo_ConvertStamps2Wallet_final", _eventMap);
        } else if (reference.contains("point")) {
            _eventMap.put("total_points", reference);
            _eventMap.put("datetime", dateTimeStamp);
            new NetcoreUtils().trackEvent("Promo_ConvertP2P_new", _eventMap);
        } else {
            _eventMap.put("total_wallet", reference);
            _eventMap.put("datetime", dateTimeStamp);
            new NetcoreUtils().trackEvent("Promo_ConvertStamps2Wallet_final", _eventMap);
        }
    }

    /**
     * Sends the conversion request for the current addedPoints and handles both outcomes in
     * callbacks on the main thread. It expects processPointsToPesoRequest to have set
     * totalPointsAmount already, because the success message and the analytics read it. It is also
     * rerun from onActivityResult after the wallet screen returns RESULT_OK.
     */
    private void convertToPeso() {
        progressDialog = new ProgressDialog(PointsToPesoActivity.this);
        progressDialog.setTitle("Purchasing Peso");
        if (pointType != null) {
            progressDialog.setMessage("Please wait while we try to convert your stamps to peso.");
        } else {
            progressDialog.setMessage("Please wait while we try to convert your points to peso.");
        }
        // The dialog was just created, so the null test always passes; the isFinishing check keeps
        // show() off a window that is closing.
        if (progressDialog != null && !isFinishing()) {
            progressDialog.show();
        }
        String operationMessage, endPoint;
        // The endpoint path and the wording of the error dialog both follow the same pointType
        // test as the progress message.
        if (pointType != null) {
            operationMessage = "Convert Stamps to Peso";
            endPoint = "stamps-to-peso";
        } else {
            operationMessage = "Convert Points to Peso";
            endPoint = "points-to-peso";
        }

        // The lambdas need an effectively final copy, because operationMessage is assigned in two
        // branches.
        String thisOperationMessage = operationMessage;
        // Only the peso amount is sent, as a plain string such as "3" rather than in exponent
        // form. The server works out the cost from productCode.
        CliqqAPI.getInstance().convertPointsToPeso(endPoint, productCode, addedPoints.toPlainString(),
                response -> {
                    try {
                        // Throws a CliqqException when the response is missing. That lands in the
                        // catch below, which dismisses the progress dialog and shows the
                        // exception's own dialog.
                        NoNetworkResponseException.validate(this, thisOperationMessage, response);
                        // Only a true result leads to the success flow; a false result leaves the
                        // screen as it is.
                        if (response.handle(this)) {
                            if (progressDialog != null && !isFinishing()) {
                                progressDialog.dismiss();
                            }
                            // Leading spaces matter here: points produce " point" plus the plural
                            // suffix, and the checks below test for " point" and " e-Stamp" to
                            // tell the two modes apart.
                            String reference = (pointType != null ? pointType + " e-Stamp" : " point") + BalanceUtils.isPlural(totalPointsAmount);
                            String completionMessage = "You successfully converted " + totalPointsAmount.toPlainString() + " " + reference + " into " + addedPoints.toPlainString() + " Wallet credit" + BalanceUtils.isPlural(addedPoints) + ".";
                            HashMap<String, Object> _eventMap = new HashMap<String, Object>();
                            NetcoreUtils netcoreUtils = new NetcoreUtils();
                            String dateTimeStamp = DateUtils.smtDateTimeFormat(new Date());
                            // Unlike clevertapEventHandler, these events send the amounts as
                            // floats. The points event carries no datetime entry.
                            if (reference.contains(" point")) {
                                _eventMap.put("total_points", (float) totalPointsAmount.floatValue());
                                _eventMap.put("total_amount", (float) addedPoints.floatValue());
                                netcoreUtils.trackEvent("Promo_ConvertP2P_new", _eventMap);
                            } else if (reference.contains(" e-Stamp")) {
                                _eventMap.put("total_stamps", (float) totalPointsAmount.floatValue());
                                _eventMap.put("total_amount", (float) addedPoints.floatValue());
                                _eventMap.put("datetime", dateTimeStamp);
                                netcoreUtils.trackEvent("Promo_ConvertStamps2Wallet_final", _eventMap);
                            }

                            // Dismissing the success dialog, by any means, opens the wallet screen
                            // with prev set to "points_to_peso".
                            Dialog responseDialog = DialogUtils.createInfoDialog(PointsToPesoActivity.this, "Successful Conversion", completionMessage);
                            if (responseDialog != null) {
                                responseDialog.setOnDismissListener(dialog -> {
                                    Intent intent = new Intent(PointsToPesoActivity.this, CliqqWalletActivity.class);
                                    intent.putExtra("prev", "points_to_peso");
                                    startActivity(intent);
                                });
                                responseDialog.show();
                            }
                        }
                    } catch (CliqqException e) {
                        if (progressDialog != null && !isFinishing()) {
                            progressDialog.dismiss();
                        }
                        DialogUtils.displayDialog(PointsToPesoActivity.this, e);
                    } catch (Exception e) {
                        if (progressDialog != null && !isFinishing()) {
                            progressDialog.dismiss();
                        }
                        e.printStackTrace();
                    }
                },
                error -> {
                    if (progressDialog != null && !isFinishing()) {
                        progressDialog.dismiss();
                    }
                    String errorTitle = thisOperationMessage + " Failed.";
                    String errorDialogMessage = "For some reason, you were not able to " + thisOperationMessage + ".";
                    // Only a CliqqVolleyError is reported to analytics. Other VolleyError types
                    // skip straight to the dialog choice below.
                    if (error instanceof CliqqVolleyError) {
                        CliqqVolleyError e = (CliqqVolleyError) error;
                        if (e.getDialogMessage() != null) {
                            errorDialogMessage = e.getDialogMessage();
                        }

                        // Rebuilt the same way as on success, so the same substring tests pick the
                        // mode. refrence_amount reads, for example, "30 point…" and
                        // conversionAmount "3 Wallet credit…", each with BalanceUtils's suffix.
                        String reference = (pointType != null ? pointType + " e-Stamp" : " point") + BalanceUtils.isPlural(totalPointsAmount);
                        String refrence_amount = totalPointsAmount.toPlainString() + " " + reference;
                        String conversionAmount = addedPoints.toPlainString() + " Wallet credit" + BalanceUtils.isPlural(addedPoints);

                        // The first two tests compare the raw server message exactly, ignoring
                        // case. The later ones search the message that will be shown. The first
                        // match decides the category passed as the third argument; a null category
                        // means an unclassified error.
                        if (reference.contains(" point")) { // points to peso
                            if ("Timeout for connection exceeded".equalsIgnoreCase(e.getDialogMessage())) {
                                ClevertapErrorHandlerService.clevertapEventErrorHandler(
                                        ClevertapErrorHandlerService.APP_PROMO_CONVERT_P2P_E,
                                        e.getDialogMessage(),
                                        "connection_timeout",
                                        null,
                                        null,
                                        refrence_amount,
                                        conversionAmount,
                                        null,
                                        null,
                                        null,
                                        null,
                                        getApplicationContext());
                            } else if ("Sorry an error occured. Please try again.".equalsIgnoreCase(e.getDialogMessage())) {
                                // Same report as the timeout case, tagged "down_server".
                                ClevertapErrorHandlerService.clevertapEventErrorHandler(
                                        ClevertapErrorHandlerService.APP_PROMO_CONVERT_P2P_E,
                                        e.getDialogMessage(),
                                        "down_server",
                                        null,
                                        null,
                                        refrence_amount,
                                        conversionAmount,
                                        null,
                                        null,
                                        null,
                                        null,
                                        getApplicationContext());
                            } else if (errorDialogMessage.contains("The network request failed. This might be caused by a down server, an unavailable endpoint, or no internet connection.")) {
                                // Matches a substring, so longer messages that contain this text
                                // are also tagged "internet_connection".
                                ClevertapErrorHandlerService.clevertapEventErrorHandler(
                                        ClevertapErrorHandlerService.APP_PROMO_CONVERT_P2P_E,
                                        errorDialogMessage,
                                        "internet_connection",
                                        null,
                                        null,
                                        refrence_amount,
                                        conversionAmount,
                                        null,
                                        null,
                                        null,
                                        null,
                                        getApplicationContext());
                            } else if (errorDialogMessage.contains("The receiver has reached the maximum number of transfers allowed for the day. Please email support@rewards.example for any query.")) {
                                // Both daily-limit messages, and any other message, go out with a
                                // null category and differ only in the message text.
                                ClevertapErrorHandlerService.clevertapEventErrorHandler(
                                        ClevertapErrorHandlerService.APP_PROMO_CONVERT_P2P_E,
                                        errorDialogMessage,
                                        null,
                                        null,
                                        null,
                                        refrence_amount,
                                        conversionAmount,
                                        null,
                                        null,
                                        null,
                                        null,
                                        getApplicationContext());
                            } else if (errorDialogMessage.contains("You have reached the maximum number of transfers allowed for the day. Please email support@rewards.example for any query.")) {
                                ClevertapErrorHandlerService.clevertapEventErrorHandler(
                                        ClevertapErrorHandlerService.APP_PROMO_CONVERT_P2P_E,
                                        errorDialogMessage,
                                        null,
                                        null,
                                        null,
                                        refrence_amount,
                                        conversionAmount,
                                        null,
                                        null,
                                        null,
                                        null,
                                        getApplicationContext());
                            } else {
                                ClevertapErrorHandlerService.clevertapEventErrorHandler(
                                        ClevertapErrorHandlerService.APP_PROMO_CONVERT_P2P_E,
                                        errorDialogMessage,
                                        null,
                                        null,
                                        null,
                                        refrence_amount,
                                        conversionAmount,
                                        null,
                                        null,
                                        null,
                                        null,
                                        getApplicationContext());
                            }
                        } else if (reference.contains(" e-Stamp")) { // e-Stamp to peso
                            // Stamp mode mirrors the points branches, with the stamp event
                            // constant. It also sends each case to FacebookEventHandlerService,
                            // where the category comes before the message rather than after it.
                            if ("Timeout for connection exceeded".equalsIgnoreCase(e.getDialogMessage())) {
                                ClevertapErrorHandlerService.clevertapEventErrorHandler(
                                        ClevertapErrorHandlerService.APP_PROMO_CONVERT_STAMPS2P_E,
                                        e.getDialogMessage(),
                                        "connection_timeout",
                                        null,
                                        null,
                                        refrence_amount,
                                        conversionAmount,
                                        null,
                                        null,
                                        null,
                                        null,
                                        getApplicationContext());

                                // Same event constant and amounts as the call above. Only the
                                // argument order of the category and message differs.
                                FacebookEventHandlerService.facebookErrorEventHandler(
                                        ClevertapErrorHandlerService.APP_PROMO_CONVERT_STAMPS2P_E,
                                        "connection_timeout",
                                        e.getDialogMessage(),
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        refrence_amount,
                                        conversionAmount,
                                        null,
                                        getApplicationContext());
                            } else if ("Sorry an error occured. Please try again.".equalsIgnoreCase(e.getDialogMessage())) {
                                ClevertapErrorHandlerService.clevertapEventErrorHandler(
                                        ClevertapErrorHandlerService.APP_PROMO_CONVERT_STAMPS2P_E,
                                        e.getDialogMessage(),
                                        "down_server",
                                        null,
                                        null,
                                        refrence_amount,
                                        conversionAmount,
                                        null,
                                        null,
                                        null,
                                        null,
                                        getApplicationContext());

                                FacebookEventHandlerService.facebookErrorEventHandler(
                                        ClevertapErrorHandlerService.APP_PROMO_CONVERT_STAMPS2P_E,
                                        "down_server",
                                        e.getDialogMessage(),
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        refrence_amount,
                                        conversionAmount,
                                        null,
                                        getApplicationContext());
                            } else if (errorDialogMessage.contains("The network request failed. This might be caused by a down server, an unavailable endpoint, or no internet connection.")) {
                                ClevertapErrorHandlerService.clevertapEventErrorHandler(
                                        ClevertapErrorHandlerService.APP_PROMO_CONVERT_STAMPS2P_E,
                                        errorDialogMessage,
                                        "internet_connection",
                                        null,
                                        null,
                                        refrence_amount,
                                        conversionAmount,
                                        null,
                                        null,
                                        null,
                                        null,
                                        getApplicationContext());

                                FacebookEventHandlerService.facebookErrorEventHandler(
                                        ClevertapErrorHandlerService.APP_PROMO_CONVERT_STAMPS2P_E,
                                        "internet_connection",
                                        errorDialogMessage,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        refrence_amount,
                                        conversionAmount,
                                        null,
                                        getApplicationContext());
                            } else if (errorDialogMessage.contains("The receiver has reached the maximum number of transfers allowed for the day. Please email support@rewards.example for any query.")) {
                                // Same pair of reports with no category, in the same form for the
                                // other limit message and the fallback below.
                                ClevertapErrorHandlerService.clevertapEventErrorHandler(
                                        ClevertapErrorHandlerService.APP_PROMO_CONVERT_STAMPS2P_E,
                                        errorDialogMessage,
                                        null,
                                        null,
                                        null,
                                        refrence_amount,
                                        conversionAmount,
                                        null,
                                        null,
                                        null,
                                        null,
                                        getApplicationContext());

                                FacebookEventHandlerService.facebookErrorEventHandler(
                                        ClevertapErrorHandlerService.APP_PROMO_CONVERT_STAMPS2P_E,
                                        null,
                                        errorDialogMessage,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        refrence_amount,
                                        conversionAmount,
                                        null,
                                        getApplicationContext());
                            } else if (errorDialogMessage.contains("You have reached the maximum number of transfers allowed for the day. Please email support@rewards.example for any query.")) {
                                ClevertapErrorHandlerService.clevertapEventErrorHandler(
                                        ClevertapErrorHandlerService.APP_PROMO_CONVERT_STAMPS2P_E,
                                        errorDialogMessage,
                                        null,
                                        null,
                                        null,
                                        refrence_amount,
                                        conversionAmount,
                                        null,
                                        null,
                                        null,
                                        null,
                                        getApplicationContext());

                                FacebookEventHandlerService.facebookErrorEventHandler(
                                        ClevertapErrorHandlerService.APP_PROMO_CONVERT_STAMPS2P_E,
                                        null,
                                        errorDialogMessage,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        refrence_amount,
                                        conversionAmount,
                                        null,
                                        getApplicationContext());
                            } else {
                                ClevertapErrorHandlerService.clevertapEventErrorHandler(
                                        ClevertapErrorHandlerService.APP_PROMO_CONVERT_STAMPS2P_E,
                                        errorDialogMessage,
                                        null,
                                        null,
                                        null,
                                        refrence_amount,
                                        conversionAmount,
                                        null,
                                        null,
                                        null,
                                        null,
                                        getApplicationContext());

                                FacebookEventHandlerService.facebookErrorEventHandler(
                                        ClevertapErrorHandlerService.APP_PROMO_CONVERT_STAMPS2P_E,
                                        null,
                                        errorDialogMessage,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        refrence_amount,
                                        conversionAmount,
                                        null,
                                        getApplicationContext());
                            }
                        }
                    }

                    // Any message that mentions activation, in any case, offers to open the wallet
                    // screen. Every other message gets a plain info dialog with the same title.
                    if (errorDialogMessage.toLowerCase().contains("activate")) {
                        AlertDialog.Builder customDialog = DialogUtils.createYesCancelDialog(PointsToPesoActivity.this,
                                errorTitle, errorDialogMessage, "Continue", "Cancel",
                                (dialog, which) -> {
                                    Intent intent = new Intent(PointsToPesoActivity.this, CliqqWalletActivity.class);
                                    intent.putExtra("prev", "points_to_peso");
                                    startActivityForResult(intent, 1);
                                    dialog.dismiss();
                                },
                                (dialog, which) -> {
                                    if (!isFinishing())
                                        dialog.cancel();
                                });
                        if (customDialog != null) {
                            Dialog _reallyActualDialog = customDialog.create();
                            if (_reallyActualDialog != null && !isFinishing())
                                _reallyActualDialog.show();
                        }
                    } else {
                        // A local dialog that hides the errorDialog field. It is not the one that
                        // closes the screen when dismissed.
                        Dialog errorDialog = DialogUtils.createInfoDialog(PointsToPesoActivity.this, errorTitle, errorDialogMessage);
                        if (errorDialog != null && !isFinishing())
                            errorDialog.show();
                    }
                });
    }

    /**
     * Loads the peso conversion offer. When nothing usable is stored yet, it blocks the screen
     * with a progress dialog and treats catalogue failures as fatal through errorListener. When an
     * offer is already stored, it shows that offer at once and refreshes in the background without
     * an error listener. Both paths store the new catalogue off the main thread and then query
     * again.
     */
    private void getConversionRate() {
        // With true, the query applies a stored offer but does not show the unavailable dialog.
        // Availability is only judged after the refresh.
        if (!query(true)) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Processing Details");
            progressDialog.setTitle("Please Wait");
            if (progressDialog != null && !isFinishing()) {
                progressDialog.show();
            }

            try {
                // The response listener runs on the main thread, so the database write is moved to
                // the thread pool. THREAD_POOL_EXECUTOR lets it run beside other AsyncTasks
                // instead of waiting in the serial queue.
                CliqqAPI.getInstance(this).getRewardsCatalog(getHelper(), new Response.Listener<OfferResponse>() {
                    @Override
                    public void onResponse(final OfferResponse response) {
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... voids) {
                                try {
                                    // A null response or a missing helper is reported through
                                    // errorListener as a 403 CliqqVolleyError. That dismisses the
                                    // progress dialog and shows errorDialog, which closes the
                                    // screen.
                                    if (response != null && getHelper() != null) {
                                        response.createOrUpdate(getHelper());
                                        return true;
                                    } else {
                                        // errorListener touches dialogs, so it is sent to the main
                                        // thread from this background thread.
                                        runOnUiThread(() -> errorListener.onErrorResponse(new CliqqVolleyError(403, "Null response. This could be caused by a failed Gson parsing.")));
                                        return false;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    crashlytics.log(e.getLocalizedMessage());
                                    runOnUiThread(() -> {
                                        if (progressDialog != null && !isFinishing()) {
                                            progressDialog.dismiss();
                                        }
                                        if (errorDialog != null && !isFinishing()) {
                                            errorDialog.show();
                                        }
                                    });
                                    return false;
                                }
                            }

                            @Override
                            protected void onPostExecute(Boolean response) {
                                super.onPostExecute(response);

                                try {
                                    // The inner isFinishing test repeats the outer one.
                                    if (progressDialog != null && !isFinishing() && !isCancelled()) {
                                        if (!isFinishing()) {
                                            progressDialog.dismiss();
                                        }
                                    }

                                    // Queries again with the new catalogue. When still no live
                                    // offer exists, it shows the unavailable dialog, but only if
                                    // the store step succeeded, so one failure never gets two
                                    // closing dialogs.
                                    if (!query(false)) {
                                        // If an offer is found but outside its dateLaunched to
                                        // displayUntil window, query shows the unavailable dialog
                                        // itself, because fullyVisible is false.
                                        if (response == true && notAvailableDialog != null && !isFinishing()) {
                                            if (!isFinishing()) {
                                                notAvailableDialog.show();
                                            }
                                        }
                                    }
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, errorListener);
            } catch (Exception e) {
                e.printStackTrace();
                crashlytics.log(e.getLocalizedMessage());
                if (progressDialog != null && !isFinishing()) {
                    progressDialog.dismiss();
                }
                if (errorDialog != null && !isFinishing()) {
                    errorDialog.show();
                }
            }
        } else {
            // A stored offer is already on screen, so this refresh stays silent. Failures are only
            // logged, and a null error listener is passed.
            try {
                CliqqAPI.getInstance(this).getRewardsCatalog(getHelper(), new Response.Listener<OfferResponse>() {
                    @Override
                    public void onResponse(final OfferResponse response) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                try {
                                    // A null response is simply skipped here, unlike the first
                                    // path.
                                    if (response != null && getHelper() != null) {
                                        response.createOrUpdate(getHelper());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    crashlytics.log(e.getLocalizedMessage());
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void response) {
                                super.onPostExecute(response);
                                // Here a missing offer always shows the unavailable dialog, which
                                // closes the screen when dismissed.
                                if (!query(false)) {
                                    if (notAvailableDialog != null && !isFinishing()) {
                                        if (!isFinishing()) {
                                            notAvailableDialog.show();
                                        }
                                    }
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, null);
            } catch (Exception e) {
                e.printStackTrace();
                crashlytics.log(e.getLocalizedMessage());
            }
        }
    }

    /**
     * True when the current time lies inside the stored window, with both ends counted as inside.
     * For example, an offer shown until noon is still available at exactly noon. Both dates must
     * be set first, since Date.before and Date.after reject a null argument with a
     * NullPointerException.
     */
    private boolean isAvailable() {
        Date currentDate = Calendar.getInstance().getTime();
        return (!currentDate.before(dateLaunched) && !currentDate.after(dateUntil));
    }

    /**
     * First stage of a conversion. It prices the current amount, asks for confirmation, and only
     * after the OK tap rechecks the stored balance before calling convertToPeso.
     */
    private void processPointsToPesoRequest() {
        String units, title, paymentType;

        try {
            // With conversionRate 10 and addedPoints 3, the cost is 30 points for ₱3.00. It is
            // zero only when the rate is zero, since the buttons keep addedPoints at one or more.
            totalPointsAmount = addedPoints.multiply(conversionRate);

            // A zero cost throws a CliqqException subtype, which the outer catch shows as a
            // dialog, and no confirmation appears.
            if (totalPointsAmount.compareTo(BigDecimal.ZERO) == 0) {
                throw new NonZeroArgumentException(this, "number of points");
            } else {
                units = "point(s)";
                title = "Convert Points to Peso";
                paymentType = "Points";
            }

            // Stamp mode overrides the points labels set just above. The payment type becomes the
            // stamp type name itself.
            if (pointType != null) {
                units = pointType + " e-Stamp(s)";
                title = "Convert Stamps to Peso";
                paymentType = pointType;
            }

            // A final copy, because the OK lambda below needs the units for its analytics message.
            final String confirmedUnits = units;
            final BreakdownDialog confirmationDialog = new BreakdownDialog();
            confirmationDialog.addCost("Cost", String.valueOf(totalPointsAmount));
            confirmationDialog.setDialogTitle(title);
            confirmationDialog.setPaymentType(paymentType);
            // The peso amount is shown to two decimals, rounding half up, so 3 is shown as ₱3.00.
            // The cost is shown as computed, for example 7.5 with a rate of 2.5.
            confirmationDialog.setDialogMessage("Are you sure you wish to use " + totalPointsAmount + " " + units + " to convert to ₱" + addedPoints.setScale(2, RoundingMode.HALF_UP) + " CLiQQ Pay credits?");
            // The dialog is dismissed before the balance check, so any error dialog or snackbar
            // that follows appears on a bare screen.
            confirmationDialog.setOkListener(v -> {
                confirmationDialog.dismissAllowingStateLoss();

                try {

                    // Points mode uses the stored total points; stamp mode uses the stored balance
                    // for that stamp type. Both are read from the local database, not from the
                    // server.
                    BigDecimal balance1 = Rewards.getTotalPoints(getHelper());
                    InsufficientFundsException.FundsType balanceType1 = InsufficientFundsException.FundsType.Points;

                    if (pointType != null) {
                        balance1 = Rewards.getMyBalance(getHelper(), pointType);
                        balanceType1 = InsufficientFundsException.FundsType.Estamps;
                    }

                    // Both balance and cost are compared as numbers, so 30 and 30.0 count as equal
                    // and pass.
                    if (balance1.compareTo(totalPointsAmount) < 0) {
                        FacebookEventHandlerService.facebookErrorEventHandler(
                                "App_Promo_ConvertStamp2P_E",
                                null,
                                "Insufficient balance",
                                null,
                                null,
                                null,
                                null,
                                null,
                                totalPointsAmount + " " + confirmedUnits,
                                "₱ " + addedPoints.setScale(2, RoundingMode.HALF_UP),
                                null,
                                getApplicationContext());
                        // Thrown inside the lambda. The catch below shows it, not the outer one,
                        // because the outer try has already finished by the time OK is tapped.
                        throw new InsufficientFundsException(this, balanceType1, totalPointsAmount);
                    }

                    convertToPeso();
                } catch (CliqqException ce) {
                    DialogUtils.displayDialog(PointsToPesoActivity.this, ce);
                } catch (Exception e) {
                    // Any other failure is shown as a snackbar, anchored on the points view, with
                    // the exception's message.
                    Snackbar.make(tv_purchasePoints, e.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            });
            // The same feature type is set in both modes.
            final String featureType = "Stamps to Peso";
            confirmationDialog.setFeatureType(featureType);
            confirmationDialog.show(getSupportFragmentManager(), title);
        } catch (CliqqException ce) {
            DialogUtils.displayDialog(this, ce);
        } catch (Exception e) {
            Snackbar.make(tv_purchasePoints, e.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Looks for the newest Offer linked to a RequiredPoints row named "Peso" that is launched by
     * now and not yet past displayUntil or dateExpired. It applies that offer on the UI thread.
     * The query runs on the calling thread, and the return value only tells whether an offer was
     * found. It is false on any exception, for example when the helper is null.
     */
    private boolean query(boolean fullyVisible) {
        try {
            OrmLiteSqliteOpenHelper helper = getHelper();
            QueryBuilder offerQueryBuilder = helper.getDao(Offer.class).queryBuilder();
            Where offerWhere = offerQueryBuilder.where();
            // The subquery's where clause limits the RequiredPoints rows to name "Peso". Its id
            // column later feeds the IN filter on the offers.
            QueryBuilder scoreQueryBuilder = helper.getDao(RequiredPoints.class).queryBuilder();
            Where scoreWhere = scoreQueryBuilder.where();
            scoreWhere.eq("name", "Peso");

            // Runs the subquery once just to see if any Peso row exists. Without one, it returns
            // false before querying the offers at all.
            if (scoreQueryBuilder.query().size() > 0) {
                Date currentDate = Calendar.getInstance().getTime();
                // All four conditions must hold. dateLaunched uses less-or-equal and the two end
                // dates use greater-or-equal, so an offer that starts or ends at this exact moment
                // still matches.
                offerWhere.and(offerWhere.in("requiredPoints_id", scoreQueryBuilder.selectColumns("id")),
                        offerWhere.le("dateLaunched", currentDate),
                        offerWhere.ge("displayUntil", currentDate),
                        offerWhere.ge("dateExpired", currentDate));
                // Descending createdDate, so index 0 below is the most recently created offer that
                // matches.
                offerQueryBuilder.orderBy("createdDate", false);
                final List<Offer> list = offerQueryBuilder.query();

                if (list.size() > 0) {
                    // Called from the main thread, this runs at once. Called from a background
                    // thread, it is queued, and the method returns true before the offer has been
                    // applied.
                    runOnUiThread(() -> {
                        setupDetails(list.get(0));
                        // Dates are read only after setupDetails has copied them from the chosen
                        // offer. The database filter uses displayUntil as well, so this mainly
                        // catches offers that ran out since the query.
                        if (!fullyVisible && !isAvailable()) {
                            if (notAvailableDialog != null) {
                                notAvailableDialog.show();
                            }

                        }
                    });

                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            crashlytics.log(e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Copies the offer's rate, window, texts and code into this screen. Every null text or date is
     * skipped, so an earlier value stays in place. Expects the offer and its RequiredPoints to be
     * non-null, which is why stamp mode needs the "reward" extra.
     */
    private void setupDetails(Offer offer) {
        // The displayed amounts are redrawn right after the rate changes, so the points figure
        // never shows a value computed with the old rate.
        conversionRate = offer.getRequiredPoints().getCurrentCost();
        updateConversionUI();

        if (offer.getDateLaunched() != null) {
            dateLaunched = offer.getDateLaunched();
        }

        if (offer.getDisplayUntil() != null) {
            dateUntil = offer.getDisplayUntil();
        }

        if (offer.getDescription() != null) {
            tv_activityTitle.setText(StringUtils.fromHtml(offer.getDescription()));
        }

        if (offer.getHighlight() != null) {
            tv_highlight.setText(StringUtils.fromHtml(offer.getHighlight()));
        }

        if (offer.getFineprint() != null) {
            tv_finePrint.setText(StringUtils.fromHtml(offer.getFineprint()));
        }

        // Unlike the other fields this is assigned without a null check, so a null code replaces
        // the default.
        productCode = offer.getCode();
    }

    /**
     * Shows the cost, for example 3 × 2.5 as 7.5, and the peso amount rounded half up to two
     * decimals, 3.00. A zero amount clears only the peso text and leaves the last points value on
     * screen.
     */
    private void updateConversionUI() {
        if (addedPoints.compareTo(BigDecimal.ZERO) != 0) {
            tv_purchasePoints.setText(String.valueOf(addedPoints.multiply(conversionRate)));
            tv_purchasePeso.setText(String.valueOf(addedPoints.setScale(2, RoundingMode.HALF_UP)));
        } else {
            tv_purchasePeso.setText("");
        }
    }

    /**
     * Replaces whatever is in the container and tags the fragment with its simple class name.
     * commitAllowingStateLoss lets this run even after the state has been saved. Nothing is
     * committed while the activity is finishing, and any exception is only printed.
     */
    public void addFragment(Fragment fragment, int resId) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(resId, fragment, fragment.getClass().getSimpleName());

            if (!isFinishing()) {
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 1 comes only from the activation dialog in convertToPeso. On RESULT_OK the
     * conversion is sent again with the same amount and cost, without a new confirmation or
     * balance check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                convertToPeso();
            }
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_points_to_peso);
        initializeAppBar(this);

        try {
            // A missing or wrongly typed extra is caught and printed, leaving reward or pointType
            // null. A null pointType means the screen runs in points mode.
            Intent intent = getIntent();
            if (intent != null) {
                reward = (Offer) intent.getSerializableExtra("reward");

                Bundle extras = intent.getExtras();

                if (extras != null) {
                    pointType = extras.getString("pointType");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stamp mode shows the e-stamp card and passes the stamp type on as a fragment argument.
        // Points mode shows the rewards card. Both share the activity's swipe-refresh layout.
        if (pointType != null) {
            FragmentEstampCard fragConfirmation = new FragmentEstampCard();
            fragConfirmation.setswipeRefreshLayout(layout_swipeRefreshLayout);
            Bundle b = new Bundle();
            b.putString("pointType", pointType);
            fragConfirmation.setArguments(b);
            addFragment(fragConfirmation, R.id.fragment_rewards_card);
        } else {
            try {
                FragmentRewardsCard fragConfirmation = new FragmentRewardsCard();
                fragConfirmation.setswipeRefreshLayout(layout_swipeRefreshLayout);
                addFragment(fragConfirmation, R.id.fragment_rewards_card);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // These views must be found before onResume, because setupDetails and updateConversionUI
        // write to them there.
        tv_activityTitle = findViewById(R.id.tv_activity_title);
        tv_highlight = findViewById(R.id.tv_highlight);
        tv_finePrint = findViewById(R.id.tv_fineprint);
        tv_purchasePeso = findViewById(R.id.tv_purchasePeso);
        tv_purchasePoints = findViewById(R.id.tv_purchasePoints);

        // Each step adds one peso, but only if the balance covers the new cost. With rate 10,
        // amount 4 and balance 45, the next step needs 50, so the amount stays at 4. The lambda is
        // handed to RepeatListener with the two timing values.
        Button addPts = findViewById(R.id.btn_addPts);
        if (addPts != null) {
            addPts.setOnTouchListener(new RepeatListener(400, 100, v -> {
                if (addedPoints != null) {
                    BigDecimal nextValue = addedPoints.add(BigDecimal.ONE);
                    BigDecimal nextPointsValue = nextValue.multiply(conversionRate);

                    try {
                        BigDecimal balance = BigDecimal.ZERO;

                        if (pointType != null) {
                            balance = Rewards.getMyBalance(getHelper(), pointType);
                        } else {
                            // Points mode reads the cached "rewards_balance" string. If that value
                            // is missing or not a number, the constructor throws, the catch below
                            // prints it, and the amount does not change.
                            balance = new BigDecimal(CacheManager.get("rewards_balance"));
                        }

                        // Covers a null from getMyBalance, so the comparison below can run; a zero
                        // balance then blocks every increase.
                        if (balance == null) {
                            balance = BigDecimal.ZERO;
                        }

                        if (balance.compareTo(nextPointsValue) >= 0) {
                            addedPoints = nextValue;
                            updateConversionUI();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }));
        }

        Button subtractPts = findViewById(R.id.btn_deductPts);
        if (subtractPts != null) {
            subtractPts.setOnTouchListener(new RepeatListener(400, 100, v -> {
                // One is the lowest value allowed, so the amount never drops to zero through this
                // button.
                if (addedPoints != null && addedPoints.compareTo(BigDecimal.ONE) > 0) {
                    addedPoints = addedPoints.subtract(BigDecimal.ONE);
                    updateConversionUI();
                }
            }));
        }

        // Confirmation, balance check and sending all start from processPointsToPesoRequest.
        Button convert = findViewById(R.id.btn_convert);
        convert.setOnClickListener(v -> {
            processPointsToPesoRequest();
        });
    }

    /**
     * Runs on every return to the screen. It recreates both closing dialogs, so the listeners set
     * on the latest ones are always current. It then loads the offer again: from the intent in
     * stamp mode, or from the catalogue in points mode.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Dismissing this dialog always closes the screen, so it is only shown when no live offer
        // is left.
        notAvailableDialog = DialogUtils.createInfoDialog(this, "Service Unavailable", "This service is not available at the moment.");
        if (notAvailableDialog != null) {
            notAvailableDialog.setOnDismissListener(dialog -> finish());
        }

        errorDialog = DialogUtils.createInfoDialog(this, "Error", "An error has occured. Please connect to Internet or Reset Cache.");
        if (errorDialog != null) {
            errorDialog.setOnDismissListener(dialog -> finish());
        }

        if (pointType != null) {
            TextView tv_currency_label = (TextView) findViewById(R.id.tv_currency_label);
            tv_currency_label.setText("E-Stamps to be converted");
            // Stamp mode takes its rate, window and texts straight from the passed-in offer and
            // never queries the catalogue. Without a "reward" extra, setupDetails receives null.
            setupDetails(reward);
        } else {
            getConversionRate();
        }
    }

    /**
     * Used for catalogue failures while no offer is stored. It records the error, dismisses any
     * progress dialog, and shows errorDialog, whose dismissal closes the screen.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            crashlytics.recordException(error);

            if (progressDialog != null && !isFinishing()) {
                progressDialog.dismiss();
            }
            if (errorDialog != null && !isFinishing()) {
                errorDialog.show();
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();

        // onResume asks for the catalogue again.
        CliqqAPI.cancel(GetRewardsCatalogRequest.class, this);
    }

    /**
     * Pending conversion requests tied to this activity are cancelled only when the activity is
     * destroyed, before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        // A conversion runs on while the screen is stopped, so its result is still shown.
        CliqqAPI.cancel(ConvertPointsToPesoRequest.class, this);
        super.onDestroy();
    }
}
