/*
 * Lays out the picked numbers as a row of fixed-size badges, then on Submit shows a progress
 * dialog and sends the entry. One listener takes both outcomes of the request: it always dismisses
 * the progress dialog first, then either runs entrySubmitted or shows an error. The progress
 * dialog is the state shared between submit and the listener. entrySubmitted refreshes the account
 * and, when its dialog is dismissed, rebuilds the back stack.
 */
package com.soldevex.loyalty.screens.rewards.lotto;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.volley.VolleyError;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Listeners.RefreshAccountListener;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.rewards.RewardsCatalogActivity;
import com.soldevex.loyalty.screens.utils.DataActivity;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.util.ArrayList;

/**
 * Last step of a lotto entry: shows the numbers picked in CreateNewLottoEntry (extra "entries")
 * for the lotto reward (extra "reward"). Submit sends them as one comma-separated entry, the form
 * AccountLottoEntries reads back; Edit returns to the picker.
 */
public class VerifyNewLottoEntry extends DataActivity {

    private Offer reward;
    private ArrayList<Integer> entries;
    private ProgressDialog progressDialog;

    /**
     * A single instance serves as both the success and the error listener of the request.
     */
    private final ResponseListenerAdapter<MessageResponse> submitListener = new ResponseListenerAdapter<MessageResponse>() {
        @Override
        public void onReceiveResponse(MessageResponse response) {
            dismissProgress();
            try {
                // Success needs both handle to return true and status 0; anything else shows the
                // server's message, and a CliqqException from handle is shown as its own dialog.
                if (response.handle(VerifyNewLottoEntry.this) && response.status == 0) {
                    entrySubmitted();
                } else {
                    DialogUtils.displayDialog(VerifyNewLottoEntry.this, "Error", response.message);
                }
            } catch (CliqqException e) {
                DialogUtils.displayDialog(VerifyNewLottoEntry.this, e);
            }
        }

        @Override
        public void onReceiveErrorResponse(VolleyError error) {
            dismissProgress();
            Dialog dialog = DialogUtils.createErrorDialog(VerifyNewLottoEntry.this, "Error", error);
            // No dialog is shown when none was created or the screen is already closing.
            if (dialog != null && !isFinishing()) {
                dialog.show();
            }
        }
    };

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_new_lotto_entry);
        initializeAppBar(this);

        reward = (Offer) getIntent().getSerializableExtra("reward");
        entries = (ArrayList<Integer>) getIntent().getSerializableExtra("entries");
        // Without both extras there is nothing to show or send, so the screen closes.
        if (reward == null || entries == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.tv_title)).setText(reward.getOfferTitle());
        LinearLayout layout = findViewById(R.id.layout_entries);
        for (int i = 0; i < entries.size(); i++) {
            TextView entry = new TextView(this);
            // Each badge is a square of the _50sdp dimension, with 8 pixels of margin on each
            // side.
            int size = (int) getResources().getDimension(R.dimen._50sdp);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(8, 0, 8, 0);
            entry.setLayoutParams(params);
            entry.setGravity(Gravity.CENTER);
            entry.setText(String.valueOf(entries.get(i)));
            entry.setTextColor(getResources().getColor(R.color.lotto_fineprint));
            // The same faces as the picker's strip: the given number, then alternating picks.
            if (entries.get(i) == reward.getGivenNumber()) {
                entry.setBackgroundResource(R.drawable.lotto_given_button);
            } else {
                // Picks at even indexes (0, 2, …) get the even face, the others the odd face.
                entry.setBackgroundResource(i % 2 == 0 ? R.drawable.lotto_selected_even_button : R.drawable.lotto_selected_odd_button);
            }
            layout.addView(entry);
        }

        // Edit only closes this screen; nothing is sent.
        findViewById(R.id.btn_edit).setOnClickListener(v -> finish());
        findViewById(R.id.btn_submit).setOnClickListener(v -> submit());
    }

    private void submit() {
        // Kept in the field so the listener can dismiss it whichever callback arrives.
        progressDialog = ProgressDialog.show(this, "Submitting your entry", "Please wait...");
        // The wrapper's parameters are named numbers and email, but its request takes the reward
        // code first and the game entry second.
        CliqqAPI.getInstance(getApplicationContext()).submitLottoEntry(reward.getCode(),
                TextUtils.join(",", entries), submitListener, submitListener);
    }

    /**
     * The entry is kept: the balance is refreshed (an entry may cost points) and, once the user
     * has read the message, the lotto screens close and the entries list opens.
     */
    private void entrySubmitted() {
        // A failed refresh is only printed; the confirmation below still shows.
        try {
            RefreshAccountListener refresh = new RefreshAccountListener(getHelper());
            CliqqAPI.getInstance(getApplicationContext()).getAccountDetails(refresh, refresh);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Dialog dialog = DialogUtils.createInfoDialog(this, "Entry submitted",
                "Your lucky numbers " + TextUtils.join(", ", entries) + " are in. Good luck!");
        // Without a dialog, or while closing, the navigation below never runs and this screen
        // stays where it is.
        if (dialog == null || isFinishing()) {
            return;
        }
        dialog.setOnDismissListener(d -> {
            Intent catalog = new Intent(this, RewardsCatalogActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings a catalogue already in the stack to the front and
            // closes the screens above it, the lotto screens among them; the entries list is then
            // opened on top.
            catalog.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(catalog);
            startActivity(new Intent(this, AccountLottoEntries.class));
            finish();
        });
        dialog.show();
    }

    private void dismissProgress() {
        // Dismisses only a dialog that is still showing, and not once the activity is finishing.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }
}
