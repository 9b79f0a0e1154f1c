/*
 * This is not a fragment but a helper that drives AlertDialogs. Constructing it sends the deals
 * check at once, so creating one may show the offer. Accepting the offer runs redeem, which shows
 * a progress dialog, sends the redeem request and, on either reply, clears the progress before
 * showing a result. The dialog field holds the offer or the last alert passed to show; a dialog
 * raised by displayDialog is not tracked, so dismissAllDialog cannot close that one.
 */
package com.soldevex.loyalty.Fragments.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Models.DailyDeals.RedeemedDeals;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.Date;

/**
 * The home tab's daily deal. On creation it asks the server for the account's deals; when a deal
 * is active and none was taken today, it offers it (dialog). Opening it redeems the deal the
 * server draws (points, a reward, WiFi data or no deal), keeps it in RedeemedDeals, shows what it
 * gave and tells the listener, so that the home tab reloads the balances.
 */
public class DailyDealsDialog {

    /**
     * The shared title of the offer, progress, no-deal and error dialogs.
     */
    private static final String TITLE = "Daily Deals";

    public AlertDialog dialog;
    private ProgressDialog progressDialog;
    private final Context context;
    private final DatabaseHelper helper;
    private final Response.Listener<Boolean> listener;

    public DailyDealsDialog(Context context, DatabaseHelper helper, Response.Listener<Boolean> listener) {
        this.context = context;
        this.helper = helper;
        this.listener = listener;
        CliqqAPI.getInstance(context).getDailyDealsBatchDeals(response -> {
            // Boolean.FALSE.equals makes a null hasDealtToday count as not eligible, as do a null
            // response and zero active deals; request errors are only printed, so the user sees
            // nothing.
            if (response != null && response.activeDeals > 0 && Boolean.FALSE.equals(response.hasDealtToday)) {
                AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(context, TITLE,
                        "You have a deal waiting for you today. Open it now?", "Open", "Later",
                        (d, which) -> redeem(), null);
                // createYesCancelDialog may return null, and then no offer is shown.
                if (builder != null) {
                    dialog = builder.show();
                }
            }
        }, Throwable::printStackTrace);
    }

    private void redeem() {
        progressDialog = ProgressDialog.show(context, TITLE, "Please wait...");
        CliqqAPI.getInstance(context).redeemDailyDeals(response -> {
            dismissProgress();
            try {
                // handle(context) decides success. It may throw CliqqException, which is caught
                // below and shown through displayDialog.
                if (response != null && response.handle(context)) {
                    // The draw may give no deal (type "NO DEAL"); POINTS, REWARD and WIFI give one.
                    boolean noDeal = "NO DEAL".equals(response.type);
                    show(DialogUtils.createInfoDialog(context, noDeal ? TITLE : "Congratulations!",
                            (noDeal ? "No deal today." : "You got " + response.name + ".")
                            + (response.description != null ? "\n" + response.description : "")));
                    // The listener is told before the deal is saved, and a failed save never
                    // reaches it.
                    listener.onResponse(true);
                    // The stored row records only the deal type and the current time.
                    saveRedeemedDeal(response.type);
                } else {
                    // A null response gets a fixed apology; otherwise the server's own message is
                    // shown.
                    show(DialogUtils.createInfoDialog(context, TITLE, response != null ? response.message
                            : "Sorry, your deal could not be opened. Please try again."));
                }
            } catch (CliqqException e) {
                DialogUtils.displayDialog(context, e);
            }
        }, error -> {
            dismissProgress();
            show(DialogUtils.createErrorDialog(context, TITLE, error));
        });
    }

    private void saveRedeemedDeal(String type) {
        try {
            RedeemedDeals deal = new RedeemedDeals();
            deal.setType(type);
            deal.setDateCreated(new Date());
            // Database errors are printed and swallowed, so the result already shown stays as it
            // is.
            helper.getDao(RedeemedDeals.class).create(deal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void show(AlertDialog alertDialog) {
        // The field is assigned even when the alert is null, and dismissAllDialog then has nothing
        // to close.
        dialog = alertDialog;
        if (dialog != null) {
            dialog.show();
        }
    }

    public void dismissAllDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
