/*
 * Shows the details of a lotto-style reward that arrives in the "reward" intent extra. It reloads
 * the reward and its required points from the local database and renders the reward's highlight
 * and fine print as HTML. One click handler serves three controls: close the screen, open the
 * entries list, or start play. Play compares the current time with the reward's display-until
 * date. After that date an info dialog appears; otherwise a progress dialog shows while the lotto
 * mechanics are fetched, and the returned button count goes with the reward to the entry-creation
 * screen.
 */
package com.soldevex.loyalty.screens.rewards.lotto;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.RequiredPoints;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.MainActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.StringUtils;
import com.soldevex.loyalty.tools.TagHandler;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.response.lotto.GetLottoMechanicsResponse;

import java.util.Calendar;
import java.util.Date;

import libs.mjn.prettydialog.PrettyDialog;

import me.grantland.widget.AutofitTextView;

public class LottoRewardDetailsActivity extends CliqqActivity implements View.OnClickListener {
    /**
     * A shared static instance, used here only to log the missing-reward case before redirecting.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private Button btn_play_now;
    private Button btn_view_entries;
    private ImageButton ib_close;
    /**
     * The reward taken from the "reward" extra and then refreshed from the database; click
     * handling reads its display-until date and forwards it to the entry screen.
     */
    private Offer reward;

    @Override
    public void onClick(View view) {
        try {
            // Views are matched with equals against the fields bound in onCreate, so a click from
            // any other view falls through with no action.
            if (view.equals(btn_play_now)) {
                Date currentDate = Calendar.getInstance().getTime();
                // Example: with display-until at 8:00 PM, a tap at 8:01 PM shows the ended dialog.
                // A tap at exactly 8:00 PM is not "after", so it counts as ongoing.
                if (currentDate.after(reward.getDisplayUntil())) {
                    // Lotto period has ended
                    PrettyDialog prettyDialog = new PrettyDialog(this);
                    prettyDialog.setTitle("LoadTo has ended.")
                            .setMessage("Click View Entries to see if you won in the last draw.")
                            .setTitleColor(R.color.gray)
                            .setMessageColor(R.color.gray)
                            .setIcon(R.drawable.pdlg_icon_info, R.color.yellow, () -> { })
                            .addButton(
                                    "OK",
                                    R.color.pdlg_color_black,
                                    R.color.cliqqwifi_primary,
                                    prettyDialog::dismiss
                            );

                    // Showing a dialog on a finishing activity would fail, so the show is skipped
                    // then.
                    if (!isFinishing()) {
                        prettyDialog.show();
                    }
                } else {
                    // Lotto is ongoing
                    // Pre-requisite: check lotto mechanic to get numberOfButtons

                    ProgressDialog dialog = new ProgressDialog(LottoRewardDetailsActivity.this);
                    dialog.setTitle("Analyzing your data");
                    dialog.setMessage("Please wait...");
                    dialog.setCancelable(false);
                    // The spinner is shown only while the activity is not finishing and CliqqApp
                    // reports it visible; otherwise the request still runs, just without a
                    // spinner.
                    if (!isFinishing() && CliqqApp.isActivityVisible()) {
                        dialog.show();
                    }

                    // The progress dialog is dismissed before branching, so both the success path
                    // and the error dialog below leave no spinner behind. The dismiss is skipped
                    // if the activity is finishing.
                    Response.Listener<GetLottoMechanicsResponse> listener = response -> {
                        if (!isFinishing() && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        // Proceed to entry creation view.
                        if (response.numberOfButtons != null && CliqqApp.isActivityVisible()) {
                            Intent intent = new Intent(LottoRewardDetailsActivity.this, CreateNewLottoEntry.class);
                            intent.putExtra("data", reward);
                            // The entry screen receives the reward under "data" and the button
                            // count under "numberOfButtons".
                            intent.putExtra("numberOfButtons", response.numberOfButtons);
                            startActivity(intent);
                        } else {
                            // Reached when the response has no numberOfButtons, and also when the
                            // app is not visible, so a hidden app gets an error dialog rather than
                            // a new screen.
                            DialogUtils.displayDialog(LottoRewardDetailsActivity.this, "Error", "Sorry, an error occurred. Please try again.");
                        }
                    };

                    // Unlike the success listener, this one shows the error dialog before it
                    // dismisses the spinner, and it catches any exception thrown by that work.
                    Response.ErrorListener errorListener = error -> {
                        try {
                            Dialog d = DialogUtils.createErrorDialog(LottoRewardDetailsActivity.this, "Error", error);
                            if (d != null && !isFinishing()) {
                                d.show();
                            }
                            if (!isFinishing() && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    };

                    // The request is asynchronous: the click handler returns at once, and one of
                    // the two listeners runs later.
                    CliqqAPI.getInstance(getApplicationContext()).getLottoMechanics(listener, errorListener);
                }
            } else if (view.equals(btn_view_entries)) {
                // The entries screen is opened with no extras.
                Intent intent = new Intent(this, AccountLottoEntries.class);
                startActivity(intent);
            } else if (view.equals(ib_close)) {
                finish();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lotto_reward_details);
        initializeAppBar(this);
        // Read back as a serializable Offer; a missing extra gives null.
        reward = (Offer) getIntent().getSerializableExtra("reward");

        // With no reward, the user is sent to the main activity, and the return stops onCreate
        // before any view is bound.
        if (reward == null) {
            try {
                Log.e(getClass().getSimpleName(), "NullPointerException. Reward was found to be null.");
                crashlytics.log(getClass().getSimpleName() + " - NullPointerException. Reward was found to be null, move user back to main activity.");
                MainActivity.start(this);
                return;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Reloads the reward and its nested RequiredPoints through the database helper's DAOs
            // so the screen uses the stored values. A failure here is only printed, and the copy
            // from the intent is used as it is.
            getHelper().getDao(Offer.class).refresh(reward);
            getHelper().getDao(RequiredPoints.class).refresh(reward.getRequiredPoints());
        } catch (Exception e) {
            e.printStackTrace();
        }

        btn_play_now = (Button) findViewById(R.id.btn_play_now);
        btn_view_entries = (Button) findViewById(R.id.btn_view_entries);
        ib_close = (ImageButton) findViewById(R.id.ib_close);
        AutofitTextView tv_highlight = (AutofitTextView) findViewById(R.id.tv_highlight);
        AutofitTextView tv_fineprint = (AutofitTextView) findViewById(R.id.tv_fineprint);
        TagHandler tagHandler = new TagHandler();

        // Highlight and fine print are HTML strings converted with the TagHandler. A null view or
        // a null reward skips that text, and any exception in this block also skips attaching the
        // click listeners.
        try {
            if (tv_highlight != null && reward != null) {
                tv_highlight.setText(StringUtils.fromHtml(reward.getHighlight(), tagHandler));
            }
            if (tv_fineprint != null && reward != null) {
                tv_fineprint.setText(StringUtils.fromHtml(reward.getFineprint(), tagHandler));
            }

            btn_play_now.setOnClickListener(this);
            btn_view_entries.setOnClickListener(this);
            ib_close.setOnClickListener(this);
        } catch (Exception e) {
        }

        // INVISIBLE rather than GONE keeps the hidden play button's space in the layout.
        if (!reward.getIsRedeemable()) btn_play_now.setVisibility(View.INVISIBLE);
    }
}
