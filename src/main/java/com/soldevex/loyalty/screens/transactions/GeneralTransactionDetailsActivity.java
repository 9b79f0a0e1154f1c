/*
 * Builds a transaction details screen from intent extras, shows the transaction's barcode in a
 * fragment, and records analytics events. onCreate works in two ways: a "type" extra that matches
 * a known kind supplies labels and values directly from extras, and otherwise a
 * PaymentTransactions extra supplies them, grouped by its merchant id. Both routes fill the same
 * locals (labels, values, status, amounts, dates), which a shared tail of onCreate then writes
 * into the fixed view slots. The barcode field is set in onCreate and later read through
 * getBarcodeData, while onResume swaps in a fresh barcode fragment each time the screen comes
 * back. The selected field, also set in onCreate, is handed to the transactions list when its
 * button is clicked.
 */
package com.soldevex.loyalty.screens.transactions;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Fragments.utils.FragmentBarcode;
import com.soldevex.loyalty.Models.History.PaymentTransactions;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.interfaces.BarcodeDataHolder;
import com.soldevex.loyalty.screens.history.ViewTransactionsActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.DateUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Activity that acts as the BarcodeDataHolder for its own screen, so the barcode value is exposed
 * through getBarcodeData rather than passed as a fragment argument.
 */
public class GeneralTransactionDetailsActivity extends CliqqActivity implements BarcodeDataHolder {

    /**
     * Read from the "paymentTransaction" serializable extra; it is only used when the "type" extra
     * matches none of the four known kinds, and then it overrides the amounts, dates, status and
     * barcode taken from the extras.
     */
    private PaymentTransactions paymentTransactions;
    /**
     * Set from the "barcode" extra in onCreate and replaced by the pay id in the history-record
     * route; getBarcodeData falls back to the intent when this is still null.
     */
    private String barcode;
    private Intent intent;
    /**
     * Tells the transactions list which screen to open: "peso" for wallet cash-in, "sevenconnect"
     * for every other matched route, and null when neither a known type nor a PaymentTransactions
     * extra is present.
     */
    private String selected;
    /**
     * Shared tracker used for the load-options event and for the error event when wiring the
     * view-transactions button fails.
     */
    public NetcoreUtils nc = new NetcoreUtils();
    /**
     * These four values are compared with the "type" extra in onCreate using exact, case-sensitive
     * equals.
     */
    public static final String transactionBuyLoad = "buy load";
    public static final String transactionBuyPin = "buy electronic pin";
    public static final String transactionLoadEMoney = "buy emoney";
    public static final String transactionBillsPayment = "bills payment";
    /**
     * Created once when the class loads and used only to log the caught button-wiring exception.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Sends one analytics event whose name depends on the route: for non-app transactions it
     * switches on transactionType ("eMoney", "Bill", anything else such as "Load"), while for app
     * transactions it sends a single selection event carrying merchant ref and status. The partner
     * argument is not read.
     */
    private void clevertapEventHandler(boolean isAppTransaction, String merchRef,
                                       String transactionType, Double amount, String first, String second,
                                       String mobile, String partner, String status) {
        NetcoreUtils nc = new NetcoreUtils();
        HashMap<String, Object> ctEventData = new HashMap<>();
        // Goes through the string form of the Double, so 150.0 becomes "150.0" and then 150.0f;
        // every call in onCreate passes a non-null amount, since amount starts at 0d.
        ctEventData.put("amount", Float.parseFloat(String.valueOf(amount)));
        // Non-app means the data came straight from extras; app means it came from a
        // PaymentTransactions record.
        if (!isAppTransaction) {
            switch (transactionType) {
                case "eMoney":
                    ctEventData.put("mobile_number", mobile);
                    nc.trackEvent("e-Money_Barcode_Generated_new", ctEventData);
                    //clever tap event
                    break;
                case "Bill":
                    // Strips the braces that onCreate wraps around each field, so "{Account No:
                    // 123}" is sent as "Account No: 123"; callers pass the wrapped strings, which
                    // concatenation makes non-null even when the label or value extra is missing.
                    ctEventData.put("first_field", first.replaceAll("\\{", "").replaceAll("\\}", ""));
                    ctEventData.put("second_field", second.replaceAll("\\{", "").replaceAll("\\}", ""));
                    //clever tap event
                    nc.trackEvent("Pay_Bill_Barcode_Generated_final", ctEventData);
                    break;
                default:
                    // Reached for "Load" and for any other type that is not "eMoney" or "Bill".
                    ctEventData.put("mobile_number", mobile);
                    nc.trackEvent("Buy_Load_Barcode_Generated_final", ctEventData);
                    //clever tap event
            }
        } else {
            //clever tap event
            ctEventData.put("merch_ref", merchRef);
            // Status is only attached on the app path, where it comes from the uppercased record
            // status.
            ctEventData.put("status",status);
            nc.trackEvent("App_Transaction_Select", ctEventData);
        }

    }

