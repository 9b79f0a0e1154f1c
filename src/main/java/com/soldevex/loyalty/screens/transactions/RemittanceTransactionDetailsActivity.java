/*
 * Shows one remittance transaction passed in through the "remittanceTransaction" intent extra:
 * receiver and sender names and mobiles, amount, service fee, their total, creation and expiry
 * dates, and a coloured status line. onCreate fills the views and, when the transaction has a
 * status, records its payment ID as barcode and "sevenconnect" as the selection passed on by the
 * view-transactions button. onResume then puts a fresh FragmentBarcode in place each time, and
 * getBarcodeData, from the BarcodeDataHolder interface, supplies the barcode value. onCreate runs
 * before onResume, so the barcode field is set before the first barcode fragment is committed.
 * Going back closes the screen and sends an in-app broadcast.
 */
package com.soldevex.loyalty.screens.transactions;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Fragments.utils.FragmentBarcode;
import com.soldevex.loyalty.Models.History.RemittanceTransactions;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.BarcodeDataHolder;
import com.soldevex.loyalty.screens.history.ViewTransactionsActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RemittanceTransactionDetailsActivity extends CliqqActivity implements BarcodeDataHolder {

    /**
     * Crashlytics handle; used here to log the message of exceptions caught while setting up the
     * button and the title.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Payment ID taken from the transaction in onCreate. It stays null when the transaction has no
     * status, in which case getBarcodeData fills it from the "barcode" extra.
     */
    private String barcode;

    /**
     * Reassigned in getBarcodeData; the click handler declares its own local intent, so this field
     * is never the one started.
     */
    private Intent intent;
    private RemittanceTransactions remittanceTransactions;

    /**
     * Passed as "selected" to ViewTransactionsActivity. It is set to "sevenconnect" only when the
     * transaction has a status, so otherwise null is passed.
     */
    private String selected;

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the barcode fragment on every resume so it reflects the current barcode value.
        displayBarcode();
    }

    @Override
    public void
    onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_remittance_transaction_details_v1);
        initializeAppBar(this);

        TextView tv_first_field = findViewById(R.id.tv_first_field);
        TextView tv_second_field = findViewById(R.id.tv_second_field);
        TextView tv_third_field = findViewById(R.id.tv_third_field);
        TextView tv_fourth_field = findViewById(R.id.tv_fourth_field);
        TextView tv_fifth_field = findViewById(R.id.tv_fifth_field);
        TextView tv_sixth_field = findViewById(R.id.tv_sixth_field);
        TextView tv_seventh_field = findViewById(R.id.tv_seventh_field);
        TextView tv_eighth_field = findViewById(R.id.tv_eighth_field);
        TextView tv_transaction_status = findViewById(R.id.tv_transaction_status);
        TextView tv_valid_until = findViewById(R.id.tv_valid_until);
        TextView tv_amount = findViewById(R.id.tv_amount);

        intent = getIntent();

        // A missing extra leaves remittanceTransactions null. Every field then keeps its layout
        // default, but the button setup below still runs.
        if (intent.getSerializableExtra("remittanceTransaction") != null) {
            remittanceTransactions = (RemittanceTransactions) intent.getSerializableExtra("remittanceTransaction");
        }

        if (remittanceTransactions != null) {

            // The first field always shows this fixed label for remittance transactions.
            tv_first_field.setText("Pera Padala");

            // One formatter serves both the expiry and the creation date: English month
            // abbreviation, two-digit day, four-digit year, then a 12-hour time with AM/PM. It is
            // pinned to GMT+8 whatever the device time zone is.
            DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy h:mm a", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            if (remittanceTransactions.getExpiryDate() != null) {
                tv_valid_until.setText(dateFormat.format(remittanceTransactions.getExpiryDate()));
            }

            // The last name is added only after a first name; a last name with no first name is
            // never shown. The same holds for the sender below.
            if (remittanceTransactions.getReceiverFirstName() != null) {
                String name = remittanceTransactions.getReceiverFirstName();
                tv_second_field.setText(name);
                if (remittanceTransactions.getReceiverLastName() != null) {
                    tv_second_field.setText(name + " " + remittanceTransactions.getReceiverLastName());
                }
            }
            if (remittanceTransactions.getReceiverMobile() != null) {
                tv_third_field.setText(remittanceTransactions.getReceiverMobile());
            }
            if (remittanceTransactions.getSenderFirstName() != null) {
                String name = remittanceTransactions.getSenderFirstName();
                tv_fourth_field.setText(name);
                if (remittanceTransactions.getSenderLastName() != null) {
                    tv_fourth_field.setText(name + " " + remittanceTransactions.getSenderLastName());
                }
            }
            if (remittanceTransactions.getSenderMobile() != null) {
                tv_fifth_field.setText(remittanceTransactions.getSenderMobile());
            }

            if (remittanceTransactions.getAmount() != null) {
                // The plain string form is parsed to a double and printed with two decimals in US
                // locale, so the separator is always a dot. For example "1500" becomes "1500.00",
                // shown after the peso symbol and a space.
                String amount = remittanceTransactions.getAmount().toPlainString();
                if (amount != null && amount.length() > 0) {
                    Double value = Double.parseDouble(amount);
                    tv_sixth_field.setText(getResources().getString(R.string.peso_symbol) + " "
                            + String.format(Locale.US, "%.2f", value));

                }
            }

            if (remittanceTransactions.getServiceFee() != null) {
                // Formatted the same way as the amount, for example "25" shows as "25.00".
                String serviceFee = remittanceTransactions.getServiceFee().toPlainString();
                if (serviceFee != null && serviceFee.length() > 0) {
                    Double value = Double.parseDouble(serviceFee);
                    tv_seventh_field.setText(getResources().getString(R.string.peso_symbol) + " "
                            + String.format(Locale.US, "%.2f", value));
                }
            }

            // The total is fee plus amount, with a missing part counted as "0.0". An amount of
            // 1000 with no fee gives 0.0 + 1000.0, shown as "1000.00"; the same amount with a fee
            // of 25 shows "1025.00". If both are missing, the total view is left untouched.
            // Rounding happens only in the two-decimal format.
            if (remittanceTransactions.getServiceFee() != null || remittanceTransactions.getAmount() != null) {
                String amount = "0.0";
                String serviceFee = "0.0";
                if (remittanceTransactions.getAmount() != null) {
                    amount = remittanceTransactions.getAmount().toPlainString();
                }
                if (remittanceTransactions.getServiceFee() != null) {
                    serviceFee = remittanceTransactions.getServiceFee().toPlainString();
                }
                Double value = Double.parseDouble(serviceFee) + Double.parseDouble(amount);
                tv_amount.setText(getResources().getString(R.string.peso_symbol) + " "
                        + String.format(Locale.US, "%.2f", value));
            }

            // The creation date goes through DateUtils to a string and back to a Date before the
            // GMT+8 formatter above prints it.
            if (remittanceTransactions.getDateCreated() != null) {
                tv_eighth_field.setText(dateFormat.format(DateUtils.stringToDate(DateUtils.dateToString(
                        remittanceTransactions.getDateCreated()))));
            }

            // barcode and selected are assigned only inside this check, so a transaction without a
            // status leaves barcode null and getBarcodeData falls back to the intent.
            if (remittanceTransactions.getStatus() != null) {
                String status = remittanceTransactions.getStatus().toUpperCase();
                barcode = remittanceTransactions.getSevenPayID();
                selected = "sevenconnect";

                // The label is a black "STATUS: " prefix followed by a separately coloured word
                // appended in the switch. A status that matches none of the cases shows only the
                // prefix.
                SpannableString initialStatus = new SpannableString("STATUS: ");
                initialStatus.setSpan(new ForegroundColorSpan(Color.BLACK), 0, initialStatus.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (status != null) {
                    if (tv_transaction_status != null) {
                        tv_transaction_status.setText(initialStatus);

                        // The device clock gives "now" for the expiry checks below. Date.after
                        // compares instants, so the GMT+8 display zone plays no part in them.
                        Date currentDate = Calendar.getInstance().getTime();
                        switch (status) {
                            // Paid states never check expiry; both are shown in the orange_outline
                            // colour.
                            case "PAID_CASHOUT":
                                // change color to orange yellow if status is paid cashout
                                SpannableString paidCashoutStatus = new SpannableString(status);
                                paidCashoutStatus.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.orange_outline)), 0, paidCashoutStatus.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                tv_transaction_status.append(paidCashoutStatus);
                                break;
                            case "PAID_CASHIN":
                                // change color to orange yellow if status is paid cashin
                                SpannableString paidCashinStatus = new SpannableString(status);
                                paidCashinStatus.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.orange_outline)), 0, paidCashinStatus.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                tv_transaction_status.append(paidCashinStatus);
                                break;
                            // PENDING_CASHOUT, PENDING_CASHIN, REQUESTED_CASHIN and CREATED_CASHIN
                            // share one rule. Once the device clock is past the expiry date, a red
                            // "EXPIRED" replaces the status word; before that, the status word
                            // shows in orange. For example, a PENDING_CASHIN that expired an hour
                            // ago reads "STATUS: EXPIRED". Only the display changes; the
                            // transaction object keeps its status.
                            case "PENDING_CASHOUT":

                                // A missing expiry date is never treated as expired in these
                                // states.
                                if (remittanceTransactions.getExpiryDate() != null && currentDate.after(remittanceTransactions.getExpiryDate())) {
                                    // if current date is after expiry date, change status to EXPIRED and font color to red
                                    SpannableString expiredStatus = new SpannableString("EXPIRED");
                                    expiredStatus.setSpan(new ForegroundColorSpan(Color.RED), 0, expiredStatus.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tv_transaction_status.append(expiredStatus);
                                } else {
                                    // else, status is orange yellow
                                    tv_transaction_status.setText(initialStatus);
                                    SpannableString pendingCashoutStatus = new SpannableString(status);
                                    pendingCashoutStatus.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.orange_outline)), 0, pendingCashoutStatus.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tv_transaction_status.append(pendingCashoutStatus);
                                }
                                break;
                            // Same expiry rule as PENDING_CASHOUT.
                            case "PENDING_CASHIN":
                                if (remittanceTransactions.getExpiryDate() != null && currentDate.after(remittanceTransactions.getExpiryDate())) {
                                    // if current date is after expiry date, change status to EXPIRED and font color to red
                                    SpannableString expiredStatus = new SpannableString("EXPIRED");
                                    expiredStatus.setSpan(new ForegroundColorSpan(Color.RED), 0, expiredStatus.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tv_transaction_status.append(expiredStatus);
                                } else {
                                    // else, status is orange yellow
                                    tv_transaction_status.setText(initialStatus);
                                    SpannableString pendingCashinStatus = new SpannableString(status);
                                    pendingCashinStatus.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.orange_outline)), 0, pendingCashinStatus.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tv_transaction_status.append(pendingCashinStatus);
                                }
                                break;
                            // Posted states never check expiry and are shown in plain green.
                            case "POSTED_CASHOUT":
                                // change color to green if status is posted cashout
                                SpannableString postedCashoutStatus = new SpannableString(status);
                                postedCashoutStatus.setSpan(new ForegroundColorSpan(Color.GREEN), 0, postedCashoutStatus.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                tv_transaction_status.append(postedCashoutStatus);
                                break;
                            case "POSTED_CASHIN":
                                // change color to green if status is posted cashin
                                SpannableString postedCashinStatus = new SpannableString(status);
                                postedCashinStatus.setSpan(new ForegroundColorSpan(Color.GREEN), 0, postedCashinStatus.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                tv_transaction_status.append(postedCashinStatus);
                                break;
                            // Same expiry rule as PENDING_CASHOUT.
                            case "REQUESTED_CASHIN":
                                if (remittanceTransactions.getExpiryDate() != null && currentDate.after(remittanceTransactions.getExpiryDate())) {
                                    // if current date is after expiry date, change status to EXPIRED and font color to red
                                    SpannableString expiredStatus = new SpannableString("EXPIRED");
                                    expiredStatus.setSpan(new ForegroundColorSpan(Color.RED), 0, expiredStatus.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tv_transaction_status.append(expiredStatus);
                                } else {
                                    // else, status is orange yellow
                                    tv_transaction_status.setText(initialStatus);
                                    SpannableString requestedCashinStatus = new SpannableString(status);
                                    requestedCashinStatus.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.orange_outline)), 0, requestedCashinStatus.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tv_transaction_status.append(requestedCashinStatus);
                                }
                                break;
                            // Same expiry rule as PENDING_CASHOUT.
                            case "CREATED_CASHIN":
                                if (remittanceTransactions.getExpiryDate() != null && currentDate.after(remittanceTransactions.getExpiryDate())) {
                                    // if current date is after expiry date, change status to EXPIRED and font color to red
                                    SpannableString expiredStatus = new SpannableString("EXPIRED");
                                    expiredStatus.setSpan(new ForegroundColorSpan(Color.RED), 0, expiredStatus.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tv_transaction_status.append(expiredStatus);
                                } else {
                                    // else, status is orange yellow
                                    tv_transaction_status.setText(initialStatus);
                                    SpannableString createdCashinStatus = new SpannableString(status);
                                    createdCashinStatus.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.orange_outline)), 0, createdCashinStatus.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tv_transaction_status.append(createdCashinStatus);
                                }
                                break;
                        }
                    }
                }
            }
        }

        try {
            // The touch listener only tints: press multiplies the image with a very light gray and
            // release clears the filter. Returning false leaves the event unconsumed, so the click
            // listener below still fires. The cast expects the view to be an ImageView.
            findViewById(R.id.btn_view_transactions).setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageView) v).setColorFilter(ContextCompat.getColor(RemittanceTransactionDetailsActivity.this, R.color.v12_ultra_light_gray),
                                PorterDuff.Mode.MULTIPLY);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((ImageView) v).setColorFilter(null);
                    }
                    return false;
                }
            });

            // Opens the transactions list with the selected value, which is "sevenconnect" when
            // the transaction had a status and null otherwise.
            findViewById(R.id.btn_view_transactions).setOnClickListener(v -> {
                Intent intent = new Intent(RemittanceTransactionDetailsActivity.this, ViewTransactionsActivity.class);
                intent.putExtra("selected", selected);
                startActivity(intent);
            });

        } catch (NullPointerException e) {
            // If btn_view_transactions is missing, findViewById returns null. The resulting
            // NullPointerException is caught here, printed and logged to Crashlytics, and the
            // screen is left without the button's tint and click handling.
            e.printStackTrace();
            crashlytics.log((e.getLocalizedMessage()));
        }
    }

    private void displayBarcode() {
        try {
            // A new fragment replaces whatever is in fragment_barcode on each call. The barcode ID
            // text and image, if found in the view tree, are blanked before the commit.
            FragmentBarcode frag_barcode = new FragmentBarcode();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_barcode, frag_barcode);
            TextView tv_barcodeID = findViewById(R.id.tv_barcodeID);
            if (tv_barcodeID != null) {
                tv_barcodeID.setText("");
            }
            ImageView iv_barcode = findViewById(R.id.iv_barcode);
            if (iv_barcode != null) {
                iv_barcode.setImageBitmap(null);
            }
            // commitAllowingStateLoss avoids the exception commit() would throw after state was
            // saved; a finishing activity gets no commit at all. Any other failure here is caught
            // and only printed.
            if (!isFinishing()) {
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getBarcodeData() {
        // Lookup order: the payment ID set in onCreate, then the "barcode" intent extra. The extra
        // is stored in the field, so later calls skip the intent. If both are null, a fixed
        // default string is returned, so this method never returns null.
        intent = getIntent();
        barcode = barcode != null ? barcode : intent.getStringExtra("barcode");

        return barcode != null ? barcode : "1234567890";
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first. The broadcast then goes through
        // LocalBroadcastManager, so only receivers registered in this app process for the
        // "com.soldevex.loyalty.wallet" action see it, with "from" set to
        // "transactionDetailsActivity".
        super.onBackPressed();

        Intent intent = new Intent("com.soldevex.loyalty.wallet");
        intent.putExtra("from", "transactionDetailsActivity");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
