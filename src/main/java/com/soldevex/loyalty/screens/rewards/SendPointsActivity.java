/*
 * Runs the screen that transfers either regular points or one brand's e-Stamps to another member's
 * mobile number, with an optional short message. onCreate calls init, which fills the point-type
 * spinner and, when contacts access allows, fills the number field's dropdown from phone and
 * recent contacts. onCreate then wires the fields so that the send button is enabled only while
 * both number and amount are filled. Pressing send runs sendPoints, which checks the input and the
 * balance, stores mobileNumber, points and pointType in fields, and opens a confirmation dialog
 * whose OK button issues the request through CliqqAPI. The response listeners read those fields
 * back: on success they show a dialog whose dismissal refreshes the account and then closes the
 * screen, and on failure they log a classified error event and show an error dialog.
 */
package com.soldevex.loyalty.screens.rewards;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Adapters.ListAdapters.contacts.ListTitleAdapter;
import com.soldevex.loyalty.Adapters.ListAdapters.contacts.MergeAdapter;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.BlockedAccountException;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Exceptions.EmptyArgumentException;
import com.soldevex.loyalty.Exceptions.InsufficientFundsException;
import com.soldevex.loyalty.Exceptions.NoNetworkResponseException;
import com.soldevex.loyalty.Exceptions.NonZeroArgumentException;
import com.soldevex.loyalty.Fragments.dialogs.BreakdownDialog;
import com.soldevex.loyalty.Listeners.Done;
import com.soldevex.loyalty.Listeners.RefreshAccountListener;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.Models.facade.Rewards;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.ContactUtils;
import com.soldevex.loyalty.screens.utils.PermissionsDispatcherUtils;
import com.soldevex.loyalty.service.ClevertapErrorHandlerService;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.GetAccountRequest;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GiveBrandPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GivePointsRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;

public class SendPointsActivity extends CliqqActivity {

    /**
     * Shared by every instance and used only in clevertapEventHandler, which records the custom
     * event after a successful transfer.
     */
    public static NetcoreUtils nc = new NetcoreUtils();
    /**
     * Shared reporter. init sends it a ClosedDatabaseHelperException; other failures in init are
     * only printed.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Budget for the optional message. updateCharactersLeft subtracts the typed length from it to
     * build the label.
     */
    private static final int MAX_CHARACTERS = 30;

    public ClevertapErrorHandlerService ces;
    /**
     * Event name passed first to every ClevertapErrorHandlerService call in this class, both for
     * balance failures in sendPoints and for server errors in the two error listeners.
     */
    public String errorType = "Send_Points_Error";

    /**
     * Set by init when the permission check returns 2. onResume then shows the contacts rationale,
     * and showRationaleDialog clears the flag only once that dialog is actually shown, so an
     * attempt that shows nothing is repeated on the next resume.
     */
    private Boolean needPermission = false;

    /**
     * Amount being sent, rounded up to a whole number by sendPoints. The confirmation dialogs, the
     * success parsers and the error listeners read it afterwards for messages and analytics.
     */
    private BigDecimal points;
    /**
     * Both are set by sendPoints before any request goes out. mobileNumber holds the normalized
     * recipient, and pointType holds the spinner text: "Points" for regular points or a brand
     * title for e-Stamps. Later callbacks read these fields, so they always describe the most
     * recent send attempt.
     */
    private String mobileNumber, pointType ;

    /**
     * Entry 0 is always "Points" and the remaining entries are brand titles; sendPoints chooses
     * the transfer path from the selected text.
     */
    private Spinner sp_pointType;

    /**
     * Assigned in init before showContacts can run, because setAdapters attaches the merged
     * contacts adapter to this field.
     */
    private AutoCompleteTextView et_mobileNumber;
    private EditText et_points, et_messageValue;
    private ImageView btn_send;

    /**
     * Shows the remaining message length, which updateCharactersLeft rewrites after every edit.
     */
    private TextView tv_messageLabel;

    /**
     * Shows the chosen recipient's name, whether it was picked from the dropdown or from the
     * system contact picker.
     */
    private TextView tv_nickname;

    /**
     * Created only inside a confirmation OK handler, immediately before a request is sent, and
     * dismissed by whichever response listener fires. The listeners call dismiss without a null
     * check, which relies on that ordering.
     */
    private ProgressDialog progressDialog;

    /**
     * Obtained from getHelper() in init. Every Rewards and Contact lookup and the post-transfer
     * account refresh use it.
     */
    private DatabaseHelper databaseHelper;

    /**
     * Rows for the dropdown. Each map is keyed "Name" and "Phone" to match the SimpleAdapter
     * bindings in setAdapters, and showContacts builds both lists.
     */
    private ArrayList<Map<String, String>> phoneContactsList;
    private ArrayList<Map<String, String>> recentContactsList;

    /**
     * Created once and then reused. It holds titled sections for recent and phone contacts and
     * also receives the raw lists through setDataForFilter.
     */
    private MergeAdapter mergeAdapter;
    private SimpleAdapter recentContactsAdapter;

    /**
     * Stored by showRationaleDialog and kept until the user answers, so that both dialog listeners
     * act on the same request.
     */
    private PermissionRequest permissionRequest;