    /**
     * Dynamically display fragment
     *
     */
    private void displayBarcode() {
        try {
            // Each call builds a new FragmentBarcode and replaces whatever sits in the
            // fragment_barcode container, so repeated resumes never stack fragments.
            Fragment framgmentBarcode = new FragmentBarcode();

            // get the FragmentManager

            FragmentManager fm = getSupportFragmentManager();

            // create a FragmentTransaction to begin the transaction and replace the Fragment
            FragmentTransaction fragmentTransaction = fm.beginTransaction();

            fragmentTransaction.replace(R.id.fragment_barcode, framgmentBarcode);


            // Text and image are cleared before the commit so the previous barcode is not shown
            // while the new fragment is attached; both views are looked up by id and skipped if
            // absent.
            TextView tv_barcodeID = (TextView) findViewById(R.id.tv_barcodeID);
            if (tv_barcodeID != null) {
                tv_barcodeID.setText("");
            }

            ImageView iv_barcode = (ImageView) findViewById(R.id.iv_barcode);
            if (iv_barcode != null) {
                iv_barcode.setImageBitmap(null);
            }
            // Skipped once the activity is finishing; commitAllowingStateLoss lets the replace go
            // through even if instance state has already been saved.
            if (!isFinishing()) {
                fragmentTransaction.commitAllowingStateLoss();
            }


        } catch (Exception e) {
            // Any failure here is only printed, so the screen stays up without a barcode.
            e.printStackTrace();
        }
    }

    @Override
    public String getBarcodeData() {
        // Re-reads the intent and keeps the field when set, otherwise caches the "barcode" extra
        // into it, so a pay id stored in onCreate wins over the extra.
        intent = getIntent();
        barcode = this.barcode == null ? intent.getStringExtra("barcode") : this.barcode;

        // When neither the field nor the extra holds a value, a fixed literal string is returned
        // instead of null.
        return barcode == null ? "1234567890" : barcode;
    }

    /**
     * Handle back button behavior - notify the wallet screen
     */
    @Override
    public void onBackPressed() {
        // The parent handles the back navigation first, then a local broadcast on the wallet
        // action carries "from" = "transactionDetailsActivity" so any receiver registered for that
        // action can react; the application context keeps the broadcast independent of this
        // finishing activity.
        super.onBackPressed();
        Intent broadcast = new Intent("com.soldevex.loyalty.wallet");
        broadcast.putExtra("from", "transactionDetailsActivity");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general_transaction_details_v2);


        initializeAppBar(this);

        // Cached in the field so getBarcodeData reads the same intent.
        intent = getIntent();

        // this is the default value to indicate the source of this transaction
        // value is used to determine the particular view transactions screen to be shown
        selected = null;

        // default placeholder values
        String[] labels = new String[0];
        // labels and values are parallel arrays indexed together; if they stay empty, every field
        // slot is hidden further down.
        String[] values = new String[0];

        // Stays 0 unless a non-empty "amount" extra or a record amount is parsed, and this value
        // is what the analytics events report.
        Double amount = 0d;
        String amountFormatted = null;
        String expDate = null;
        String status = null;
        String merchantRef = null;
        String fee = null;
        String net_amount_credited = null;
        String total_amount = null;

