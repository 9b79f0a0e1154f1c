/*
 * Collects a biller's one or two reference fields and an amount, checks them, works out a
 * convenience fee, and asks CliqqAPI to create a pay transaction. On success it saves the
 * transaction and the entered values as recent contacts, then hands the barcode and amounts to
 * GeneralTransactionDetailsActivity and closes. onCreate takes the Biller from the launching
 * intent, either directly or rebuilt from a RecentBiller's JSON, and wires the listeners. onResume
 * rebuilds labels, input formats and drop-down adapters from Field rows in the local database and,
 * once, prefills values from the recent biller. fromRange and toRange are set in onCreate and read
 * in checkInput, and recentContactsList and recentContactsAdapter are shared by both adapter
 * builders and an asynchronous callback.
 */
package com.soldevex.loyalty.screens.transactions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Adapters.ListAdapters.contacts.ListTitleAdapter;
import com.soldevex.loyalty.Adapters.ListAdapters.contacts.MergeAdapter;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Exceptions.InvalidInputException;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.Lists.Biller;
import com.soldevex.loyalty.Models.Lists.Field;
import com.soldevex.loyalty.Models.RecentBiller;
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
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PayBillsTransaction extends CliqqActivity {

    /**
     * Shared Crashlytics instance. checkInput logs the message of a NumberFormatException raised
     * during the amount range checks to it.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private boolean isAppMovedToBackground = false;
    /**
     * Set to true just before this screen starts the details screen and finishes.
     */
    private boolean isTransactionDetailsNext = false;
    /**
     * Guards the recent-biller prefill in onResume so it runs only on the first resume. Otherwise
     * every return to the screen would overwrite what the user typed.
     */
    private boolean isRecentBillerPrefilled = false;
    /**
     * Read in onCreate from the "details" extra when the intent has no "type" extra, or rebuilt
     * from a RecentBiller when type is "Recently Paid". Any other type leaves it unset, and almost
     * every method dereferences it.
     */
    private Biller biller;
    /**
     * Non-null only for "Recently Paid" launches. Its stored details JSON supplies the one-time
     * prefill in onResume.
     */
    private RecentBiller recentBiller;
    /**
     * The label texts are more than display. checkInput tests them for "mobile" to choose
     * validation, uses them as JSON keys and builds recent-value keys from them, and setFields
     * writes them from the database.
     */
    private TextView fieldOneLabel;
    private TextView fieldTwoLabel;
    private TextView fieldThreeLabel;
    private AutoCompleteTextView fieldOne;
    private AutoCompleteTextView fieldTwo;
    /**
     * Amount input. Its text can be null, so every read checks getText() first.
     */
    private SBEditText fieldThree;
    private ImageView btn_confirm;
    /**
     * A new dialog is created on each checkInput call. The validation catches, the response
     * callback and the error callback each dismiss it on their own paths.
     */
    private ProgressDialog progressDialog;
    /**
     * Reassigned each time setAutoComplete or setMobileNumber runs, so it holds the list of
     * whichever field was set up last.
     */
    private ArrayList<Map<String, String>> recentContactsList;
    private SimpleAdapter recentContactsAdapter;


    /**
     * Validates the inputs, computes fee and final amount, and sends the create-transaction
     * request; the result arrives later in one of two callbacks. Each validation failure logs an
     * analytics error event and then throws, which stops the method before any request is built.
     * The progress dialog is shown before validation, so every exit path, thrown or asynchronous,
     * has to dismiss it.
     */
    private void checkInput() {


        // Clearing focus fires the focus-change listeners, which send the input-info analytics
        // event with the current values before submission.
        fieldOne.clearFocus();
        fieldTwo.clearFocus();
        fieldThree.clearFocus();

        try {
            // The dialog is not cancelable, so the user cannot dismiss it and tap confirm again
            // while the request is running. It is shown only while the activity is not finishing,
            // because a dialog cannot attach to a window that is closing.
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Creating Transaction");
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            if(!isFinishing())
                progressDialog.show();


            String fieldOneValue = fieldOne.getText().toString();
            String fieldOneValueText = fieldOneLabel.getText().toString();
            // A label containing "mobile", in any letter case, marks the field as a mobile number.
            // The flag chooses the validation here, decides how the value is saved as a contact on
            // success, and is sent in params.
            boolean isFirstFieldMobile = fieldOneValueText.toLowerCase().contains("mobile");

            if (fieldOneValue.length() == 0){
                clevertapEventErrorHandler("The " + fieldOneLabel.getText() + " field cannot be left empty.", "incorrect_input");
                throw new InvalidInputException(this, "The " + fieldOneLabel.getText() + " field cannot be left empty.");
            }

            String fieldTwoValue = fieldTwo.getText().toString();
            String fieldTwoValueText = fieldTwoLabel.getText().toString();
            boolean isSecondFieldMobile = fieldTwoValueText.toLowerCase().contains("mobile");

            // The second field is required only when visible. setFields hides it when the biller
            // has no second field.
            if (fieldTwoValue.length() == 0 && fieldTwo.getVisibility() == View.VISIBLE){
                clevertapEventErrorHandler("The " + fieldTwoLabel.getText() + " field cannot be left empty.", "incorrect_input");
                throw new InvalidInputException(this, "The " + fieldTwoLabel.getText() + " field cannot be left empty.");
            }

            String AMOUNT = fieldThree.getText() == null ? "" : fieldThree.getText().toString();

            if (AMOUNT.length() == 0){
                clevertapEventErrorHandler("The " + fieldThreeLabel.getText() + " field cannot be left empty.", "incorrect_input");
                throw new InvalidInputException(this, "The " + fieldThreeLabel.getText() + " field cannot be left empty.");
            }

            // A label that contains "/" skips the mobile-number check. A field labelled with a
            // mobile number or an alternative therefore accepts any non-empty value.
            if (isFirstFieldMobile)
                if (!ContactUtils.isMobileNumber(fieldOneValue)){
                    if(!fieldOneValueText.contains("/")) {
                        clevertapEventErrorHandler("Invalid mobile number.", "incorrect_input");
                        throw new InvalidInputException(this, "Invalid mobile number.");
                    }
                }

            // The same rule applies to the second field, but only when it has text and is visible;
            // an empty hidden field is never checked.
            if (fieldTwoValue.length() > 0)
                if (fieldTwo.getVisibility() == View.VISIBLE && isSecondFieldMobile)
                    if (!ContactUtils.isMobileNumber(fieldTwoValue)){
                        if(!fieldTwoValueText.contains("/")) {
                            clevertapEventErrorHandler("Invalid mobile number.", "incorrect_input");
                            throw new InvalidInputException(this, "Invalid mobile number.");
                        }
                    }

            // The fee comes from the biller's fee string: null means zero, text with "%" is a
            // percentage of the amount, and anything else is a fixed fee. For example, "2.5%" with
            // amount "200" gives 2.5/100 = 0.0250, times 200, which is 5.0000. The division keeps
            // four decimals and rounds down, so "1.255%" becomes 0.0125 and 0.00005 of the rate is
            // lost.
            String fees = biller.getFees();
            BigDecimal FEE = new BigDecimal(0);
            if (fees == null){
                FEE = new BigDecimal(0);
            } else if(fees.contains("%")) {
                String amount = fees.replaceAll("%", "");
                FEE = new BigDecimal(amount).divide(new BigDecimal(100), 4, RoundingMode.DOWN).multiply(new BigDecimal(AMOUNT));
            } else {
                FEE = new BigDecimal(fees);

            }

            // The parsed amount is used for the range checks and, in the success callback,
            // compared with the server's adjusted amount.
            BigDecimal centAMOUNT = new BigDecimal(AMOUNT);

            // The final amount is derived by BuyUtils from the entered amount and the fee, and is
            // only sent as the "finalAmount" param.
            BigDecimal AMOUNT_FINAL = BuyUtils.computeFinalAmount(centAMOUNT, FEE);

            // The bounds are biller strings, and a null or empty bound means no limit on that
            // side. With fromRange "50" and amount "20", compareTo returns negative and the
            // minimum message is shown. A bound that is not a number throws NumberFormatException,
            // which the catch turns into the generic "Invalid amount." error.
            try {
                if (fromRange != null && fromRange.length() > 0)
                    if (centAMOUNT.compareTo(new BigDecimal(fromRange)) < 0) {
                        clevertapEventErrorHandler("Invalid amount. Minimum amount possible is " + fromRange + ".", "incorrect_input");
                        throw new InvalidInputException(this, "Invalid amount. Minimum amount possible is " + fromRange + ".");
                    }

                if (toRange != null && toRange.length() > 0)
                    if (centAMOUNT.compareTo( new BigDecimal(toRange)) > 0) {
                        clevertapEventErrorHandler("Invalid amount. Maximum amount possible is " + toRange + ".", "incorrect_input");
                        throw new InvalidInputException(this, "Invalid amount. Maximum amount possible is " + toRange + ".");
                    }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                crashlytics.log(nfe.getLocalizedMessage());
                clevertapEventErrorHandler("Invalid amount.", "incorrect_input");
                throw new InvalidInputException(this, "Invalid amount.");
            }

            String ITEM_CODE = biller.getItemCode();
            String ITEM_NAME = biller.getTitle();
            String TYPE = biller.getCategory();

            // These params only feed computeNeededParams. The request below receives what that
            // method returns, not this map.
            HashMap<String, String> params = new HashMap<>();

            params.put("type", TYPE);
            params.put("merchantRef", fieldOneValue);
            params.put("amount", AMOUNT);
            params.put("finalAmount", AMOUNT_FINAL.toPlainString());
            params.put("convenienceFee", FEE.toPlainString());
            params.put("itemCode", ITEM_CODE);
            params.put("itemName", ITEM_NAME);
            params.put("image", biller.getImageURL());
            params.put("secondField", fieldTwoValue);
            params.put("isFirstFieldMobile", Boolean.toString(isFirstFieldMobile));
            params.put("isSecondFieldMobile", Boolean.toString(isSecondFieldMobile));

            // The request reads positions 0 to 5 of the returned array by index, so their order
            // must match what computeNeededParams produces.
            final String[] neededParams = BuyUtils.computeNeededParams(params, this, biller);
            final String NETWORK_FEE = neededParams[0];
            final String SUCCESS_URL = neededParams[1];
            final String FAILURE_URL = neededParams[2];

            final String merchantRef = neededParams[3];
            final String webRef = neededParams[4];
            final String currency = neededParams[5];

            // getHelper can throw ClosedDatabaseHelperException. In that case helper stays null
            // and the progress dialog is dismissed here.
            DatabaseHelper helper = null;
            try {
                helper = getHelper();
            } catch (ClosedDatabaseHelperException e) {
                progressDialog.dismiss();
                e.printStackTrace();
            }
            // The field values are keyed by their label texts, the same keys onResume uses to read
            // recent-biller details. If both labels have identical text, the second put replaces
            // the first value.
            JSONObject jsonBiller = new JSONObject();
            jsonBiller.put("billerName",ITEM_NAME);
            jsonBiller.put("billerType","BILL PAYMENT");
            jsonBiller.put(fieldOneValueText,fieldOneValue);
            jsonBiller.put(fieldTwoValueText,fieldTwoValue);

            // Final copies are needed because the callback lambdas can only capture effectively
            // final locals.
            final DatabaseHelper finalHelper = helper;
            BigDecimal finalFEE = FEE;
            CliqqAPI.getInstance(this).create7PayTransactionThroughRedemptionHost(finalHelper, NETWORK_FEE, SUCCESS_URL, FAILURE_URL, merchantRef, webRef, currency, ITEM_CODE, jsonBiller, ITEM_NAME,
                    response -> {
                        // Only a non-null response with errorCode "200" counts as a reply to
                        // process. A null response or any other code goes to the failure branch
                        // below.
                        if (response != null && "200".equals(response.errorCode)) {
                            System.out.println(response.toString());
                            Intent generalTransactionDetails = new Intent(PayBillsTransaction.this, GeneralTransactionDetailsActivity.class);
                            CreateTransactionForBillerResponse createTransactionResponse = response;
                            // When payID is missing at the top level, the message string is parsed
                            // as a nested response of the same type. A parse failure, or a null
                            // result from Gson (as for a null message), falls back to the original
                            // response.
                            if(response.payID == null){
                                try {
                                    createTransactionResponse = new GsonBuilder().create().fromJson(response.message, CreateTransactionForBillerResponse.class);
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                    createTransactionResponse = null;
                                }
                                if (createTransactionResponse == null)
                                    createTransactionResponse = response;
                            }

                            // A payID is the success marker; it becomes the barcode on the details
                            // screen. Without one, the server's message, or a generic text, is
                            // shown as a failure.
                            if(createTransactionResponse.payID != null){
                                DatabaseHelper helper2 = null;
                                try {
                                    helper2 = getHelper();
                                } catch (ClosedDatabaseHelperException e) {
                                    e.printStackTrace();
                                }
                                GetTransactionListResponse.createOrUpdate(helper2, createTransactionResponse, biller);

                                // Mobile values are saved as contacts under the normalized number.
                                // Other values are saved under the key "<biller title>-<label>";
                                // for title T and label "Account Number" that is "T-Account
                                // Number". setAutoComplete reads this same key to offer recent
                                // entries for that field.
                                if (isFirstFieldMobile) {
                                    //SET CONTACT NAME
                                    if (helper2 != null) {
                                        Contact contact = Contact.getContact(helper2, ContactUtils.normalizeMobileNumber(fieldOneValue));
                                        contact.setLastAccessedNow(helper2);
                                    }
                                }
                                else{
                                    String recentField = biller.getTitle() + "-" + fieldOneValueText;
                                    if (helper2 != null){
                                        Contact contact = Contact.getContact(helper2, fieldOne.getText().toString(), recentField);
                                        contact.setLastAccessedNow(helper2, recentField);
                                    }
                                }

                                // The second field is recorded only when visible, using the same
                                // mobile and non-mobile rule as the first.
                                if(fieldTwo.getVisibility() == View.VISIBLE) {
                                    if (isSecondFieldMobile) {
                                        if (helper2 != null) {
                                            Contact contact = Contact.getContact(helper2, ContactUtils.normalizeMobileNumber(fieldTwoValue));
                                            contact.setLastAccessedNow(helper2);
                                        }
                                    }else{
                                            String recentField = biller.getTitle() + "-" + fieldTwoValueText;
                                            if (helper2 != null){
                                                Contact contact = Contact.getContact(helper2, fieldTwo.getText().toString(), recentField);
                                                contact.setLastAccessedNow(helper2, recentField);
                                            }
                                    }
                                }

                                // Both the creation time and any parsed expiry are shown in the
                                // pattern "MMM dd, yyyy h:mm a", in English and in GMT+8.
                                SimpleDateFormat timeStamp = new SimpleDateFormat("MMM dd, yyyy h:mm a", Locale.ENGLISH);
                                timeStamp.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                                // This "amount" extra is overwritten further down with the
                                // server's amount when one is returned.
                                generalTransactionDetails.putExtra("amount", AMOUNT);
                                generalTransactionDetails.putExtra("dateCreated", timeStamp.format(Calendar.getInstance().getTime()));

                                String expiryDate = null;
                                if(createTransactionResponse.expiryDate != null){
                                    expiryDate = createTransactionResponse.expiryDate;
                                }
                                else if(createTransactionResponse.expDate != null){
                                    expiryDate = createTransactionResponse.expDate;
                                }
                                // A 14-character expiry is read as yyyyMMddHHmmss, rewritten as
                                // "yyyy-MM-ddTHH:mm:ssZ", parsed by DateUtils and reformatted with
                                // the timestamp pattern. An expiry of any other length is passed
                                // on exactly as received.
                                if(expiryDate != null && expiryDate.length()== 14){
                                    expiryDate = expiryDate.substring(0,4) + "-" + expiryDate.substring(4,6) + "-" + expiryDate.substring(6,8) + "T"
                                            + expiryDate.substring(8,10) + ":" + expiryDate.substring(10,12) + ":" + expiryDate.substring(12,14) + "Z";
                                    expiryDate = timeStamp.format(DateUtils.toDateTZbutGMT(expiryDate));
                                }
                                generalTransactionDetails.putExtra("activity_title", ITEM_NAME);
                                generalTransactionDetails.putExtra("expiryDate", expiryDate);
                                generalTransactionDetails.putExtra("firstFieldLabel", fieldOneValueText);
                                generalTransactionDetails.putExtra("firstField",fieldOneValue);
                                generalTransactionDetails.putExtra("secondFieldLabel", fieldTwoValueText);
                                generalTransactionDetails.putExtra("secondField",fieldTwoValue);
                                generalTransactionDetails.putExtra("status","PENDING");
                                generalTransactionDetails.putExtra("barcode",createTransactionResponse.payID);
                                generalTransactionDetails.putExtra("merchantRef",createTransactionResponse.merchantRef);
                                generalTransactionDetails.putExtra("type", "bills payment");
                                // The amounts default to the user's values and are replaced by
                                // server values when present. For example, with amount 100 and fee
                                // 10, total starts at 110. An adjustedAmount of 95 is below 100,
                                // so netCredit becomes 95 and total becomes 100. An adjustedAmount
                                // of 110 sets total to 110 and leaves netCredit at 100.
                                BigDecimal finaAmount = new BigDecimal(AMOUNT);
                                BigDecimal fee = finalFEE;
                                BigDecimal netCredit = finaAmount;
                                BigDecimal adjustedAmount = new BigDecimal(0);
                                BigDecimal total = finaAmount.add(finalFEE);
                                System.out.println(finalFEE + ":" + finaAmount + ":" + adjustedAmount + ":" + netCredit + ":" + total);
                                if(createTransactionResponse.amount != null) finaAmount = createTransactionResponse.amount;
                                generalTransactionDetails.putExtra("amount", finaAmount.toPlainString());
                                if(createTransactionResponse.serviceCharge != null) fee = createTransactionResponse.serviceCharge;
                                generalTransactionDetails.putExtra("fee",fee.toPlainString());
                                if(createTransactionResponse.adjustedAmount != null) {
                                    adjustedAmount = createTransactionResponse.adjustedAmount;
                                    // This compares against the entered amount, not the server's
                                    // amount field assigned above.
                                    if (centAMOUNT.compareTo(adjustedAmount) > 0) {
                                        netCredit = adjustedAmount;
                                        total = centAMOUNT;
                                    } else {
                                        total = adjustedAmount;
                                    }
                                }
                                generalTransactionDetails.putExtra("netAmountCredited",netCredit.toPlainString());
                                generalTransactionDetails.putExtra("totalAmount",total.toPlainString());
                                System.out.println(fee + ":" + finaAmount + ":" + adjustedAmount + ":" + netCredit + ":" + total);
                                System.out.println(generalTransactionDetails.getExtras().toString());
                                if(!isFinishing())
                                    progressDialog.dismiss();
                                // Finishing after starting the details screen means pressing Back
                                // there does not return to this filled-in form.
                                isTransactionDetailsNext = true;
                                startActivity(generalTransactionDetails);
                                finish();
                            }
                            else{
                                progressDialog.dismiss();
                                String message = createTransactionResponse.message != null ? createTransactionResponse.message : "For some reason, an error occurred while processing your transaction. ";
                                DialogUtils.displayDialog(this, "Transaction Failed", message);
                            }
                        }else {
                            try {
                                progressDialog.dismiss();
                                String message = "For some reason, an error occurred while processing your transaction. ";
                                // An error message is only used if it is a JSON object with a
                                // "message" member. Anything else keeps the default message.
                                if(response != null && response.message != null){
                                    try {
                                        Gson gson = new GsonBuilder().create();
                                        // A message that is not JSON, is not a JSON object, or has
                                        // a "message" member that is not a primitive throws here.
                                        // The catch then keeps the default text. For example,
                                        // {"message":"Biller offline"} shows "Biller offline".
                                        JsonObject jsonMessage = gson.fromJson(response.message, JsonObject.class);
                                        if (jsonMessage.has("message")) {
                                            String newMessage = jsonMessage.get("message").getAsString();
                                            message = newMessage;
                                        }
                                    } catch (Exception parseException) {
                                        parseException.printStackTrace();
                                    }
                                }
                                DialogUtils.displayDialog(this, "Transaction Failed", message);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }, error -> {
                        // Network failures end up here. A CliqqVolleyError supplies its own dialog
                        // text; any other error shows the generic failure text. Both are tagged
                        // "connection_status", which leaves the connection_timeout flag at "N".
                        try {
                            progressDialog.dismiss();
                            if (error instanceof CliqqVolleyError) {
                                CliqqVolleyError cliqqE = (CliqqVolleyError) error;
                                clevertapEventErrorHandler(cliqqE.getDialogMessage(),"connection_status");
                                DialogUtils.displayDialog(this, cliqqE);
                            } else {
                                clevertapEventErrorHandler("For some reason, an error occurred while processing your transaction. ","connection_status");
                                DialogUtils.displayDialog(this, "Transaction Failed", "For some reason, an error occurred while processing your transaction. ");
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    });


        } catch (CliqqException e) {
            // CliqqException failures raised in this method are shown with the exception's own
            // dialog, and only while the activity is not finishing.
            progressDialog.dismiss();
            if(!isFinishing())
                DialogUtils.displayDialog(this, e);
            Log.e("Load Mobile", null, e);
        } catch (JSONException e) {
            // JSONException is declared by the jsonBiller.put calls when building the request
            // body.
            progressDialog.dismiss();
            if(!isFinishing())
                DialogUtils.displayDialog(this, "ERROR", "Sorry nn error occurred. Please try again.");
            Log.e("Load Mobile", null, e);
        }
    }

    /**
     * Sends the "Pay_Bill_Barcode_Generated_Error" event with the error text and three flags that
     * default to "N". Only the value "connection_timeout" sets its flag to "Y"; both branches send
     * the same event name.
     */
    private void clevertapEventErrorHandler(String error,String timeoutError){
        NetcoreUtils netcore = new NetcoreUtils();
        HashMap<String, Object> netcoreProps = new HashMap<>();
        netcoreProps.put("error",error);
        netcoreProps.put("down_server","N");
        netcoreProps.put("connection_timeout","N");
        netcoreProps.put("internet_connection","N");

        if (timeoutError.equals("connection_timeout")){
            netcoreProps.put("connection_timeout","Y");
            netcore.trackEvent("Pay_Bill_Barcode_Generated_Error",netcoreProps);

        }else{
            netcore.trackEvent("Pay_Bill_Barcode_Generated_Error",netcoreProps);

        }
    }
    /**
     * Sends the "Pay_Bill_Input_Info_new" event with the amount as a float and the two field
     * values with all curly braces removed. An empty or non-numeric amount makes Float.parseFloat
     * throw; every caller in this class catches that, so no event is sent until an amount is
     * typed.
     */
    private void clevertapEventHandler(String fieldOne, String fieldTwo, String fieldThree) {
        System.out.println("Amount Before: "+ fieldThree);
        float fieldThree1 = Float.parseFloat(fieldThree);

        HashMap<String, Object> netcoreProps = new HashMap<>();
        netcoreProps.put("transaction_type","Bill");
        netcoreProps.put("amount",fieldThree1);
        netcoreProps.put("first_field",fieldOne.replaceAll("\\{","").replaceAll("\\}",""));
        netcoreProps.put("second_field",fieldTwo.replaceAll("\\{","").replaceAll("\\}",""));

        NetcoreUtils netcore = new NetcoreUtils();
        netcore.trackEvent("Pay_Bill_Input_Info_new",netcoreProps);
    }
    /**
     * Amount bounds copied from the biller in onCreate. A null or empty string means no bound.
     */
    private String fromRange;
    private String toRange;

    /**
     * Runs on every text change in any of the three fields. The button is enabled only when field
     * one has text, field two is GONE or has text, and the amount has text. The state, and the
     * matching drawable, change only when they differ from the current state, so repeated
     * keystrokes do not reset the image.
     */
    private void enableDisableButton() {
        if (fieldOne.getText().length() > 0 &&
                    (fieldTwo.getVisibility() == View.GONE || fieldTwo.getText().length() > 0) &&
                        (fieldThree.getText() != null && fieldThree.getText().length() > 0)) {
            if (!btn_confirm.isEnabled()) {
                runOnUiThread(() -> {
                    btn_confirm.setEnabled(true);
                    btn_confirm.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_confirm_b));
                });
            }
        } else {
            if (btn_confirm.isEnabled()) {
                runOnUiThread(() -> {
                    btn_confirm.setEnabled(false);
                    btn_confirm.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_confirm_a));
                });
            }
        }
    }

    /**
     * Builds the drop-down for a non-mobile field. The contacts list stays empty, so only the
     * "Recent Contacts" section is filled, with values saved under "<biller title>-<label>". If
     * the database step throws, the merge adapter gets no recent section and the field still gets
     * an adapter.
     */
    private void setAutoComplete(AutoCompleteTextView textView, String fieldValueText) {

        MergeAdapter mergeAdapter = new MergeAdapter();

        ArrayList<Map<String, String>> contactsList = new ArrayList<>();

        SimpleAdapter contactsAdapter =
                new SimpleAdapter(this, contactsList,
                        R.layout.custom_view_autocomplete,
                        new String[]{"Name", "Phone"},
                        new int[]{R.id.tv_contactName, R.id.tv_contactNumnber});


        recentContactsList = new ArrayList<>();
        try {
            DatabaseHelper helper = getHelper();

            // This key matches the one checkInput writes after a successful transaction, which is
            // how past values come back here.
            String recentField = biller.getTitle() + "-" + fieldValueText;
            recentContactsList = ContactUtils.PopulateRecentContacts(helper, recentContactsList,recentField);
            recentContactsAdapter =
                    new SimpleAdapter(this, recentContactsList,
                            R.layout.custom_view_autocomplete,
                            new String[]{"Name", "Phone"},
                            new int[]{R.id.tv_contactName, R.id.tv_contactNumnber});

            mergeAdapter.setDataForFilter(contactsList, recentContactsList, new String[]{"Name", "Phone"}, new int[]{R.id.tv_contactName, R.id.tv_contactNumnber});
            mergeAdapter.addAdapter(new ListTitleAdapter(this, "Recent Contacts", recentContactsAdapter));
            mergeAdapter.addAdapter(recentContactsAdapter);

        }catch (Exception e){
            e.printStackTrace();
        }

        mergeAdapter.setContactsAdapter(contactsAdapter, recentContactsAdapter);
        textView.setAdapter(mergeAdapter);
        textView.setOnClickListener(v -> {
            try{ textView.showDropDown(); }catch (Exception e){e.printStackTrace(); }
        });
        // A chosen entry's first value goes through normalizeMobileNumber before being written,
        // the same as for mobile fields.
        textView.setOnItemClickListener((parent, view, position, id) -> {
            String[] phoneName = ContactUtils.getPhoneName(parent, position);
            String phoneNumber = phoneName[0];
            textView.setText(ContactUtils.normalizeMobileNumber(phoneNumber));

        });
    }

    /**
     * Reloads the Field by id from the local database. When the row exists and has a label, that
     * label, the format and the width replace the passed default. The final label then decides
     * whether the field gets phonebook handling or recent-value autocomplete. A null field hides
     * both views, and any exception is printed, leaving the view partly set up.
     */
    private void setFields(Field field, TextView fieldLabelView, String newFieldLabel, AutoCompleteTextView fieldEditTextView) {

        try {
            if (field != null) {
                DatabaseHelper helper = getHelper();
                Dao<Field, String> fieldDao = helper.getDao(Field.class);
                field = fieldDao.queryForId(field.getId());
                if (field != null && field.getLabel() != null) {
                    newFieldLabel = field.getLabel();
                    if (field.getFormat() != null)
                        setFormat(fieldEditTextView, field.getFormat());
                    // setFilters replaces any earlier filters on this view, so each resume
                    // installs exactly one length filter.
                    fieldEditTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(field.getWidth())});
                }

                fieldLabelView.setText(newFieldLabel);
                fieldEditTextView.setHint(newFieldLabel);

                // This uses the same "mobile" test as checkInput. Since both read the label text
                // written here, this label also decides the validation.
                if (newFieldLabel.toLowerCase().contains("mobile")) {
                    //SET MOBILE NUMBER
                    setMobileNumber(fieldEditTextView);
                } else {

                    //FOR NON-MOBILE NUMBER WITH AUTOCOMPLETE;
                    setAutoComplete(fieldEditTextView, newFieldLabel);
                }
            } else {
                fieldLabelView.setVisibility(View.GONE);
                fieldEditTextView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only "numeric" and "alphanumeric", in any letter case, change the input type. Any other
     * format leaves the type as it was.
     */
    private void setFormat(AutoCompleteTextView textView, String format) {
        switch (format.toLowerCase()) {
            case "numeric":
                textView.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case "alphanumeric":
                textView.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    /**
     * Sends the input-info event whenever the amount loses focus. The exception from an empty or
     * non-numeric amount is swallowed.
     */
    private void setOnFocusChangeListener(SBEditText sbEditText) {
        sbEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                try{
                    clevertapEventHandler(fieldOne.getText().toString(),fieldTwo.getText().toString(),fieldThree.getText().toString());
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Same event for the two text fields. It also fires when checkInput clears focus before
     * submitting.
     */
    private void setOnFocusChangeListener(AutoCompleteTextView autoCompleteTextView) {
        autoCompleteTextView.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                try{
                    clevertapEventHandler(fieldOne.getText().toString(),fieldTwo.getText().toString(),fieldThree.getText().toString());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setMobileNumber(AutoCompleteTextView autoCompleteTextView) {
        autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_contacts, 0);

        //on touch for phonebook Contacts
        autoCompleteTextView.setOnTouchListener((v, event) -> ContactUtils.isPhonebook(event, autoCompleteTextView, PayBillsTransaction.this));

        MergeAdapter mergeAdapter = new MergeAdapter();

        ArrayList<Map<String, String>> phonebookList = new ArrayList<>();
        phonebookList = ContactUtils.PopulatePeopleList(this, phonebookList);

        SimpleAdapter phonebookAdapter =
                new SimpleAdapter(this, phonebookList,
                        R.layout.custom_view_autocomplete,
                        new String[]{"Name", "Phone"},
                        new int[]{R.id.tv_contactName, R.id.tv_contactNumnber});

        recentContactsList = new ArrayList<>();
        try {
            DatabaseHelper helper = getHelper();
            recentContactsList = ContactUtils.PopulateRecentContacts(helper, recentContactsList);
            ContactUtils.resolveContactNames(helper, this, new ResponseListenerAdapter<ArrayList<Contact>>() {
                @Override
                public void onReceiveResponse(ArrayList<Contact> contactArrayList) {
                    recentContactsList = ContactUtils.PopulateRecentContacts(helper, recentContactsList);
                    if (!isFinishing())
                        runOnUiThread(() -> recentContactsAdapter.notifyDataSetChanged());
                }
            });
            recentContactsAdapter =
                    new SimpleAdapter(this, recentContactsList,
                            R.layout.custom_view_autocomplete,
                            new String[]{"Name", "Phone"},
                            new int[]{R.id.tv_contactName, R.id.tv_contactNumnber});
            mergeAdapter.setDataForFilter(phonebookList, recentContactsList, new String[]{"Name", "Phone"}, new int[]{R.id.tv_contactName, R.id.tv_contactNumnber});

            mergeAdapter.addAdapter(new ListTitleAdapter(this, "Recent Contacts", recentContactsAdapter));
            mergeAdapter.addAdapter(recentContactsAdapter);

        }catch (Exception e){
            e.printStackTrace();
        }
        // The phonebook section is added outside the try, so it is present even when the database
        // part fails.
        mergeAdapter.addAdapter(new ListTitleAdapter(this, "Phone Contacts", phonebookAdapter));
        mergeAdapter.addAdapter(phonebookAdapter);

        mergeAdapter.setContactsAdapter(phonebookAdapter, recentContactsAdapter);
        autoCompleteTextView.setAdapter(mergeAdapter);
        autoCompleteTextView.setOnClickListener(v -> {
            try{autoCompleteTextView.showDropDown();}catch (Exception e){e.printStackTrace();}
        });
        autoCompleteTextView.setOnItemClickListener((parent, view, position, id) -> {
            String[] phoneName = ContactUtils.getPhoneName(parent, position);
            String phoneNumber = phoneName[0];
            autoCompleteTextView.setText(ContactUtils.normalizeMobileNumber(phoneNumber));
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CliqqApp.activityResumed();
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Uri singleContactUri = data.getData();
            Cursor cursor = null;
            if (singleContactUri != null) {
                cursor = getContentResolver().query(singleContactUri, null, null, null, null);
            }
            if (cursor != null && cursor.moveToFirst()) {
                @SuppressLint("InlinedApi")
                int dataIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                if (fieldOne.isFocused()) {
                    fieldOne.setText(ContactUtils.normalizeMobileNumber(cursor.getString(dataIndex)));
                } else if (fieldTwo.isFocused()) {
                    fieldTwo.setText(ContactUtils.normalizeMobileNumber(cursor.getString(dataIndex)));
                }
                // The cursor is closed only on this path. A cursor with no rows is left open.
                cursor.close();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_bills_transaction);
        initializeAppBar(this);

        //CASTING
        fieldOneLabel = (TextView) findViewById(R.id.tv_label_accountnumber);
        fieldTwoLabel = (TextView) findViewById(R.id.tv_label_accountname);
        fieldThreeLabel = (TextView) findViewById(R.id.tv_label_amount);

        fieldOne = (AutoCompleteTextView) findViewById(R.id.et_accountnumber);
        fieldTwo = (AutoCompleteTextView) findViewById(R.id.et_accountname);
        fieldThree = (SBEditText) findViewById(R.id.et_amount);
        btn_confirm = (ImageView) findViewById(R.id.btn_confirm);

        String type = getIntent().getStringExtra("type");
        if (type == null) {
            biller = (Biller) getIntent().getSerializableExtra("details");
        } else {
            if (type.equalsIgnoreCase("Recently Paid")) {
                recentBiller = (RecentBiller) getIntent().getSerializableExtra("details");
                Gson gson = new Gson();
                biller = gson.fromJson(recentBiller.getBiller(), Biller.class);
            }
        }

        EditText activity_title = (EditText) findViewById(R.id.et_activity_title);
        activity_title.setText(biller.getTitle());
        if (biller.getDisplay_name() != null && !biller.getDisplay_name().isEmpty())
            activity_title.setText(biller.getDisplay_name());

        fromRange = biller.getFromRange();
        toRange = biller.getToRange();

        if (biller.getDescription() != null)
            ((TextView) findViewById(R.id.tv_description)).setText(biller.getDescription());
        else if (biller.getSubtitle() != null)
            ((TextView) findViewById(R.id.tv_description)).setText(biller.getSubtitle());

        // For billers flagged "1", the amount accepts plain numbers only, so no decimal point can
        // be typed.
        if (biller.isWholeNumber().equals("1")) {
            fieldThree.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        btn_confirm.setEnabled(false);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(fieldThree.getText() != null) {
                    // String.matches must match the whole text, so only an amount of exactly "0"
                    // or "." is cleared; "05" pasted in is kept. Clearing re-enters this watcher
                    // with "", which matches neither pattern, so the recursion stops after one
                    // pass.
                    if (fieldThree.getText().toString().matches("^0") || fieldThree.getText().toString().matches("^\\.")) {
                        fieldThree.setText("");
                    }
                }
                enableDisableButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        fieldOne.addTextChangedListener(textWatcher);
        fieldTwo.addTextChangedListener(textWatcher);
        fieldThree.addTextChangedListener(textWatcher);
        // setFilters replaces any filters already on the amount field with this single
        // MoneyValueFilter.
        fieldThree.setFilters(new InputFilter[]{new MoneyValueFilter(7,2)});
        try {
            // At creation the amount is empty, so parseFloat throws and this call sends nothing;
            // the catch keeps onCreate running.
            clevertapEventHandler(fieldOne.getText().toString(), fieldTwo.getText().toString(), fieldThree.getText().toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        setOnFocusChangeListener(fieldOne);
        setOnFocusChangeListener(fieldTwo);
        setOnFocusChangeListener(fieldThree);

        btn_confirm.setOnClickListener(view -> checkInput());

    }

    @Override
    public void onResume() {
        super.onResume();
        fieldOne.post(()->{
            fieldOne.requestFocus();
            InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imgr != null) {
                imgr.showSoftInput(fieldOne, InputMethodManager.SHOW_IMPLICIT);
            }
        });


        // The fields are rebuilt on every resume. A biller without a second field has it hidden.
        setFields(biller.getFirstField(), fieldOneLabel, "Account Number", fieldOne);
        setFields(biller.getSecondField(), fieldTwoLabel, "Account Name", fieldTwo);
        // The resolved label texts are copied back into the biller's Field objects. The first
        // field is dereferenced without a check; only the second is treated as optional here.
        biller.getFirstField().setLabel(fieldOneLabel.getText().toString());
        if (biller.getSecondField() != null)
            biller.getSecondField().setLabel(fieldTwoLabel.getText().toString());

        // The flag is set before parsing, so a failed prefill is not retried. Labels are the JSON
        // keys, and a missing key throws inside the try. If the first key exists and the second
        // does not, field one stays filled and field two stays empty.
        if (recentBiller != null && !isRecentBillerPrefilled) {
            isRecentBillerPrefilled = true;
            try{
                JSONObject jO = new JSONObject(recentBiller.getRecentBillerDetails());
                String firstFieldLabel = fieldOneLabel.getText().toString();
                String secondFieldLabel = fieldTwoLabel.getText().toString();
                fieldOne.setText( jO.getString(firstFieldLabel) );
                fieldTwo.setText( jO.getString(secondFieldLabel) );
                }catch (Throwable t){
                t.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }


}