    /**
     * Handles the rationale dialog's buttons: Allow calls proceed and Deny calls cancel, and any
     * other button code is ignored. The null checks cover a callback that arrives before a request
     * has been stored.
     */
    private final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if(permissionRequest != null) {
                        permissionRequest.proceed();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    if(permissionRequest != null) {
                        permissionRequest.cancel();
                    }
                    break;
            }
        }
    };

    /**
     * Any dismissal of the rationale dialog cancels the stored request. showRationaleDialog makes
     * the dialog non-cancelable, so back presses and outside taps do not reach this listener.
     */
    private final DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (permissionRequest != null) {
                permissionRequest.cancel();
            }
        }
    };

    /**
     * This listener closes the screen once the account refresh reports done. Refresh errors are
     * ignored, so the screen stays open in that case. The refresh itself is built when it runs,
     * once databaseHelper is set.
     */
    private final Done refreshDone = new Done() {
        @Override
        public void done() {
            SendPointsActivity.this.finish();
        }

        @Override
        public void error(int errorType) {
        }
    };

    /**
     * Success path for regular points. The progress dialog is dismissed unless the screen is
     * finishing, NoNetworkResponseException.validate checks the response under the "Send Points"
     * label, and response.handle decides whether parseGivePointsResponse runs. A CliqqException
     * from these steps becomes an error dialog while the screen is alive; any other exception is
     * only printed.
     */
    private final ResponseListenerAdapter<MessageResponse> successfulPointsListener = new ResponseListenerAdapter<MessageResponse>() {
        @Override
        public void onReceiveResponse(MessageResponse response) {
            try {
                if (!isFinishing()) {
                    progressDialog.dismiss();
                }

                NoNetworkResponseException
                        .validate(SendPointsActivity.this, "Send Points", response);

                if (response.handle(SendPointsActivity.this)) {
                    parseGivePointsResponse(response);
                }
            } catch (CliqqException e) {
                if (!isFinishing()) {
                    DialogUtils.displayDialog(SendPointsActivity.this, e);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Follows the same sequence as successfulPointsListener, but validates under the "Send
     * e-Stamps" label and ends in parseGiveBrandStampsResponse.
     */
    private final ResponseListenerAdapter<MessageResponse> successfulStampsListener = new ResponseListenerAdapter<MessageResponse>() {
        @Override
        public void onReceiveResponse(MessageResponse response) {
            try {
                if (!isFinishing()) {
                    progressDialog.dismiss();
                }

                NoNetworkResponseException
                        .validate(SendPointsActivity.this, "Send e-Stamps", response);

                if (response.handle(SendPointsActivity.this)) {
                    parseGiveBrandStampsResponse(response);
                }
            } catch (CliqqException e) {
                if (!isFinishing()) {
                    DialogUtils.displayDialog(SendPointsActivity.this, e);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Failure path for regular points. It records the current total balance and the attempted
     * amount in an analytics event chosen by the error text, then shows an error dialog. Only
     * CliqqVolleyError instances are classified and logged; other error types get a fixed message.
     */
    private final ResponseListenerAdapter<MessageResponse> errorSendPointsListener = new ResponseListenerAdapter<MessageResponse>() {
        @Override
        public void onReceiveErrorResponse(VolleyError error) {
            if (!isFinishing()) {
                progressDialog.dismiss();
            }

            try {

                // Captured as plain text so that every branch can log it next to pointType, which
                // is always "Points" on this path.
                String balance = (String) Rewards.getTotalPoints(databaseHelper).toPlainString();

                if (error instanceof CliqqVolleyError) {
                    CliqqVolleyError cliqqError = (CliqqVolleyError) error;

                    // The first matching branch below wins, so a message that contains "BLOCKED"
                    // or "authentication" is treated as blocked even if it also contains a later
                    // phrase.
                    String descriptions = cliqqError.getDialogMessage();

                    if (descriptions != null && (descriptions.contains("BLOCKED")
                            || descriptions.contains("authentication")))
                    {
                        // Blocked or authentication failures are logged with the "BLOCKED" label
                        // and then thrown as BlockedAccountException. Throwing skips the error
                        // dialog below and leaves the exception to the catch clauses at the end.
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(errorType,
                                descriptions,
                                null,
                                null,
                                null,
                                balance+" "+pointType, points +" points",
                                null,
                                null,
                                "BLOCKED",
                                "N/A",
                                getApplicationContext());
                        throw new BlockedAccountException(SendPointsActivity.this);
                    }
                    else if("Timeout for connection exceeded".equalsIgnoreCase(cliqqError.getDialogMessage()))
                    {
                        // This branch and the next compare the whole message ignoring case, unlike
                        // the substring checks. Because equalsIgnoreCase is called on the literal,
                        // a null message yields false here rather than throwing.
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(errorType,
                                descriptions,
                                "connection_timeout",
                                null,
                                null,
                                balance+" "+pointType, points +" points",
                                null,
                                null,
                                "N/A",
                                "N/A",
                                getApplicationContext());
                    }
                    else if("Sorry an error occured. Please try again.".equalsIgnoreCase(cliqqError.getDialogMessage()))
                    {
                        // An exact match on the generic retry message is tagged "down_server".
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(errorType,
                                descriptions,
                                "down_server",
                                null,
                                null,
                                balance+" "+pointType, points +" points",
                                null,
                                null,
                                "N/A",
                                "N/A",
                                getApplicationContext());
                    }
                    else if (descriptions != null && descriptions.contains("The receiver mobile is not yet active, please ask receiver to activate his/her card")) {
                        // Inactive receiver, with the trailing labels "ACTIVE" and "INACTIVE".
                        // This is the only branch here that writes the amount with pointType, for
                        // example "5 Points", instead of "5 points".
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(errorType,
                                descriptions,
                                null,
                                null,
                                null,
                                balance+" "+pointType,
                                points +" "+pointType,
                                null,
                                null,
                                "ACTIVE",
                                "INACTIVE",
                                getApplicationContext());
                    }
                    else if (descriptions != null && descriptions.contains("The network request failed. This might be caused by a down server, an unavailable endpoint, or no internet connection.")) {
                        // Matches the network-failure text by substring and tags it
                        // "internet_connection".
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(errorType,
                                descriptions,
                                "internet_connection",
                                null,
                                null,
                                balance+" "+pointType, points +" points",
                                null,
                                null,
                                "N/A",
                                "N/A",
                                getApplicationContext());
                    }
                    else if (descriptions != null && descriptions.contains("The receiver has reached the maximum number of transfers allowed for the day. Please email help@shop.example for any query.")) {
                        // The receiver's daily transfer limit was reached, labelled "ACTIVE" and
                        // "LIMIT RECEIVE POINTS".
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(errorType,
                                descriptions,
                                null,
                                null,
                                null,
                                balance+" "+pointType, points +" points",
                                null,
                                null,
                                "ACTIVE",
                                "LIMIT RECEIVE POINTS",
                                getApplicationContext());
                    }
                    else if (descriptions != null && descriptions.contains("You have reached the maximum number of transfers allowed for the day. Please email help@shop.example for any query.")) {
                        // The sender's own daily limit was reached, labelled "LIMIT SEND POINTS"
                        // in the first of the two trailing label slots.
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(errorType,
                                descriptions,
                                null,
                                null,
                                null,
                                balance+" "+pointType, points +" points",
                                null,
                                null,
                                "LIMIT SEND POINTS",
                                "N/A",
                                getApplicationContext());
                    }
                    else
                    {
                        // Any other message, null included, is logged without a tag and with "N/A"
                        // in both label slots.
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(errorType,
                                descriptions,
                                null,
                                null,
                                null,
                                balance+" "+pointType, points +" points",
                                null,
                                null,
                                "N/A",
                                "N/A",
                                getApplicationContext());
                    }

                    // Every classified case except the blocked one reaches this line, so the user
                    // sees the error dialog after the event has been logged.
                    DialogUtils.displayDialog(SendPointsActivity.this, (CliqqVolleyError) error);

                } else {
                    // Errors that are not CliqqVolleyError instances skip analytics and get a
                    // fixed failure message.
                    DialogUtils.displayDialog(SendPointsActivity.this, "Send Points failed",
                            "For some reason, an error occurred while processing your transaction. ");
                }



            } catch (CliqqException e) {
                // A CliqqException raised anywhere in the try block is shown as a dialog; any
                // other exception is only printed.
                DialogUtils.displayDialog(SendPointsActivity.this, e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Mirrors errorSendPointsListener for e-Stamps, with the same message classification and
     * labels. The balance comes from the selected brand, and amounts are logged as points, then
     * pointType, then "e-Stamp(s)"; for example, 3 stamps of a brand titled Cafe give "3 Cafe
     * e-Stamp(s)".
     */
    private final ResponseListenerAdapter<MessageResponse> errorSendStampsListener = new ResponseListenerAdapter<MessageResponse>() {
        @Override
        public void onReceiveErrorResponse(VolleyError error) {
            if (!isFinishing()) {
                progressDialog.dismiss();
            }

            try {

                // Uses the balance for the brand in pointType rather than the total points used on
                // the regular path.
                String balance = (String) Rewards.getMyBalance(databaseHelper, pointType).toPlainString();

                if (error instanceof CliqqVolleyError) {
                    CliqqVolleyError cliqqError = (CliqqVolleyError) error;

                    String descriptions = cliqqError.getDialogMessage();

                    // Checked first, as on the points path: the blocked case is logged and thrown,
                    // which skips the dialog below.
                    if (descriptions != null && (descriptions.contains("BLOCKED")
                            || descriptions.contains("authentication")))
                    {
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(errorType,
                                descriptions,
                                null,
                                null,
                                null,
                                balance+" "+pointType, points +" "+pointType+" e-Stamp(s)",
                                null,
                                null,
                                "BLOCKED",
                                "N/A",
                                getApplicationContext());
                        throw new BlockedAccountException(SendPointsActivity.this);
                    }
                    else if("Timeout for connection exceeded".equalsIgnoreCase(cliqqError.getDialogMessage()))
                    {
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(errorType,
                                descriptions,
                                "connection_timeout",
                                null,
                                null,
                                balance+" "+pointType, points +" "+pointType+" e-Stamp(s)",
                                null,
                                null,
                                "N/A",
                                "N/A",
                                getApplicationContext());
                    }
                    else if("Sorry an error occured. Please try again.".equalsIgnoreCase(cliqqError.getDialogMessage()))
                    {
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(errorType,
                                descriptions,
                                "down_server",
                                null,
                                null,
                                balance+" "+pointType, points +" "+pointType+" e-Stamp(s)",
                                null,
                                null,
                                "N/A",
                                "N/A",
                                getApplicationContext());
                    }
                    else if (descriptions != null && descriptions.contains("The receiver mobile is not yet active, please ask receiver to activate his/her card")) {
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(errorType,
                                descriptions,
                                null,
                                null,
                                null,
                                balance+" "+pointType,
                                points +" "+pointType+" e-Stamp(s)",
                                null,
                                null,
                                "ACTIVE",
                                "INACTIVE",
                                getApplicationContext());
                    }
                    else if (descriptions != null && descriptions.contains("The network request failed. This might be caused by a down server, an unavailable endpoint, or no internet connection.")) {
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(errorType,
                                descriptions,
                                "internet_connection",
                                null,
                                null,
                                balance+" "+pointType, points +" "+pointType+" e-Stamp(s)",
                                null,
                                null,
                                "N/A",
                                "N/A",
                                getApplicationContext());
                    }
                    else if (descriptions != null && descriptions.contains("The receiver has reached the maximum number of transfers allowed for the day. Please email help@shop.example for any query.")) {
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(errorType,
                                descriptions,
                                null,
                                null,
                                null,
                                balance+" "+pointType, points +" "+pointType+" e-Stamp(s)",
                                null,
                                null,
                                "ACTIVE",
                                "LIMIT RECEIVE POINTS",
                                getApplicationContext());
                    }
                    else if (descriptions != null && descriptions.contains("You have reached the maximum number of transfers allowed for the day. Please email help@shop.example for any query.")) {
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(errorType,
                                descriptions,
                                null,
                                null,
                                null,
                                balance+" "+pointType, points +" "+pointType+" e-Stamp(s)",
                                null,
                                null,
                                "LIMIT SEND POINTS",
                                "N/A",
                                getApplicationContext());
                    }
                    else
                    {
                        ClevertapErrorHandlerService.clevertapEventErrorHandler(errorType,
                                descriptions,
                                null,
                                null,
                                null,
                                balance+" "+pointType, points +" "+pointType+" e-Stamp(s)",
                                null,
                                null,
                                "N/A",
                                "N/A",
                                getApplicationContext());
                    }

                    // The error dialog is shown for every classified case that did not throw.
                    DialogUtils.displayDialog(SendPointsActivity.this, (CliqqVolleyError) error);

                } else {
                    DialogUtils.displayDialog(SendPointsActivity.this, "Send Points failed",
                            "For some reason, an error occurred while processing your transaction. ");
                }

            } catch (CliqqException e) {
                DialogUtils.displayDialog(SendPointsActivity.this, e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Keeps the message label's remaining-character count current after each edit. onCreate
     * attaches it to et_messageValue.
     */
    private final TextWatcher textwatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            updateCharactersLeft();
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {}
    };

    /**
     * Builds the point-type spinner with "Points" first, followed by the title of each brand
     * balance from Rewards.getBrandPoints in list order. Selecting any entry clears the amount
     * field so that an amount typed for one type is not carried over to another. Through
     * et_points' watcher, that clearing also disables the send button.
     */
    private void addItemsOnPointType() {

        sp_pointType = (Spinner) findViewById(R.id.sp_pointTypeValue);
        sp_pointType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                et_points.setText("");
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        List<Balance> brandPoints = Rewards.getBrandPoints(databaseHelper);
        List<String> allPointType =  new ArrayList<>();
        allPointType.add("Points");
        for (int x = 0; x < brandPoints.size(); x++) {
            allPointType.add(brandPoints.get(x).getTitle());
        }

        // Creating adapter for spinner
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(SendPointsActivity.this, android.R.layout.simple_spinner_item, allPointType);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_pointType.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Records a successful transfer as the "Send_Points_new" event with sender, receiver, message
     * and amount. The amount string must parse with Float.parseFloat (for example, "25" becomes
     * 25.0f); otherwise NumberFormatException propagates to the caller.
     */
    private void clevertapEventHandler(String mode, String sender, String receiver, String amount, String message)
    {
        HashMap<String, Object> prodViewedAction = new HashMap<String, Object>();
        prodViewedAction.put("sender", sender);
        prodViewedAction.put("receiver", receiver);
        prodViewedAction.put("message", message);
        prodViewedAction.put("amount", Float.parseFloat(amount));

        // Tracks the custom send-points event
        switch (mode){
            case "brandPoints":
            case "regularPoints":
                nc.trackEvent("Send_Points_new", prodViewedAction);
                break;
            default:
                break;
        }
    }

    /**
     * Enables send only when both the number field and the amount field are non-empty, showing
     * icn_send_b; otherwise it disables the button and shows icn_send_a. The isEnabled checks mean
     * the view changes only on a real state change. The message field plays no part, and both
     * fields' watchers call this method.
     */
    private void enableDisableButton() {
        if (et_mobileNumber.getText().length() > 0 &&
                et_points.length() > 0)
        {
            if (!btn_send.isEnabled()) {
                runOnUiThread(() -> {
                    btn_send.setEnabled(true);
                    btn_send.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_send_b));
                });
            }
        } else if (btn_send.isEnabled()){
            runOnUiThread(() -> {
                btn_send.setEnabled(false);
                btn_send.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_send_a));
            });
        }
    }

    /**
     * Reads the database helper and then resolves contacts access. Code 1 fills the suggestions at
     * once, code 2 defers to onResume through needPermission, and any other code leaves the
     * dropdown without an adapter. addItemsOnPointType runs after the try block even when that
     * block failed, using whatever databaseHelper holds.
     */
    private void init() {

        try {
            // Initialize variables.
            databaseHelper = getHelper();
            // This must come before showContacts, because setAdapters attaches the adapter to this
            // field.
            et_mobileNumber = (AutoCompleteTextView) findViewById(R.id.et_mobileNumberValue);

            int checkCode = PermissionsDispatcherUtils.showContactsWithCheck(this, 1);
            if(checkCode == 1) {
                showContacts();
            }
            else if(checkCode == 2){
                this.needPermission = true;
            }
        }
        catch (ClosedDatabaseHelperException cliqqError){
            // Only the closed-helper case goes to Crashlytics; any other exception here is only
            // printed.
            crashlytics.recordException(cliqqError);
            cliqqError.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        addItemsOnPointType();
    }

    /**
     * Treats status 200 or 201 as success. It looks up the recipient Contact by the stored
     * mobileNumber, marks it as accessed now, logs analytics with the contact's string form as
     * receiver, and shows a success dialog. Dismissing that dialog fetches account details through
     * refreshDone. Any other status shows response.message in a toast and leaves the screen open.
     */
    private void parseGiveBrandStampsResponse(MessageResponse response) {
        System.out.println(response);
        if(response.errorCode == 201 || response.errorCode == 200) {
            Contact contact = Contact.getContact(databaseHelper, mobileNumber);
            contact.setLastAccessedNow(databaseHelper);

            // For example, sending 5 stamps of a brand titled Cafe builds "Successfully
            // transferred 5 Cafe e-Stamp(s) to " followed by the contact's string form.
            String message = "Successfully transferred " + points + " " + pointType + " e-Stamp(s) to " + contact + ".";
            String myMessage = et_messageValue.getText().toString();

            // The logged message is the untrimmed field text, whereas the request was sent with a
            // trimmed copy.
            clevertapEventHandler("brandPoints", CacheManager.getMobileNumber(), String.valueOf(contact) , points.toPlainString(), myMessage);

            try {
                // If building or showing the dialog throws, the exception is printed, the refresh
                // never starts and the screen stays open.
                AlertDialog.Builder infoBuilder = DialogUtils.createInfoDialogBuilder(SendPointsActivity.this, "e-Stamps sent!", message);

                if (infoBuilder != null && !isFinishing()) {
                    infoBuilder.setOnDismissListener(
                            (dialog) -> {
                                // The same RefreshAccountListener object is passed as both the
                                // response listener and the error listener of getAccountDetails,
                                // and its outcome reaches refreshDone.
                                RefreshAccountListener refresh = new RefreshAccountListener(databaseHelper, refreshDone);
                                CliqqAPI.getInstance(getApplicationContext()).getAccountDetails(refresh, refresh);
                            });
                    infoBuilder.show();
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }

        } else {
            Toast.makeText(SendPointsActivity.this, response.message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Treats status 200 or 201 as success. The amount is formatted once with
     * BalanceUtils.displaySpecific and used for both the message and analytics. mobileNumber is
     * normalized again and written back before the Contact lookup, and the receiver is logged as
     * the contact's mobile number. Any other status shows response.message in a toast.
     */
    private void parseGivePointsResponse(MessageResponse response) {
        if(response.errorCode == 201 || response.errorCode == 200) {
            String numberPoints = BalanceUtils.displaySpecific(points);

            mobileNumber = ContactUtils.normalizeMobileNumber(mobileNumber);
            Contact contact = Contact.getContact(databaseHelper, mobileNumber);
            contact.setLastAccessedNow(databaseHelper);

            String message = "Successfully transferred " + numberPoints + " points to " + contact + ".";
            String myMessage = et_messageValue.getText().toString();

            clevertapEventHandler("regularPoints",CacheManager.getMobileNumber(), contact.getMobileNumber(), numberPoints, myMessage);

            AlertDialog.Builder infoBuilder = DialogUtils.createInfoDialogBuilder(SendPointsActivity.this, "Points sent!", message);

            if(infoBuilder != null && !isFinishing())
            {
                infoBuilder.setOnDismissListener(
                        (dialog) -> {
                            // Built at dismissal time and behaves like refreshDone: it finishes
                            // the activity when the refresh is done and ignores errors.
                            RefreshAccountListener refresh = new RefreshAccountListener(databaseHelper, new Done(){
                                @Override
                                public void done() {
                                    SendPointsActivity.this.finish();
                                }

                                @Override
                                public void error(int errorType) {
                                }
                            });

                            CliqqAPI.getInstance(getApplicationContext()).getAccountDetails(refresh, refresh);
                        });
                infoBuilder.show();
            }
        } else {
            Toast.makeText(SendPointsActivity.this, response.message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Confirms and then sends e-Stamps. The BreakdownDialog shows the amount as "Cost" and asks
     * for confirmation, and only its OK button sends giveBrandPoints with the brand title and the
     * e-Stamps listener pair. When the activity is finishing the dialog is not shown and nothing
     * is sent. Exceptions raised while building the dialog are only logged.
     */
    private void sendEstamps(String number, BigDecimal amount, String eStampsTitle) {
        try {

            final BreakdownDialog breakdownDialog = BreakdownDialog.create(eStampsTitle);
            breakdownDialog.addCost("Cost", amount.toPlainString());
            breakdownDialog.setDialogMessage("Are you sure you wish to send " +
                    BalanceUtils.display(amount) + " " + eStampsTitle +
                    " e-Stamp(s) to "  + number + "?");

            breakdownDialog.setOkListener(v -> {
                progressDialog = ProgressDialog.show(this, "Sending e-Stamps", "Please wait...");
                progressDialog.show();

                // Trimmed before sending, so "  hi " goes out as "hi" and a message of only spaces
                // goes out empty.
                String myMessage = et_messageValue.getText().toString().trim();
                CliqqAPI.getInstance(getApplicationContext()).giveBrandPoints(number, amount, eStampsTitle, myMessage, successfulStampsListener, errorSendStampsListener);
                breakdownDialog.dismiss();
            });

            if(!isFinishing()){
                breakdownDialog.show(getSupportFragmentManager(), "e-Stamps");
            }

        } catch (Exception e) {
            Log.e("Send Points", "Reason: " + e + " ----------- in showing dialog");
        }
    }

    /**
     * Checks in a fixed order: number, amount, point type, balance, and finally confirmation. Any
     * failure stops before a request is made and surfaces as a dialog: a CliqqException through
     * DialogUtils while the screen is alive, and anything else as "Sending Failed" with the
     * exception's message. Every failure is also logged.
     */
    private void sendPoints() {
        try {
            String number = ContactUtils.normalizeMobileNumber(et_mobileNumber.getText().toString());
            String inputNumber = et_mobileNumber.getText().toString();
            // Empty text, which also gives an empty normalized form, is reported as a missing
            // number.
            if (number.length() == 0 && inputNumber.length() == 0) {
                throw new EmptyArgumentException(SendPointsActivity.this,
                        "recipient mobile number");
            }
            else if(number.length() != 12 && inputNumber.length() > 0) {
                // Whenever something was typed, its normalized form must be exactly 12 characters.
                // Input that normalizes to 11 characters, or to nothing at all, fails here.
                throw new Exception("Invalid mobile number.");
            }
            else if (!PhoneNumberUtils.isGlobalPhoneNumber(et_mobileNumber.getText().toString().replaceAll(" ", ""))) {
                // Spaces are stripped first, so digits typed in groups such as "12 34 56" are
                // judged as "123456".
                throw new Exception("Invalid mobile number.");
            } else {
                mobileNumber = number;
            }

            CharSequence pts = et_points.getText();
            if (pts.length() == 0) {
                // An empty amount is reported through NonZeroArgumentException.
                throw new NonZeroArgumentException(SendPointsActivity.this, "number of points");
            } else {
                // Non-numeric text makes the BigDecimal constructor throw NumberFormatException,
                // which the generic catch turns into the "Sending Failed" dialog.
                points = new BigDecimal(pts.toString());
                // Fractions are rounded up to whole units: "2.1" becomes 3, while "7" stays 7.
                points = points.setScale(0, RoundingMode.CEILING);
            }

            String pType = sp_pointType.getSelectedItem().toString();
            // The spinner always holds at least "Points", so a selection exists; an empty brand
            // title is rejected here.
            if (pType.equals("")) {
                throw new EmptyArgumentException(SendPointsActivity.this,
                        "type of points");
            } else {
                pointType = pType;
            }

            // Any value other than "Points", in any letter case, is treated as a brand title, and
            // its balance is checked per brand.
            if (!pointType.equalsIgnoreCase("Points")) { // send EStamps

                // compareTo greater than zero means the amount exceeds the balance, so an equal
                // amount passes: with a balance of 10, sending 10 proceeds and sending 11 fails.
                // The shortfall is logged before the exception is thrown.
                if (points.compareTo(Rewards.getMyBalance(databaseHelper, pointType)) > 0) {
                    String balance = (String) Rewards.getMyBalance(databaseHelper, pointType).toPlainString();
                    ClevertapErrorHandlerService.clevertapEventErrorHandler(errorType,
                            "Not enough balance",
                            null,
                            null,
                            null,
                            balance+" "+pointType,
                            points +" "+pointType+" e-Stamp(s)",
                            null,
                            null,
                            "N/A",
                            "N/A",
                            getApplicationContext());

                    throw new InsufficientFundsException(SendPointsActivity.this,
                            InsufficientFundsException.FundsType.Estamps,
                            points);
                }
                // Confirm send
                sendEstamps(mobileNumber, points, pointType);
            }
            else {// send regular points

                // Same rule against the total points balance, and the amount is logged as
                // "<points> points".
                if (points.compareTo(Rewards.getTotalPoints(databaseHelper)) > 0) {
                    String balance = (String) Rewards.getTotalPoints(databaseHelper).toPlainString();
                    ClevertapErrorHandlerService.clevertapEventErrorHandler(errorType,
                        "Not enough balance",
                            null,
                            null,
                            null,
                            balance+" "+pointType,
                            points +" points",
                            null,
                            null,
                            "N/A",
                            "N/A",
                            getApplicationContext());

                    throw new InsufficientFundsException(SendPointsActivity.this,
                            InsufficientFundsException.FundsType.Points,
                            points);
                }

                // Confirm send
                sendRegularPoints(mobileNumber, points);
            }

        } catch (CliqqException e) {
            if(!isFinishing()) {
                DialogUtils.displayDialog(SendPointsActivity.this, e);
            }
            Log.e("SendPoints", null, e);
        } catch (Exception e) {
            DialogUtils.displayDialog(SendPointsActivity.this, "Sending Failed", e.getMessage());
            Log.e("SendPoints", null, e);
        }
    }

    /**
     * Confirms and then sends regular points. The payment type comes from the pointType field, so
     * sendPoints must have set it first. On OK, a progress dialog is shown unless the screen is
     * finishing, the trimmed message is sent through givePoints with the points listener pair, and
     * the confirmation dialog is dismissed.
     */
    private void sendRegularPoints(String number, BigDecimal amount) {
        final BreakdownDialog breakdownDialog;
        breakdownDialog = new BreakdownDialog();
        breakdownDialog.addCost("Cost", amount.toPlainString());
        breakdownDialog.setPaymentType(pointType);
        breakdownDialog.setDialogMessage("Are you sure you wish to send " +
                BalanceUtils.display(amount) +
                " PT(s) to " + number + "?");

        breakdownDialog.setOkListener(v -> {
            progressDialog = new ProgressDialog(SendPointsActivity.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setTitle("Sending points");

            if(progressDialog != null && !isFinishing()){
                progressDialog.show();
            }

            String myMessage = et_messageValue.getText().toString().trim();
            // The request is sent even when the progress dialog was not shown because the screen
            // was finishing.
            CliqqAPI.getInstance(getApplicationContext()).givePoints(number, amount, myMessage, successfulPointsListener, errorSendPointsListener);
            if(!isFinishing()) {
                breakdownDialog.dismiss();
            }
        });

        if(!isFinishing()){
            // The fragment tag "e-Stamps" is used for this dialog as well as for the e-Stamps
            // dialog.
            breakdownDialog.show(getSupportFragmentManager(), "e-Stamps");
        }
    }

    /**
     * Wires the dropdown as four sections in display order: a "Recent Contacts" title, the recent
     * rows, a "Phone Contacts" title and the phone rows. The "Name" and "Phone" keys bind to the
     * name and number views in custom_view_autocomplete. The merge adapter also receives both raw
     * lists and both row adapters, and is then attached to et_mobileNumber.
     */
    private void setAdapters() {

        if (mergeAdapter == null) {
            mergeAdapter = new MergeAdapter();
        }

        SimpleAdapter phoneContactsAdapter = new SimpleAdapter(this, phoneContactsList,
                R.layout.custom_view_autocomplete, new String[]{"Name", "Phone"}, new int[]{
                R.id.tv_contactName, R.id.tv_contactNumnber});

        recentContactsAdapter = new SimpleAdapter(this, recentContactsList,
                R.layout.custom_view_autocomplete, new String[]{"Name", "Phone"}, new int[]{
                R.id.tv_contactName, R.id.tv_contactNumnber});

        mergeAdapter.setDataForFilter(phoneContactsList, recentContactsList,
                new String[]{"Name", "Phone"}, new int[]{
                        R.id.tv_contactName, R.id.tv_contactNumnber});

        mergeAdapter.addAdapter(new ListTitleAdapter(this, "Recent Contacts", recentContactsAdapter));
        mergeAdapter.addAdapter(recentContactsAdapter);

        mergeAdapter.addAdapter(new ListTitleAdapter(this, "Phone Contacts", phoneContactsAdapter));
        mergeAdapter.addAdapter(phoneContactsAdapter);

        mergeAdapter.setContactsAdapter(phoneContactsAdapter, recentContactsAdapter);
        et_mobileNumber.setAdapter(mergeAdapter);
    }

    /**
     * Shows the contacts-permission rationale as a Yes/Cancel dialog that routes both buttons to
     * onClickListener and any dismissal to onDismissListener. The request is stored first so those
     * listeners can act on it. If no dialog can be built or the screen is finishing, nothing is
     * shown and needPermission stays set for the next resume.
     */
    private void showRationaleDialog(int messageResId, String title, PermissionRequest request) {
        String message = getResources().getString(messageResId);
        this.permissionRequest = request;
        AlertDialog.Builder dialog = DialogUtils.createYesCancelDialog(SendPointsActivity.this, title,
                message, "Allow Permission", "Deny",
                onClickListener, onClickListener);
        if(dialog != null && !isFinishing()) {
            dialog.setOnDismissListener(onDismissListener);
            dialog.setCancelable(false);
            dialog.show();
            this.needPermission = false;
        }
    }

    private void updateCharactersLeft(){
        // For example, 12 typed characters give "Message (18 characters left)".
        int characters = MAX_CHARACTERS - et_messageValue.getText().toString().length();
        String label = "Message" + " (" + characters + " characters left)";
        this.tv_messageLabel.setText(label);
    }

    /**
     * Handles only request code 0 with RESULT_OK, reading the picked contact's NUMBER and
     * DISPLAY_NAME columns from the returned URI. The number is normalized into the number field
     * and focus moves to the amount field. Failures are silently ignored, and the cursor is closed
     * in finally. CliqqApp.activityResumed is called for every result, whatever its code.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        CliqqApp.activityResumed();

        switch (reqCode) {
            case (0):
                if (resultCode == Activity.RESULT_OK) {
                    Cursor cursor = null;
                    try {
                        Uri result = data.getData();
                        // query the picked contact
                        if(result != null)
                            cursor = getContentResolver().query(result, null, null, null, null);

                        if(cursor != null && cursor.moveToFirst()) {
                            // get the phone number
                            int phoneNumberColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            String phoneNumber = cursor.getString(phoneNumberColumnIndex);
                            phoneNumber = ContactUtils.normalizeMobileNumber(phoneNumber);
                            et_mobileNumber.setText(phoneNumber);
                            et_mobileNumber.clearFocus();
                            et_points.requestFocus();
                            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                            tv_nickname.setText(cursor.getString(nameIndex));
                        }
                    } catch (Exception e) {
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }

                    }
                    break;
                }
        }
    }

    /**
     * Inflates the layout and calls init before the remaining views are looked up. Because of that
     * order, init can rely only on et_mobileNumber, which it assigns itself. The listeners wired
     * here connect field edits to enableDisableButton and the send button to sendPoints.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_points);

        initializeAppBar(this);

        // Initialize variables
        init();

        // Initialize views.
        btn_send = findViewById(R.id.btn_send);

        // Darkens the icon while the button is pressed and clears the tint on release. Returning
        // false lets the click still be delivered to sendPoints.
        btn_send.setOnTouchListener((view, event) -> {
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                ((ImageView) view).setColorFilter(ContextCompat.getColor(this, R.color.v12_ultra_light_gray),
                        PorterDuff.Mode.MULTIPLY);
            }
            else if(event.getAction() == MotionEvent.ACTION_UP)
            {
                ((ImageView) view).setColorFilter(null);
            }

            return false;
        });

        btn_send.setOnClickListener(v -> sendPoints());
        et_messageValue = findViewById(R.id.et_messageValue);
        tv_messageLabel = findViewById(R.id.tv_messageLabel);
        et_messageValue.addTextChangedListener(textwatcher);
        updateCharactersLeft();

        // ContactUtils.getPhoneName supplies the number at index 0 and the name at index 1. The
        // number is normalized before it is shown, focus jumps to the amount field with an
        // attention animation, and any exception is ignored.
        et_mobileNumber.setOnItemClickListener((parent, view, position, id) -> {
            try
            {
                String[] PN = ContactUtils.getPhoneName(parent, position);
                String number = ContactUtils.normalizeMobileNumber(PN[0]);
                et_mobileNumber.setText(number);
                tv_nickname.setText(PN[1]);
                et_points.requestFocus();
                Animation slide = AnimationUtils.loadAnimation(this, R.anim.grab_attention_slide_right_left);
                et_points.startAnimation(slide);
            }
            catch (Exception e) {}
        });

        et_mobileNumber.setOnClickListener(v -> {
            // DO NOT DELETE, DISPLAYS DROPDOP MENU
            et_mobileNumber.showDropDown();
        });

        // The boolean from ContactUtils.isPhonebook decides whether the touch is consumed; true
        // stops the normal click and dropdown handling for that touch.
        et_mobileNumber.setOnTouchListener((v, event) -> ContactUtils.isPhonebook(event, et_mobileNumber, this));

        et_mobileNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluates the send button after every change to the number.
                enableDisableButton();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        tv_nickname = findViewById(R.id.tv_nicknameValue);

        et_points = findViewById(R.id.et_amountValue);
        et_points.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // String.matches must match the whole text, so only an amount of exactly "0" is
                // cleared, while "05" or "10" are kept. Clearing fires the watcher again with
                // empty text, which does not match, so the clearing does not repeat.
                if (et_points.getText().toString().matches("^0")) {
                    et_points.setText("");
                }

                enableDisableButton();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the permission result to PermissionsDispatcherUtils, which decides what to do
        // with the grant result.
        PermissionsDispatcherUtils.onRequestPermissionsResult(SendPointsActivity.this, requestCode, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set by init when the permission check returns 2; the rationale dialog clears it once
        // shown.
        if (this.needPermission) {
            showRationaleForContact(new PermissionsDispatcherUtils.ShowContactsPermissionRequest(this),
                    R.string.permission_details_contacts, "Allow READ CONTACTS Permission ?");
        }
    }

    /**
     * Each of the three request types this screen can leave pending, account details, points
     * transfer and e-Stamps transfer, is passed to CliqqAPI.cancel before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        // Pending account and send requests are cancelled on destroy, so their callbacks still
        // dismiss the progress dialog, show the outcome and close the screen while it is stopped.
        CliqqAPI.cancel(GetAccountRequest.class, getApplicationContext());
        CliqqAPI.cancel(GivePointsRequest.class, getApplicationContext());
        CliqqAPI.cancel(GiveBrandPointsRequest.class, getApplicationContext());
        super.onDestroy();
    }

    /**
     * init calls this directly when the permission check returns 1. It builds the phone contacts
     * list and the recent contacts list, then starts name resolution for recent contacts.
     * Exceptions are only printed, which leaves the dropdown without an adapter.
     */
    @NeedsPermission({ Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS })
    public void showContacts() {
        try {
            phoneContactsList = new ArrayList<Map<String, String>>();
            phoneContactsList = ContactUtils.PopulatePeopleList(SendPointsActivity.this, phoneContactsList);

            recentContactsList = new ArrayList<Map<String, String>>();
            recentContactsList = ContactUtils.PopulateRecentContacts(databaseHelper, recentContactsList);

            // Runs after ContactUtils.resolveContactNames responds. It rebuilds the recent list
            // from the database and posts an adapter refresh to the UI thread, whichever thread
            // delivers the callback.
            ResponseListenerAdapter<ArrayList<Contact>> getRecentContactsName = new ResponseListenerAdapter<ArrayList<Contact>>() {
                @Override
                public void onReceiveResponse(ArrayList<Contact> response) {
                    recentContactsList = ContactUtils.PopulateRecentContacts(databaseHelper, recentContactsList);
                    runOnUiThread(() -> recentContactsAdapter.notifyDataSetChanged());
                }
            };

            ContactUtils.resolveContactNames(databaseHelper, SendPointsActivity.this, getRecentContactsName);
            // Creates recentContactsAdapter, which the callback above refreshes; it runs right
            // after name resolution has been started.
            setAdapters();
        } catch (Exception e){ e.printStackTrace(); }
    }

    /**
     * onResume calls this with the contacts request, message resource and title; it forwards them
     * to showRationaleDialog unchanged.
     */
    @OnShowRationale({ Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS })
    public void showRationaleForContact(PermissionRequest request, int messageResId, String title) {
        this.showRationaleDialog(messageResId, title, request);
    }
}