        // extract intent values
        String mobile = intent.getStringExtra("mobileNumber");
        // Formats to two decimals with the peso symbol and a space, so "15" becomes symbol + "
        // 15.00"; a non-numeric extra would throw from parseDouble.
        fee = intent.getStringExtra("fee");
        if (fee != null) {
            Double dblFee = Double.parseDouble(fee);
            fee = getResources().getString(R.string.peso_symbol) + " " + String.format(Locale.US, "%.2f", dblFee);
        }
        total_amount = intent.getStringExtra("totalAmount");
        if (total_amount != null) {
            Double dblTotal = Double.parseDouble(total_amount);
            total_amount = getResources().getString(R.string.peso_symbol) + " " + String.format(Locale.US, "%.2f", dblTotal);
        } else {
            // The fallback has no space between symbol and digits, unlike the formatted branch.
            total_amount = getResources().getString(R.string.peso_symbol) + "0.00";
        }
        // Left null when absent, which later keeps the amount breakdown hidden.
        net_amount_credited = intent.getStringExtra("netAmountCredited");
        if (net_amount_credited != null) {
            Double dblNetAmountCredited = Double.parseDouble(net_amount_credited);
            net_amount_credited = getResources().getString(R.string.peso_symbol) + " " + String.format(Locale.US, "%.2f", dblNetAmountCredited);
        }
        expDate = intent.getStringExtra("expiryDate");
        String dateCreated = intent.getStringExtra("dateCreated");
        amountFormatted = intent.getStringExtra("amount");

        // Empty strings are skipped so parseDouble never sees "", and amountFormatted keeps the
        // raw empty value in that case.
        if (amountFormatted != null && amountFormatted.length() > 0) {
            amount = Double.parseDouble(amountFormatted);
            amountFormatted = getResources().getString(R.string.peso_symbol) + " " + String.format(Locale.US, "%.2f", amount);
        }

        status = intent.getStringExtra("status");
        // Uppercased so it matches the uppercase cases of the status-colour switch.
        if (status != null && status.length() > 0) {
            status = status.toUpperCase();
        }

        String fstFieldLabel = intent.getStringExtra("firstFieldLabel");
        String fstField = intent.getStringExtra("firstField");
        String scndFieldLabel = intent.getStringExtra("secondFieldLabel");
        String scndField = intent.getStringExtra("secondField");

        // Wraps label and value in braces, e.g. label "Account No" and value "123" give "{Account
        // No: 123}"; a missing extra shows up as the text "null" inside the braces.
        String firstField = "{" + fstFieldLabel + ": " + fstField + "}";
        String secondField = "{" + scndFieldLabel + ": " + scndField + "}";

        merchantRef = intent.getStringExtra("merchantRef");

        // May be null when the caller did not attach a record.
        paymentTransactions = (PaymentTransactions) intent.getSerializableExtra("paymentTransaction");

        String transactionType = intent.getStringExtra("type");
        // Stored before the views are built so getBarcodeData has it by the time onResume adds the
        // barcode fragment.
        barcode = intent.getStringExtra("barcode");

        //initialize UI components
        TextView tv_first_field_label = (TextView) findViewById(R.id.tv_first_field_label);
        TextView tv_first_field = (TextView) findViewById(R.id.tv_first_field);
        TextView tv_second_field_label = (TextView) findViewById(R.id.tv_second_field_label);
        TextView tv_second_field = (TextView) findViewById(R.id.tv_second_field);
        TextView tv_third_field_label = (TextView) findViewById(R.id.tv_third_field_label);
        TextView tv_third_field = (TextView) findViewById(R.id.tv_third_field);
        TextView tv_fourth_field_label = (TextView) findViewById(R.id.tv_fourth_field_label);
        TextView tv_fourth_field = (TextView) findViewById(R.id.tv_fourth_field);
        TextView tv_fifth_field_label = (TextView) findViewById(R.id.tv_fifth_field_label);
        TextView tv_fifth_field = (TextView) findViewById(R.id.tv_fifth_field);

        TextView tv_transaction_status = (TextView) findViewById(R.id.tv_transaction_status);
        TextView tv_valid_until = (TextView) findViewById(R.id.tv_valid_until);
        TextView tv_amount = (TextView) findViewById(R.id.tv_amount);

        TextView tv_amount_transacted = (TextView) findViewById(R.id.tv_amount_transacted);
        TextView tv_amount_transacted_value = (TextView) findViewById(R.id.tv_amount_transacted_value);
        TextView tv_service_charge = (TextView) findViewById(R.id.tv_service_charge);
        TextView tv_service_charge_value = (TextView) findViewById(R.id.tv_service_charge_value);
        TextView tv_net_amount_credited = (TextView) findViewById(R.id.tv_net_amount_credited);
        TextView tv_net_amount_credited_value = (TextView) findViewById(R.id.tv_net_amount_credited_value);

