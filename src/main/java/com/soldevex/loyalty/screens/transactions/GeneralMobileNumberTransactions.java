/*
 * Runs the screen where a user enters a mobile number and an amount for a biller passed in the
 * intent, then creates a payment transaction and opens GeneralTransactionDetailsActivity with the
 * result. onStart copies the biller's fee, amount bounds, price and labels into fields. onResume
 * focuses the number field and builds its contact suggestions. A shared text watcher enables the
 * confirm button once both fields have text, and tapping it runs checkInput, which validates,
 * prices the fee, sends the request and handles the reply in two listeners. Analytics events go
 * out when a field loses focus, when a flow is selected and when an error occurs.
 */
package com.soldevex.loyalty.screens.transactions;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.soldevex.loyalty.Adapters.ListAdapters.contacts.ListTitleAdapter;
import com.soldevex.loyalty.Adapters.ListAdapters.contacts.MergeAdapter;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Exceptions.InvalidInputException;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.Lists.Biller;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.utils.BuyUtils;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.ContactUtils;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.MoneyValueFilter;
import com.soldevex.loyalty.tools.SBEditText;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.Biller7Pay.CreateTransactionForBillerResponse;
import com.soldevex.loyalty.tools.httprequest.response.Biller7Pay.GetTransactionListResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralMobileNumberTransactions extends CliqqActivity {
    /**
     * Shared by every instance; in this class only the bound-parsing failure in checkInput writes
     * to it.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private Biller biller;
    private ImageView btn_confirm;
    /**
     * Fee in currency units, worked out by checkInput from fee and the entered amount; the success
     * listener reads it again for the fee and total extras, so it must be set before the request
     * is sent.
     */
    private BigDecimal convertedFee;
    private EditText et_activityTitle;
    private SBEditText et_amount;
    private AutoCompleteTextView et_mobileNumber;
    /**
     * Biller fee text from onStart: null means no fee, text containing "%" is a percentage of the
     * amount, and any other text is a flat amount.
     */
    private String fee;
    /**
     * Optional inclusive lower bound on the amount, copied from the biller in onStart; null or
     * empty turns the check off, as with toRange.
     */
    private String fromRange;
    private ProgressDialog progressDialog;
    private SimpleAdapter recentContactsAdapter;
    /**
     * Rows for the "Recent Contacts" section; the name-resolution callback in setMobileNumber
     * reassigns this field.
     */
    private ArrayList<Map<String, String>> recentContactsList;
    private String toDo;
    private String toRange;
    private TextView tv_description;
    /**
     * Label set in onStart; checkInput sends its uppercased text as billerType.
     */
    private TextView tv_transactionType;
    /**
     * Used by onStart to send the flow-selection events.
     */
    public NetcoreUtils nc = new NetcoreUtils();

    /**
     * Called from the confirm button: shows a non-cancelable progress dialog, validates number and
     * amount, prices the fee and sends the create-transaction request. The response listeners
     * dismiss the dialog themselves, and the CliqqException catch at the end dismisses it before
     * showing the error dialog.
     */
    private void checkInput() {
        // When either field holds focus, clearing it fires that field's focus-loss listener, so
        // the input-info event goes out with the values being submitted.
        this.et_mobileNumber.clearFocus();
        this.et_amount.clearFocus();
        try {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setTitle("Creating Transaction");
            this.progressDialog.setMessage("Please wait...");
            this.progressDialog.setCancelable(false);
            // The dialog is shown only while the activity is not finishing.
            if (!isFinishing()) {
                this.progressDialog.show();
            }
            // Checks run in order: raw and normalized text both empty gives the empty-field error;
            // raw text present but normalized form not 12 characters is invalid; raw text with
            // spaces removed that fails Android's global phone number check is invalid. The
            // normalized number, not the raw text, is what is sent as merchantRef.
            String sanitizedMobileNumber = ContactUtils.normalizeMobileNumber(this.et_mobileNumber.getText().toString());
            if (sanitizedMobileNumber.length() == 0 && this.et_mobileNumber.getText().toString().length() == 0) {
                clevertapEventErrorHandler("The Mobile Number field cannot be left empty.", "incorrect_input");
                throw new InvalidInputException(this, "The Mobile Number field cannot be left empty.");
            } else if (sanitizedMobileNumber.length() != 12 && this.et_mobileNumber.getText().toString().length() > 0) {
                clevertapEventErrorHandler("Invalid mobile number.", "incorrect_input");
                throw new InvalidInputException(this, "Invalid mobile number.");
            } else if (!PhoneNumberUtils.isGlobalPhoneNumber(this.et_mobileNumber.getText().toString().replaceAll(" ", ""))) {
                clevertapEventErrorHandler("Invalid mobile number.", "incorrect_input");
                throw new InvalidInputException(this, "Invalid mobile number.");
            } else {
                try {
                    // Examples: fee "2%" with amount "500" gives 2 / 100 = 0.02, times 500 =
                    // 10.00; flat fee "15" gives 15; null gives 0. Dividing by 100 always
                    // terminates, so divide without a rounding mode cannot throw here.
                    if (this.fee == null) {
                        this.convertedFee = new BigDecimal(0);
                    } else if (this.fee.contains("%")) {
                        // percentage fee, applied to the entered amount
                        String percentage = this.fee.replaceAll("%", "");
                        this.convertedFee = new BigDecimal(percentage).divide(new BigDecimal(100)).multiply(new BigDecimal(this.et_amount.getText().toString()));
                    } else {
                        this.convertedFee = new BigDecimal(this.fee);
                    }
                    // BuyUtils.computeFinalAmount combines this amount with the fee into the
                    // finalAmount parameter.
                    BigDecimal amount = new BigDecimal(this.et_amount.getText().toString());
                    BigDecimal finalAmount = BuyUtils.computeFinalAmount(amount, this.convertedFee);
                    try {
                        // Both bounds are inclusive: fromRange "50" rejects 49.99 and accepts 50,
                        // and toRange "1000" accepts 1000.00 and rejects 1000.01, since compareTo
                        // ignores scale. Only the bound strings are parsed inside this try, so a
                        // bound that is not a number becomes "Invalid amount." after a Crashlytics
                        // log.
                        if (!(this.fromRange == null || this.fromRange.length() <= 0 || amount.compareTo(new BigDecimal(this.fromRange)) >= 0)) {
                            clevertapEventErrorHandler("Invalid amount. Minimum amount possible is " + this.fromRange + ".", "incorrect_input");
                            throw new InvalidInputException(this, "Invalid amount. Minimum amount possible is " + this.fromRange + ".");
                        } else if (this.toRange != null && this.toRange.length() > 0 && amount.compareTo(new BigDecimal(this.toRange)) > 0) {
                            clevertapEventErrorHandler("Invalid amount. Maximum amount possible is " + this.toRange + "." + this.fromRange + ".", "incorrect_input");
                            throw new InvalidInputException(this, "Invalid amount. Maximum amount possible is " + this.toRange + ".");
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        crashlytics.log(e.getLocalizedMessage());
                        clevertapEventErrorHandler("Invalid amount.", "incorrect_input");
                        throw new InvalidInputException(this, "Invalid amount.");
                    }
                    String itemCode = this.biller.getItemCode();
                    String title = this.biller.getTitle();
                    String category = this.biller.getCategory();
                    String imageURL = this.biller.getImageURL();
                    // The number goes in as the first field (isFirstFieldMobile "true") and the
                    // second field is empty. The amount is sent as typed, while finalAmount and
                    // convenienceFee use toPlainString, which never uses exponent notation.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("type", category);
                    params.put("merchantRef", sanitizedMobileNumber);
                    params.put("amount", this.et_amount.getText().toString());
                    params.put("finalAmount", finalAmount.toPlainString());
                    params.put("convenienceFee", this.convertedFee.toPlainString());
                    params.put("itemCode", itemCode);
                    params.put("itemName", title);
                    params.put("image", imageURL);
                    params.put("secondField", "");
                    params.put("isFirstFieldMobile", "true");
                    params.put("isSecondFieldMobile", "false");
                    // The returned values are passed by position to the API call, so the array
                    // must hold at least six entries in the order that call expects.
                    final String[] neededParams = BuyUtils.computeNeededParams(params, this, this.biller);
                    // If the helper is closed, the dialog is dismissed here and the request below
                    // is still sent with a null helper.
                    DatabaseHelper databaseHelper = null;
                    try {
                        databaseHelper = getHelper();
                    } catch (ClosedDatabaseHelperException e) {
                        this.progressDialog.dismiss();
                        e.printStackTrace();
                    }
                    // Passed along with the request; billerType holds the uppercased label, for
                    // example "LOAD PURCHASE".
                    JSONObject eventProperties = new JSONObject();
                    eventProperties.put("billerName", title);
                    eventProperties.put("billerType", this.tv_transactionType.getText().toString().toUpperCase());
                    eventProperties.put("Mobile Number", sanitizedMobileNumber);
                    // Both listeners run after checkInput has returned, and they are the only
                    // place the request's outcome is handled.
                    CliqqAPI.getInstance(this).create7PayTransactionThroughRedemptionHost(databaseHelper, neededParams[0], neededParams[1], neededParams[2], neededParams[3], neededParams[4], neededParams[5], itemCode, eventProperties, title, new Response.Listener<CreateTransactionForBillerResponse>() {
                        @Override
                        public void onResponse(CreateTransactionForBillerResponse response) {
                            // If the activity is finishing, the reply is dropped without touching
                            // the UI.
                            if (!GeneralMobileNumberTransactions.this.isFinishing()) {
                                String errorMessage = "For some reason, an error occurred while processing your transaction. ";
                                // Success is signalled only by errorCode "200". A null errorCode
                                // counts as a failure.
                                if (response != null && "200".equals(response.errorCode)) {
                                    // Built here and started only in the payID branch below.
                                    Intent intent = new Intent(GeneralMobileNumberTransactions.this, GeneralTransactionDetailsActivity.class);
                                    // Some success responses have no payID at the top level and
                                    // carry the full response as JSON text in message. That text
                                    // is parsed again as the same type, and the parsed object,
                                    // when there is one, replaces response from this point on.
                                    if (response.payID == null) {
                                        // the transaction details may come wrapped as JSON inside the message
                                        CreateTransactionForBillerResponse parsed = null;
                                        try {
                                            parsed = new GsonBuilder().create().fromJson(response.message, CreateTransactionForBillerResponse.class);
                                        } catch (RuntimeException e) {
                                            e.printStackTrace();
                                        }
                                        if (parsed != null) {
                                            response = parsed;
                                        }
                                    }
                                    // A payID marks a created transaction: it is stored locally,
                                    // the contact's last-accessed time is updated, and the details
                                    // screen opens while this activity finishes, which takes the
                                    // filled form off the back stack.
                                    if (response.payID != null) {
                                        DatabaseHelper helper = null;
                                        try {
                                            helper = GeneralMobileNumberTransactions.this.getHelper();
                                        } catch (ClosedDatabaseHelperException e) {
                                            e.printStackTrace();
                                        }
                                        GetTransactionListResponse.createOrUpdate(helper, response, GeneralMobileNumberTransactions.this.biller);
                                        // The contact update needs a helper, while createOrUpdate
                                        // receives the helper even when it is null.
                                        if (helper != null) {
                                            Contact.getContact(helper, ContactUtils.normalizeMobileNumber(sanitizedMobileNumber)).setLastAccessedNow(helper);
                                        }
                                        intent.putExtra("toDo", GeneralMobileNumberTransactions.this.toDo);
                                        if (GeneralMobileNumberTransactions.this.toDo.equalsIgnoreCase("e_money")) {
                                            intent.putExtra("type", "buy emoney");
                                        } else {
                                            intent.putExtra("type", "buy load");
                                        }
                                        intent.putExtra("activity_title", GeneralMobileNumberTransactions.this.biller.getTitle());
                                        intent.putExtra("status", "PENDING");
                                        // The creation time is the device clock formatted in GMT+8
                                        // with an English locale, whatever zone the phone uses;
                                        // the same formatter is reused for the expiry.
                                        DateFormat format = new SimpleDateFormat("MMM dd, yyyy h:mm a", Locale.ENGLISH);
                                        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                                        intent.putExtra("dateCreated", format.format(Calendar.getInstance().getTime()));
                                        // expiryDate wins, and expDate is used only when it is
                                        // null. A value of any length other than 14 is passed on
                                        // as received.
                                        String expiryDate = response.expiryDate;
                                        if (expiryDate == null) {
                                            expiryDate = response.expDate;
                                        }
                                        if (expiryDate != null && expiryDate.length() == 14) {
                                            // yyyyMMddHHmmss to an ISO-8601 timestamp
                                            expiryDate = format.format(DateUtils.toDateTZbutGMT(expiryDate.substring(0, 4) + "-"
                                                    + expiryDate.substring(4, 6) + "-" + expiryDate.substring(6, 8) + "T"
                                                    + expiryDate.substring(8, 10) + ":" + expiryDate.substring(10, 12) + ":"
                                                    + expiryDate.substring(12, 14) + "Z"));
                                        }
                                        if (expiryDate != null) {
                                            intent.putExtra("expiryDate", expiryDate);
                                        }
                                        intent.putExtra("mobileNumber", response.merchantRef);
                                        intent.putExtra("barcode", response.payID);
                                        // Local figures before any server override: amount 500
                                        // with a "2%" fee gives fee 10.00, net 500 and total
                                        // 510.00.
                                        BigDecimal feeAmount = GeneralMobileNumberTransactions.this.convertedFee;
                                        BigDecimal netAmount = new BigDecimal(GeneralMobileNumberTransactions.this.et_amount.getText().toString());
                                        BigDecimal zero = new BigDecimal(0);
                                        BigDecimal totalAmount = netAmount.add(feeAmount);
                                        System.out.println(feeAmount + ":" + netAmount + ":" + zero + ":" + netAmount + ":" + totalAmount);
                                        // Server amount and serviceCharge, when present, replace
                                        // only the "amount" and "fee" extras; net and total keep
                                        // the local figures unless adjustedAmount is set.
                                        BigDecimal responseAmount = response.amount;
                                        intent.putExtra("amount", (responseAmount == null ? netAmount : responseAmount).toPlainString());
                                        BigDecimal serviceCharge = response.serviceCharge;
                                        intent.putExtra("fee", (serviceCharge != null ? serviceCharge : feeAmount).toPlainString());
                                        // A server adjustedAmount replaces both net and total, and
                                        // the fee then no longer enters the total. Entered 500
                                        // with adjusted 490 gives net 490 and total 500; adjusted
                                        // 510 gives net 500 and total 510; adjusted 500 gives 500
                                        // for both.
                                        BigDecimal adjustedAmount = response.adjustedAmount;
                                        if (adjustedAmount != null) {
                                            if (amount.compareTo(adjustedAmount) > 0) {
                                                totalAmount = amount;
                                                netAmount = adjustedAmount;
                                            } else {
                                                if (amount.compareTo(adjustedAmount) < 0) {
                                                    netAmount = amount;
                                                } else {
                                                    netAmount = amount;
                                                }
                                                totalAmount = adjustedAmount;
                                            }
                                        }
                                        intent.putExtra("netAmountCredited", netAmount.toPlainString());
                                        intent.putExtra("totalAmount", totalAmount.toPlainString());
                                        // The dialog belongs to this activity's window, so it is
                                        // dismissed before the activity is finished.
                                        GeneralMobileNumberTransactions.this.progressDialog.dismiss();
                                        GeneralMobileNumberTransactions.this.startActivity(intent);
                                        GeneralMobileNumberTransactions.this.finish();
                                    } else {
                                        // The payID is still missing after unwrapping, so the
                                        // transaction is shown as failed with the server message
                                        // when there is one and the generic text otherwise.
                                        intent.putExtra("toDo", GeneralMobileNumberTransactions.this.toDo);
                                        if (GeneralMobileNumberTransactions.this.toDo.equalsIgnoreCase("e_money")) {
                                            GeneralMobileNumberTransactions.this.clevertapEventErrorHandler("For some reason, an error occurred while processing your transaction. ", "connection_status");
                                        } else {
                                            GeneralMobileNumberTransactions.this.clevertapEventErrorHandler("For some reason, an error occurred while processing your transaction. ", "connection_status");
                                        }
                                        GeneralMobileNumberTransactions.this.progressDialog.dismiss();
                                        String message = response.message;
                                        DialogUtils.displayDialog(GeneralMobileNumberTransactions.this, "Transaction Failed", message != null ? message : errorMessage);
                                    }
                                } else {
                                    // Reached for a null response or any errorCode other than
                                    // "200".
                                    try {
                                        GeneralMobileNumberTransactions.this.progressDialog.dismiss();
                                        if (response != null && response.message != null) {
                                            // On failure, message may hold JSON with an inner
                                            // "message" field. Text that is not a JSON object
                                            // leaves the generic message in place.
                                            try {
                                                JsonObject messageJson = new GsonBuilder().create().fromJson(response.message, JsonObject.class);
                                                if (messageJson != null && messageJson.has("message")) {
                                                    errorMessage = messageJson.get("message").getAsString();
                                                }
                                            } catch (RuntimeException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        DialogUtils.displayDialog(GeneralMobileNumberTransactions.this, "Transaction Failed", errorMessage);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Handles failures that Volley reports instead of a parsed response.
                            try {
                                GeneralMobileNumberTransactions.this.progressDialog.dismiss();
                                // For a CliqqVolleyError, its dialog message is what analytics
                                // records, and DialogUtils shows that error's own dialog.
                                if (volleyError instanceof CliqqVolleyError) {
                                    CliqqVolleyError cliqqVolleyError = (CliqqVolleyError) volleyError;
                                    GeneralMobileNumberTransactions.this.clevertapEventErrorHandler(cliqqVolleyError.getDialogMessage(), "connection_status");
                                    DialogUtils.displayDialog(GeneralMobileNumberTransactions.this, cliqqVolleyError);
                                } else {
                                    // Other Volley errors record the generic failure text.
                                    GeneralMobileNumberTransactions.this.clevertapEventErrorHandler("For some reason, an error occurred while processing your transaction. ", "connection_status");
                                }
                                DialogUtils.displayDialog(GeneralMobileNumberTransactions.this, "Transaction Failed", "For some reason, an error occurred while processing your transaction. ");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (JSONException e) {
                    // JSONException is declared by the eventProperties puts above.
                    DialogUtils.displayDialog(this, "ERROR", "Sorry an error occurred. Please try again.");
                }
            }
        } catch (CliqqException e) {
            this.progressDialog.dismiss();
            if (!isFinishing()) {
                DialogUtils.displayDialog(this, e);
            }
            Log.e("Load Mobile", null, e);
        }
    }

    private void clevertapEventErrorHandler(String message, String errorType) {
        Intent intent = new Intent(this, GeneralTransactionDetailsActivity.class);
        NetcoreUtils netcoreUtils = new NetcoreUtils();
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("error", message);
        eventData.put("down_server", "N");
        eventData.put("connection_timeout", "N");
        eventData.put("internet_connection", "N");
        intent.putExtra("toDo", this.toDo);
        switch (errorType) {
            // "connection_timeout" drops its flag and adds connection_status "Y"; "down_server"
            // drops its flag and adds incorrect_input "Y"; "internet_connection" overwrites its
            // flag with "Y".
            case "connection_timeout":
                eventData.remove("connection_timeout");
                eventData.put("connection_status", "Y");
                if (this.toDo.equalsIgnoreCase("e_money")) {
                    netcoreUtils.trackEvent("e-Money_Barcode_Generated_Error", eventData);
                } else {
                    netcoreUtils.trackEvent("Buy_Load_Barcode_Generated_Error", eventData);
                }
                break;
            case "down_server":
                eventData.remove("down_server");
                eventData.put("incorrect_input", "Y");
                if (this.toDo.equalsIgnoreCase("e_money")) {
                    netcoreUtils.trackEvent("e-Money_Barcode_Generated_Error", eventData);
                } else {
                    netcoreUtils.trackEvent("Buy_Load_Barcode_Generated_Error", eventData);
                }
                break;
            case "internet_connection":
                eventData.remove("internet_connection");
                eventData.put("internet_connection", "Y");
                if (this.toDo.equalsIgnoreCase("e_money")) {
                    netcoreUtils.trackEvent("e-Money_Barcode_Generated_Error", eventData);
                } else {
                    netcoreUtils.trackEvent("Buy_Load_Barcode_Generated_Error", eventData);
                }
                break;
            default:
                if (this.toDo.equalsIgnoreCase("e_money")) {
                    netcoreUtils.trackEvent("e-Money_Barcode_Generated_Error", eventData);
                } else {
                    netcoreUtils.trackEvent("Buy_Load_Barcode_Generated_Error", eventData);
                }
                break;
        }
    }

    /**
     * Records the entered number and amount under an input-info event chosen by transactionType,
     * "eMoney" or anything else. The amount goes through Float.parseFloat, so an empty amount
     * throws NumberFormatException; every caller here wraps the call in a catch, and in that case
     * no event is sent.
     */
    private void clevertapEventHandler(String transactionType, String mobileNumber, String amount) {
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("transaction_type", transactionType);
        eventData.put("mobile_number", mobileNumber);
        eventData.put("amount", Float.valueOf(Float.parseFloat(amount)));
        NetcoreUtils netcoreUtils = new NetcoreUtils();
        if (transactionType.equals("eMoney")) {
            netcoreUtils.trackEvent("E-Money_Input_Info_new", eventData);
        } else {
            netcoreUtils.trackEvent("Buy_Load_Input_Info_new", eventData);
        }
    }

    /**
     * Confirm is enabled only while both fields have text, and the button and its drawable change
     * only when that state flips: typing the first character into the last empty field enables it,
     * and emptying either field disables it. The text watcher calls this on the UI thread, where
     * runOnUiThread runs the Runnable at once.
     */
    private void enableDisableButton() {
        if (this.et_mobileNumber.getText().length() <= 0 || this.et_amount.length() <= 0) {
            if (this.btn_confirm.isEnabled()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        GeneralMobileNumberTransactions.this.btn_confirm.setEnabled(false);
                        GeneralMobileNumberTransactions.this.btn_confirm.setImageDrawable(ContextCompat.getDrawable(GeneralMobileNumberTransactions.this, R.drawable.btn_confirm_a));
                    }
                });
            }
        } else if (!this.btn_confirm.isEnabled()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    GeneralMobileNumberTransactions.this.btn_confirm.setEnabled(true);
                    GeneralMobileNumberTransactions.this.btn_confirm.setImageDrawable(ContextCompat.getDrawable(GeneralMobileNumberTransactions.this, R.drawable.btn_confirm_b));
                }
            });
        }
    }

    @SuppressLint({"ClickableViewAccessibility"})
    private void setMobileNumber() {
        // Plain text input with a contacts icon on the right. ContactUtils.isPhonebook receives
        // every touch, and its return value decides whether the touch is consumed; touches it does
        // not consume still reach the click listener that opens the dropdown.
        this.et_mobileNumber.setInputType(0x1);
        this.et_mobileNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_contacts, 0);
        this.et_mobileNumber.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return ContactUtils.isPhonebook(motionEvent, GeneralMobileNumberTransactions.this.et_mobileNumber, GeneralMobileNumberTransactions.this);
            }
        });
        // Dropdown order is a "Recent Contacts" title and rows, then a "Phone Contacts" title and
        // rows. If anything in the try block throws, the recent section is left incomplete and the
        // phone section is still added.
        MergeAdapter mergeAdapter = new MergeAdapter();
        ArrayList<Map<String, String>> peopleList = ContactUtils.PopulatePeopleList(this, new ArrayList<>());
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, peopleList, R.layout.custom_view_autocomplete, new String[]{"Name", "Phone"}, new int[]{R.id.tv_contactName, R.id.tv_contactNumnber});
        this.recentContactsList = new ArrayList<>();
        try {
            DatabaseHelper helper = getHelper();
            this.recentContactsList = ContactUtils.PopulateRecentContacts(helper, this.recentContactsList);
            // Names are resolved asynchronously; when that finishes, the recent rows are rebuilt
            // from the database and the adapter is refreshed on the UI thread, unless the activity
            // is finishing.
            ContactUtils.resolveContactNames(helper, this, new ResponseListenerAdapter<ArrayList<Contact>>() {
                public void onReceiveResponse(ArrayList<Contact> contacts) {
                    GeneralMobileNumberTransactions generalMobileNumberTransactions = GeneralMobileNumberTransactions.this;
                    generalMobileNumberTransactions.recentContactsList = ContactUtils.PopulateRecentContacts(helper, generalMobileNumberTransactions.recentContactsList);
                    if (!GeneralMobileNumberTransactions.this.isFinishing()) {
                        GeneralMobileNumberTransactions.this.runOnUiThread(new Runnable() {
                            public void run() {
                                GeneralMobileNumberTransactions.this.recentContactsAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
            this.recentContactsAdapter = new SimpleAdapter(this, this.recentContactsList, R.layout.custom_view_autocomplete, new String[]{"Name", "Phone"}, new int[]{R.id.tv_contactName, R.id.tv_contactNumnber});
            // The filter receives both row lists with the same keys and view ids that the section
            // adapters use.
            mergeAdapter.setDataForFilter(peopleList, this.recentContactsList, new String[]{"Name", "Phone"}, new int[]{R.id.tv_contactName, R.id.tv_contactNumnber});
            mergeAdapter.addAdapter(new ListTitleAdapter(this, "Recent Contacts", this.recentContactsAdapter));
            mergeAdapter.addAdapter(this.recentContactsAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mergeAdapter.addAdapter(new ListTitleAdapter(this, "Phone Contacts", simpleAdapter));
        mergeAdapter.addAdapter(simpleAdapter);
        mergeAdapter.setContactsAdapter(simpleAdapter, this.recentContactsAdapter);
        if (this.et_mobileNumber != null) {
            this.et_mobileNumber.setAdapter(mergeAdapter);
            // Tapping the field opens the whole suggestion list, even before anything is typed.
            this.et_mobileNumber.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        GeneralMobileNumberTransactions.this.et_mobileNumber.showDropDown();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Picking a suggestion writes the normalized first element from
            // ContactUtils.getPhoneName into the field, which also runs the text watcher.
            this.et_mobileNumber.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    String[] phoneName = ContactUtils.getPhoneName(adapterView, position);
                    GeneralMobileNumberTransactions.this.et_mobileNumber.setText(ContactUtils.normalizeMobileNumber(phoneName[0]));
                }
            });
        }
    }

    private void setOnFocusChangeListener(AutoCompleteTextView autoCompleteTextView) {
        autoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        if (GeneralMobileNumberTransactions.this.toDo == null) {
                            return;
                        }
                        if (GeneralMobileNumberTransactions.this.toDo.equals("e_money")) {
                            GeneralMobileNumberTransactions generalMobileNumberTransactions = GeneralMobileNumberTransactions.this;
                            generalMobileNumberTransactions.clevertapEventHandler("eMoney", generalMobileNumberTransactions.et_mobileNumber.getText().toString(), GeneralMobileNumberTransactions.this.et_amount.getText().toString());
                        } else if (GeneralMobileNumberTransactions.this.toDo.equals("buy_pins") || GeneralMobileNumberTransactions.this.toDo.equals("buy_load")) {
                            GeneralMobileNumberTransactions generalMobileNumberTransactions2 = GeneralMobileNumberTransactions.this;
                            generalMobileNumberTransactions2.clevertapEventHandler("Load", generalMobileNumberTransactions2.et_mobileNumber.getText().toString(), GeneralMobileNumberTransactions.this.et_amount.getText().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles the contact picker result: request code 0 with RESULT_OK (-1). The first row's
        // "data1" column is normalized into the field, and clearing focus then fires the
        // focus-loss event if the field held focus. CliqqApp.activityResumed runs for every
        // result, whatever its codes.
        super.onActivityResult(requestCode, resultCode, intent);
        CliqqApp.activityResumed();
        if (requestCode == 0 && resultCode == -1) {
            Uri data = intent.getData();
            if (data != null) {
                Cursor cursor = getContentResolver().query(data, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    this.et_mobileNumber.setText(ContactUtils.normalizeMobileNumber(cursor.getString(cursor.getColumnIndex("data1"))));
                    this.et_mobileNumber.clearFocus();
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Only views and listeners are set up here; the biller data is filled in later, in
        // onStart.
        setContentView(R.layout.activity_mobile_number_transactions);
        initializeAppBar(this);
        this.tv_transactionType = (TextView) findViewById(R.id.tv_transaction_type);
        this.et_activityTitle = (EditText) findViewById(R.id.et_activity_title);
        this.tv_description = (TextView) findViewById(R.id.tv_description);
        this.et_mobileNumber = (AutoCompleteTextView) findViewById(R.id.et_mobileNumberValue);
        this.et_amount = (SBEditText) findViewById(R.id.et_amountValue);
        // One watcher serves both fields. String.matches needs the whole text to match, so "^0"
        // clears only the exact text "0" and "^\\." only ".": "0" and "." are emptied, while "05"
        // and "0.5" stay. The setText("") call re-enters this method once with empty text, which
        // matches neither.
        TextWatcher inputWatcher = new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (GeneralMobileNumberTransactions.this.et_amount.getText().toString().matches("^0") || GeneralMobileNumberTransactions.this.et_amount.getText().toString().matches("^\\.")) {
                    GeneralMobileNumberTransactions.this.et_amount.setText("");
                }
                GeneralMobileNumberTransactions.this.enableDisableButton();
            }
        };
        this.et_mobileNumber.addTextChangedListener(inputWatcher);
        this.et_amount.addTextChangedListener(inputWatcher);
        this.et_amount.setFilters(new InputFilter[]{new MoneyValueFilter(7, 2)});
        try {
            if (this.toDo != null) {
                if (this.toDo.equals("e_money")) {
                    clevertapEventHandler("eMoney", this.et_mobileNumber.getText().toString(), this.et_amount.getText().toString());
                } else if (this.toDo.equals("buy_pins") || this.toDo.equals("buy_load")) {
                    clevertapEventHandler("Load", this.et_mobileNumber.getText().toString(), this.et_amount.getText().toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Java picks the overload by static type, so the mobile field gets the
        // AutoCompleteTextView version and the amount field gets the SBEditText one.
        setOnFocusChangeListener(this.et_mobileNumber);
        setOnFocusChangeListener(this.et_amount);
        this.btn_confirm = (ImageView) findViewById(R.id.btn_confirm);
        // Pressed look: ACTION_DOWN (0) applies a multiplied gray tint and ACTION_UP (1) clears
        // it. Returning false leaves the touch unconsumed, so the click listener still fires.
        this.btn_confirm.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == 0) {
                    ((ImageView) view).setColorFilter(ContextCompat.getColor(GeneralMobileNumberTransactions.this, R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
                } else if (motionEvent.getAction() == 1) {
                    ((ImageView) view).setColorFilter(null);
                }
                return false;
            }
        });
        this.btn_confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                GeneralMobileNumberTransactions.this.checkInput();
            }
        });
        // Starts disabled; the text watcher enables it once both fields have text, for example
        // when onStart writes the fixed price.
        this.btn_confirm.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting to the view's queue runs the focus request after the view is attached; flag 1 is
        // SHOW_IMPLICIT for the input method service.
        this.et_mobileNumber.post(new Runnable() {
            public void run() {
                GeneralMobileNumberTransactions.this.et_mobileNumber.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) GeneralMobileNumberTransactions.this.getSystemService("input_method");
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(GeneralMobileNumberTransactions.this.et_mobileNumber, 1);
                }
            }
        });
        try {
            // Rebuilt on every resume, so the suggestions reflect the contacts and recent entries
            // at that time; failures are only printed.
            setMobileNumber();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.biller = (Biller) extras.getSerializable("details");
            this.toDo = extras.getString("toDo");
        }
        // isWholeNumber "1" sets input type 2, TYPE_CLASS_NUMBER, which has no decimal flag.
        if (this.biller.isWholeNumber().equals("1")) {
            this.et_amount.setInputType(2);
        }
        HashMap<String, Object> eventData = new HashMap<>();
        String currentToDo = this.toDo;
        if (currentToDo != null) {
            // The hash comparison narrows to a candidate and equals confirms it: option 0 is
            // "e_money", 1 is "buy_pins", 2 is "buy_load", and -1 is anything else, which leaves
            // an empty label. Only "e_money" and "buy_load" send a selection event.
            int option = -1;
            int hashCode = currentToDo.hashCode();
            if (hashCode != -2027559834) {
                if (hashCode != -984341761) {
                    if (hashCode == -984227945 && currentToDo.equals("buy_pins")) {
                        option = 1;
                    }
                } else if (currentToDo.equals("buy_load")) {
                    option = 2;
                }
            } else if (currentToDo.equals("e_money")) {
                option = 0;
            }
            String transactionType = "Add e-Money";
            if (option != 0) {
                if (option == 1) {
                    transactionType = "Pin Purchase";
                } else if (option == 2) {
                    transactionType = "Load Purchase";
                    eventData.put("selected_load_options", "Success");
                    NetcoreUtils netcoreUtils = this.nc;
                    Objects.requireNonNull(netcoreUtils);
                    netcoreUtils.trackEvent("Select_Load_Options", eventData);
                } else {
                    transactionType = "";
                }
            } else {
                eventData.put("select_emoney_provider", "Success");
                NetcoreUtils netcoreUtils2 = this.nc;
                Objects.requireNonNull(netcoreUtils2);
                netcoreUtils2.trackEvent("Select_E-Money_Provider", eventData);
            }
            this.tv_transactionType.setText(transactionType);
        }
        // The title is shown only when it is non-null, and a non-empty display name then replaces
        // it.
        if (this.biller.getTitle() != null) {
            this.et_activityTitle.setText(this.biller.getTitle());
            if (this.biller.getDisplay_name() != null && !this.biller.getDisplay_name().isEmpty()) {
                this.et_activityTitle.setText(this.biller.getDisplay_name());
            }
        }
        this.fromRange = this.biller.getFromRange();
        this.toRange = this.biller.getToRange();
        if (this.biller.getDescription() != null) {
            this.tv_description.setText(this.biller.getDescription());
        } else if (this.biller.getSubtitle() != null) {
            this.tv_description.setText(this.biller.getSubtitle());
        }
        Double price = Double.valueOf(Double.parseDouble(String.valueOf(this.biller.getPrice())));
        this.et_amount.setText(String.format(Locale.US, "%.2f", new Object[]{price}));
        if (!this.toDo.equals("e_money")) {
            this.et_amount.setEnabled(false);
        } else {
            this.et_amount.setEnabled(true);
            this.et_amount.setText("");
        }
        // Read last and used only by checkInput to price the fee.
        this.fee = this.biller.getFees();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void setOnFocusChangeListener(SBEditText amountField) {
        amountField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        if (GeneralMobileNumberTransactions.this.toDo == null) {
                            return;
                        }
                        if (GeneralMobileNumberTransactions.this.toDo.equals("e_money")) {
                            GeneralMobileNumberTransactions generalMobileNumberTransactions = GeneralMobileNumberTransactions.this;
                            generalMobileNumberTransactions.clevertapEventHandler("eMoney", generalMobileNumberTransactions.et_mobileNumber.getText().toString(), GeneralMobileNumberTransactions.this.et_amount.getText().toString());
                        } else if (GeneralMobileNumberTransactions.this.toDo.equals("buy_pins") || GeneralMobileNumberTransactions.this.toDo.equals("buy_load")) {
                            GeneralMobileNumberTransactions generalMobileNumberTransactions2 = GeneralMobileNumberTransactions.this;
                            generalMobileNumberTransactions2.clevertapEventHandler("Load", generalMobileNumberTransactions2.et_mobileNumber.getText().toString(), GeneralMobileNumberTransactions.this.et_amount.getText().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