        // Default label that stays unless the field-filling switch below rewrites or hides it.
        if (tv_first_field_label != null) {
            tv_first_field_label.setText("Transaction:");
        }

        TextView tv_activity_title = (TextView) findViewById(R.id.tv_activity_title);
        TextView tv_disclaimer = (TextView) findViewById(R.id.tv_disclaimer);

        // Each matched type fills four labels with four values and sets the screen title from
        // extras; only the later else branch reads the PaymentTransactions record.
        if (transactionType != null && transactionType.equals("Add e-Money")) {
            //cliqq wallet cash in
            if (tv_disclaimer != null) {
                tv_disclaimer.setVisibility(View.VISIBLE);
            }
            if (tv_activity_title != null) {
                tv_activity_title.setText("CLiQQ PAY");
            }
            labels = new String[]{"Transaction:", "Partner:", "Mobile:", "Date of Transaction:"};
            values = new String[]{"Add e-Money", "CLiQQ PAY", mobile, dateCreated};
            // Wallet cash-in is the only route that selects "peso" and the only one that sends no
            // analytics event here.
            selected = "peso";


        } else if (transactionType != null && (transactionType.equals(transactionBuyLoad)
                || transactionType.equals(transactionBuyPin))) {

            if (tv_activity_title != null) {
                tv_activity_title.setText(intent.getStringExtra("activity_title"));
            }
            labels = new String[]{"Transaction:", "Partner:", "Mobile:", "Date Created:"};
            values = new String[]{"Load Purchase", intent.getStringExtra("activity_title"), mobile, dateCreated};
            // Load and pin purchases share one branch and both report "Load" with a fixed
            // "PENDING" status.
            clevertapEventHandler(false, null, "Load", amount, null, null, mobile, null, "PENDING");
            selected = "sevenconnect";
            // A second event, sent only for this branch and without data.
            nc.trackEvent("Select_Load_Options");

        } else if (transactionType != null && transactionType.equals(transactionLoadEMoney)) {

            if (tv_activity_title != null) {
                tv_activity_title.setText(intent.getStringExtra("activity_title"));
            }
            labels = new String[]{"Transaction:", "Partner:", "Mobile:", "Date Created:"};
            values = new String[]{"Add e-Money", intent.getStringExtra("activity_title"), mobile, dateCreated};
            clevertapEventHandler(false, null, "eMoney", amount, null, null, mobile, null, "PENDING");
            selected = "sevenconnect";

        } else if (transactionType != null && transactionType.equals(transactionBillsPayment)) {

            if (tv_activity_title != null) {
                tv_activity_title.setText(intent.getStringExtra("activity_title"));
            }
            labels = new String[]{"Transaction:", "Partner:", "Merchant Ref:", "Date Created:"};
            values = new String[]{"Bills Payment", intent.getStringExtra("activity_title"), merchantRef, dateCreated};
            // Bills payment passes the two brace-wrapped fields and no mobile number, matching the
            // "Bill" case of the event method.
            clevertapEventHandler(false, null, "Bill", amount, firstField, secondField, null, null, "PENDING");
            selected = "sevenconnect";

        } else {
            // Fallback for an unknown or missing type: the first field shows "Unknown", and only a
            // non-null record can replace the title and build the labels.
            if (tv_activity_title != null)
                tv_activity_title.setText(intent.getStringExtra("Unknown"));
            if (tv_first_field != null) {
                tv_first_field.setText("Unknown");
            }
            if (paymentTransactions != null) {

                if (tv_activity_title != null) {
                    tv_activity_title.setText(paymentTransactions.getTitle());
                }


                // A merchant ref takes priority over the record's mobile number; when both are
                // null, mobile keeps the "mobileNumber" extra.
                if (paymentTransactions.getMerchantRef() != null) {
                    mobile = paymentTransactions.getMerchantRef();
                } else if (paymentTransactions.getMobileNumber() != null) {
                    mobile = paymentTransactions.getMobileNumber();
                }

                // prepare to format date time values
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy h:mm a", Locale.ENGLISH);
                // Both dates are shown in a fixed GMT+8 zone with a pattern of abbreviated month,
                // day, year and 12-hour time with AM/PM, whatever the device zone.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));

                // set valid until (expiry date)
                if (paymentTransactions.getExpDate() != null) {
                    expDate = sdf.format(paymentTransactions.getExpDate());
                }

                // set date created
                if (paymentTransactions.getDateCreated() != null) {
                    // The created date is converted to a string and back through DateUtils, and
                    // only the re-parsed Date is formatted for display.
                    String date_created = DateUtils.dateToString(paymentTransactions.getDateCreated());
                    date_created = sdf.format(DateUtils.stringToDate(date_created));
                    dateCreated = date_created;
                }


                // amount
                if (paymentTransactions.getAmount() != null) {
                    amountFormatted = paymentTransactions.getAmount().toPlainString();
                }

                // The record amount goes through the same parse-and-format step as the extra, so
                // the events report the record value.
                if (amountFormatted != null && amountFormatted.length() > 0) {
                    amount = Double.parseDouble(amountFormatted);
                    amountFormatted = getResources().getString(R.string.peso_symbol) + " " + String.format(Locale.US, "%.2f", amount);
                }

                // service charge / fee
                if (paymentTransactions.getServiceCharge() != null) {
                    // BigDecimal to plain string to double, then two decimals with the symbol and
                    // a space.
                    Double dblFee = Double.parseDouble(paymentTransactions.getServiceCharge().toPlainString());
                    fee = getResources().getString(R.string.peso_symbol) + " " + String.format(Locale.US, "%.2f", dblFee);
                } else {
                    // Clearing the fee here hides the amount breakdown even if a "fee" extra was
                    // given.
                    fee = null;
                }

                // total amount
                if (paymentTransactions.getTotalAmount() != null) {
                    Double dblTotalAmount = Double.parseDouble(paymentTransactions.getTotalAmount().toPlainString());
                    total_amount = getResources().getString(R.string.peso_symbol) + " " + String.format(Locale.US, "%.2f", dblTotalAmount);
                } else {
                    total_amount = getResources().getString(R.string.peso_symbol) + "0.00";
                }

                // net amount credited
                if (paymentTransactions.getNetAmountCredited() != null) {
                    Double dblNetAmountCredited = Double.parseDouble(paymentTransactions.getNetAmountCredited().toPlainString());
                    net_amount_credited = getResources().getString(R.string.peso_symbol) + " " + String.format(Locale.US, "%.2f", dblNetAmountCredited);
                } else {
                    net_amount_credited = null;
                }

                // status
                status = paymentTransactions.getStatus().toUpperCase();

                // The record's pay id replaces the barcode extra and is what getBarcodeData then
                // returns.
                barcode = paymentTransactions.getPayId();


                //generic selected layout
                selected = "sevenconnect";

                // labels and values depend on the merchant
                //bills payment:
                switch (paymentTransactions.getMerchantId()) {
                    // Merchant ids are matched exactly and case-sensitively in four groups (bills,
                    // pins, e-wallet, load); an id in no group leaves labels empty, so every field
                    // slot is hidden.
                    case "billspayment":
                    case "test_kiosk_xendit":
                    case "xendit":
                    case "fast loan":
                    case "Kiosk_FastLoan":
                    case "apollo":
                    case "nexlogic":
                    case "gofast":
                    case "test_kiosk_apollo":
                    case "test_kiosk_nexlogic":
                    case "test_kiosk_gofast":
                    case "test_kiosk_fastloan":
                    case "dummybillspayment":
                    case "Kiosk_BillsPayment":
                    case "Kiosk_Xendit":
                    case "Kiosk_Nexlogic":
                    case "Kiosk_GoFast":
                    case "Kiosk_Apollo":

                        labels = new String[]{"Transaction:", "Partner", "Merchant Ref:", "Date of Transaction:"};
                        values = new String[]{"Bills Payment", paymentTransactions.getTitle(), mobile, dateCreated};
                        // For records, the third field and the merch_ref event value both use
                        // mobile, which here holds the merchant ref when one exists.
                        clevertapEventHandler(true, mobile, "Bill", amount, null, null, null, paymentTransactions.getTitle(), status);
                        break;
                    //epins / epass:
                    case "epass":
                    case "epins":
                    case "dummygamecards":
                    case "epass2_test":
                    case "Kiosk_EPASS":
                    case "Kiosk_EPINS":

                        labels = new String[]{"Transaction:", "Partner:", "Mobile:", "Date of Transaction:"};
                        values = new String[]{"Buy Pins", paymentTransactions.getTitle(), mobile, dateCreated};
                        clevertapEventHandler(true, mobile, "Load", amount, null, null, null, paymentTransactions.getTitle(), status);

                        break;

                    //load wallet:
                    case "gcash":
                    case "test_Kiosk_Lazada":
                    case "coinsph":
                    case "gcash_test":
                    case "paymaya":
                    case "lazada":
                    case "Kiosk_Lazada":
                    case "Kiosk_GCASH":
                    case "Kiosk_COINSPH":
                    case "Kiosk_PAYMAYA":
                    case "Kiosk_CBN":
                        labels = new String[]{"Transaction:", "Partner:", "Mobile:", "Date of Transaction:"};
                        values = new String[]{"Load eWallet", paymentTransactions.getTitle(), mobile, dateCreated};
                        clevertapEventHandler(true, mobile, "eMoney", amount, null, null, null, paymentTransactions.getTitle(), status);

                        break;
                    //buy load:
                    case "topup":
                    case "load":
                    case "dummyeload":
                    case "dummytopup":
                    case "Kiosk_TOPUP":
                    case "Kiosk_LOAD":
                        labels = new String[]{"Transaction:", "Partner:", "Mobile:", "Date of Transaction:"};
                        values = new String[]{"Buy Load", paymentTransactions.getTitle(), mobile, dateCreated};
                        clevertapEventHandler(true, mobile, "Load", amount, null, null, null, paymentTransactions.getTitle(), status);
                        break;
                }

            }
        }

        // The status text is coloured by group: pending-like states use the orange outline colour,
        // posted or confirmed states use green, and failure states use red.
        if (status != null && tv_transaction_status != null) {
            tv_transaction_status.setText(status);
            // Any status not listed in the switch keeps this initial red.
            int color = -65536;//RED
            switch (status) {
                case "PENDING":
                case "STIP":
                case "PAID":
                case "STIP-PAUSED":
                case "FOR VALIDATION":
                    color = ContextCompat.getColor(this, R.color.orange_outline);
                    break;
                case "POSTED":
                case "CONFIRMED":
                    color = Color.GREEN;
                    break;
                case "VOID":
                case "DECLINED":
                case "REJECTED":
                case "EXPIRED":
                case "TIMED-OUT":
                    color = Color.RED;
                    break;
            }
            tv_transaction_status.setTextColor(color);
        }

        if (expDate != null && tv_valid_until != null) {
            tv_valid_until.setText(expDate);
        }

        // amount
        if (tv_amount != null) {
            // The headline amount shows the total amount, not the transacted amount, and falls
            // back to the zero string when no total is known.
            tv_amount.setText(total_amount);
        }

        // The array length picks how many slots to fill; every route above builds exactly four
        // labels, so case 4 is the one used, and empty arrays fall to the default.
        switch (labels.length) {
            case 3:
                if (tv_first_field_label != null && tv_first_field != null) {
                    tv_first_field_label.setText(labels[0]);
                    tv_first_field.setText(values[0]);
                }
                if (tv_second_field_label != null && tv_second_field != null) {
                    tv_second_field_label.setText(labels[1]);
                    tv_second_field.setText(values[1]);
                }
                if (tv_third_field_label != null && tv_third_field != null) {
                    tv_third_field_label.setText(labels[2]);
                    tv_third_field.setText(values[2]);
                }
                if (tv_fourth_field_label != null && tv_fourth_field != null) {
                    tv_fourth_field_label.setVisibility(View.GONE);
                    tv_fourth_field.setVisibility(View.GONE);
                }
                if (tv_fifth_field_label != null && tv_fifth_field != null) {
                    tv_fifth_field_label.setVisibility(View.GONE);
                    tv_fifth_field.setVisibility(View.GONE);
                }
                break;
            // Fills four label/value pairs and hides the fifth slot.
            case 4:
                if (tv_first_field_label != null && tv_first_field != null) {
                    tv_first_field_label.setText(labels[0]);
                    tv_first_field.setText(values[0]);
                }
                if (tv_second_field_label != null && tv_second_field != null) {
                    tv_second_field_label.setText(labels[1]);
                    tv_second_field.setText(values[1]);
                }
                if (tv_third_field_label != null && tv_third_field != null) {
                    tv_third_field_label.setText(labels[2]);
                    tv_third_field.setText(values[2]);
                }
                if (tv_fourth_field_label != null && tv_fourth_field != null) {
                    tv_fourth_field_label.setText(labels[3]);
                    tv_fourth_field.setText(values[3]);
                }
                if (tv_fifth_field_label != null && tv_fifth_field != null) {
                    tv_fifth_field_label.setVisibility(View.GONE);
                    tv_fifth_field.setVisibility(View.GONE);
                }
                break;
            case 5:
                if (tv_first_field_label != null && tv_first_field != null) {
                    tv_first_field_label.setText(labels[0]);
                    tv_first_field.setText(values[0]);
                }
                if (tv_second_field_label != null && tv_second_field != null) {
                    tv_second_field_label.setText(labels[1]);
                    tv_second_field.setText(values[1]);
                }
                if (tv_third_field_label != null && tv_third_field != null) {
                    tv_third_field_label.setText(labels[2]);
                    tv_third_field.setText(values[2]);
                }
                if (tv_fourth_field_label != null && tv_fourth_field != null) {
                    tv_fourth_field_label.setText(labels[3]);
                    tv_fourth_field.setText(values[3]);
                }
                if (tv_fifth_field_label != null && tv_fifth_field != null) {
                    tv_fifth_field_label.setText(labels[4]);
                    tv_fifth_field.setText(values[4]);
                }
                break;
            // Reached with empty arrays, which hides every slot, including the "Transaction:"
            // default and the "Unknown" text set earlier.
            default:
                //hide all
                if (tv_first_field_label != null && tv_first_field != null) {
                    tv_first_field_label.setVisibility(View.GONE);
                    tv_first_field.setVisibility(View.GONE);
                }
                if (tv_second_field_label != null && tv_second_field != null) {
                    tv_second_field_label.setVisibility(View.GONE);
                    tv_second_field.setVisibility(View.GONE);
                }
                if (tv_third_field_label != null && tv_third_field != null) {
                    tv_third_field_label.setVisibility(View.GONE);
                    tv_third_field.setVisibility(View.GONE);
                }
                if (tv_fourth_field_label != null && tv_fourth_field != null) {
                    tv_fourth_field_label.setVisibility(View.GONE);
                    tv_fourth_field.setVisibility(View.GONE);
                }
                if (tv_fifth_field_label != null && tv_fifth_field != null) {
                    tv_fifth_field_label.setVisibility(View.GONE);
                    tv_fifth_field.setVisibility(View.GONE);
                }
        }


        // The breakdown layout appears only when amount, fee and net credited are all known; if
        // any is null it keeps its layout-defined visibility.
        if (amountFormatted != null && fee != null && net_amount_credited != null) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.layout_amount_computations);
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                if (tv_amount_transacted != null && tv_amount_transacted_value != null) {
                    tv_amount_transacted_value.setText(amountFormatted);
                }
                if (tv_service_charge != null && tv_service_charge_value != null) {
                    tv_service_charge_value.setText(fee);
                }
                if (tv_net_amount_credited != null && tv_net_amount_credited_value != null) {
                    tv_net_amount_credited_value.setText(net_amount_credited);
                }
            }
        }


        try {
            // Tints the button image on press and clears the tint on release; the view is cast to
            // ImageView.
            findViewById(R.id.btn_view_transactions).setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageView) v).setColorFilter(ContextCompat.getColor(GeneralTransactionDetailsActivity.this, R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((ImageView) v).setColorFilter(null); // Release tint
                    }
                    // Returning false leaves the event unconsumed, so the click listener below
                    // still fires.
                    return false;
                }
            });
            // Opens the transactions list, passing selected as computed above, which may be null.
            findViewById(R.id.btn_view_transactions).setOnClickListener((View v) -> {
                Intent intent = new Intent(GeneralTransactionDetailsActivity.this, ViewTransactionsActivity.class);
                intent.putExtra("selected", selected);
                startActivity(intent);
            });
        } catch (NullPointerException e) {
            // Reached when the button id is missing from the layout; the exception is reported as
            // an analytics event and logged to Crashlytics, and the screen still opens.
            HashMap<String, Object> payBillsData = new HashMap<>();
            payBillsData.put("details", e.toString());
            nc.trackEvent("Pay_Bill_Barcode_Generated_Error", payBillsData);
            e.printStackTrace();
            crashlytics.log(e.getLocalizedMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the screen, so the barcode fragment is
        // rebuilt each time.
        displayBarcode();
    }
}
