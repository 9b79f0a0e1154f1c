package com.soldevex.loyalty.screens.wallet;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Exceptions.BadAccessTokenException;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Exceptions.InvalidPinException;
import com.soldevex.loyalty.Exceptions.NoNetworkResponseException;
import com.soldevex.loyalty.Exceptions.WalletException;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.Models.facade.Wallet;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.interfaces.IDialogMessage;
import com.soldevex.loyalty.screens.MainActivity;
import com.soldevex.loyalty.screens.misc.webUrlActivity;
import com.soldevex.loyalty.screens.rewards.RedeemRewardActivity;
import com.soldevex.loyalty.screens.transactions.CliqqPayBarcodeActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.ContactUtils;
import com.soldevex.loyalty.screens.utils.WalletCredentialsII;
import com.soldevex.loyalty.service.ClevertapErrorHandlerService;
import com.soldevex.loyalty.service.FirebaseRemoteConfigurationService;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.KeyboardUtils;
import com.soldevex.loyalty.tools.WifiManager;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.ChangePinRequest;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.GetROPCtokenRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.GetSecurityQuestionsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.GetWalletCredentialToken;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.RefreshROPCTokenRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.TransferMoneyRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;
import com.soldevex.loyalty.tools.httprequest.response.TransferMoneyResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.jboss.aerogear.security.otp.Totp;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletPinActivity extends CliqqActivity implements View.OnClickListener {
    public static final String transactionSetPin = "set passcode";
    public static final String transactionRegisterPin = "register passcode";
    public static final String transactionChangePin = "change passcode";
    public static final String transactionResetPin = "reset passcode";
    public static final String transactionAddMoney = "Add e-Money";
    public static final String transactionSendMoney = "Send e-Money";
    public static final String transactionSpendMoney = "Spend e-Money";
    public static final String transactionRequestMoney = "Request e-Money";
    public static final String transactionActionForRequest = "action for request";
    public static final String transactionRedeemWalletItem = "redeem wallet item";
    public static final String transactionGiveWalletItem = "give wallet item";
    public static final String accessMoneyTransfer = "access money transfer";
    public static final int redeemWalletItemRequestCode = 10;
    public static final int giveWalletItemRequestCode = 11;
    private static final String spendMoneyMessage = "Please present this barcode to any 7-Eleven store as payment.";
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Set when the sign-in that follows a registration could not start, either because no dialog
     * builder was returned or because the delayed step threw. onResume clears both flags and
     * replays successRegisterListener with TRUE.
     */
    private Boolean shouldSignIn = Boolean.FALSE, successRegister = Boolean.FALSE;
    private Handler handler;
    private DatabaseHelper helper;
    /**
     * Budget of hashed-pin refetches for ropcListener. It is set to 3 in onCreate and decremented
     * only in ropcListener, so it spans the activity's whole life rather than one attempt.
     */
    private int tries;
    private AlertDialog alertDialog;
    private Boolean hasWalletPinSet;
    private ProgressDialog progressDialog;
    private String toDo;
    private String from;
    private String referenceNumber;
    private String amount;
    private String date;
    private String message;
    private String action;
    private String toDoNext;
    /**
     * Count of filled pads, from 0 to 4. onClick writes a digit at editPin[i] and advances,
     * backspace steps back, and reset returns it to 0.
     */
    public int i = 0;
    private String recipient;
    private History history;

    /**
     * passcode holds the first four-digit entry: the old passcode on the first change step, the
     * new one afterwards. confirmPasscode holds the repeat typed on a confirm step, and verify
     * requires the two to be equal for register, change and reset.
     */
    private String passcode;
    private String confirmPasscode;
    /**
     * The four pad fields in entry order, filled in buildNumpad. reset and onClick index it
     * directly, so buildNumpad must run before any key press or reset.
     */
    private EditText[] editPin;

    private TextView tv_passTip, tv_passcodeTitle, tv_header, tv_passTip2;
    public FirebaseRemoteConfigurationService firebaseRemote;

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // reset also dismisses the progress dialog, so the user can type again whichever
            // branch follows.
            reset();
            switch (toDo) {
                // For the barcode and money-transfer flows the error is only reported as an
                // analytics event. The cast throws ClassCastException for a plain VolleyError, and
                // the catch below logs that under the "PBError" tag instead.
                case accessMoneyTransfer:
                case transactionSpendMoney:
                    try {
                        progressDialog.dismiss();
                        CliqqVolleyError e = (CliqqVolleyError) error;
                        // Tags are chosen in this order: the timeout text, then the generic
                        // server-error text, then status 211 (logged as a wrong passcode). Any
                        // other case falls to the connection tag.
                        if ("Timeout for connection exceeded".equalsIgnoreCase(e.getDialogMessage())) {
                            ClevertapErrorHandlerService.clevertapEventErrorHandler("WalletPay_Barcode_Request_Error",
                                    e.getDialogMessage(),
                                    "connection_timeout",
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    getApplicationContext());
                        } else if ("Sorry an error occured. Please try again.".equalsIgnoreCase(e.getDialogMessage())) {
                            ClevertapErrorHandlerService.clevertapEventErrorHandler("WalletPay_Barcode_Request_Error",
                                    e.getDialogMessage(),
                                    "down_server",
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    getApplicationContext());
                        } else if (e.getResponseStatus() == 211) {
                            ClevertapErrorHandlerService.clevertapEventErrorHandler("WalletPay_Barcode_Request_Error",
                                    e.getDialogMessage(),
                                    "incorrect_pin_input",
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    getApplicationContext());
                        } else {
                            ClevertapErrorHandlerService.clevertapEventErrorHandler("WalletPay_Barcode_Request_Error",
                                    e.getDialogMessage(),
                                    "internet_connection",
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    getApplicationContext());
                        }
                    } catch (Exception e) {
                        Log.e("PBError", null, e);
                    }
                    break;
                case transactionChangePin:
                case transactionResetPin:
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    // The fallback text depends on the flow, and a CliqqVolleyError replaces it
                    // with its own dialog message. The button finishes the activity, so a failed
                    // change or reset returns to the caller.
                    String dialogMessage = "";
                    switch (toDo) {
                        case transactionChangePin:
                            dialogMessage = "Change Passcode Error. Please try again.";
                            break;
                        case transactionResetPin:
                            dialogMessage = "Reset Passcode Error. Please try again.";
                            break;
                        default:
                            break;
                    }
                    if (error instanceof CliqqVolleyError) {
                        CliqqVolleyError e = (CliqqVolleyError) error;
                        dialogMessage = e.getDialogMessage();
                    }
                    AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(WalletPinActivity.this,
                            "Error",
                            dialogMessage,
                            (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                                finish();
                            });
                    // Nothing is shown while the activity is finishing, so no dialog is attached
                    // to a closing window.
                    if (builder != null && !isFinishing()) {
                        builder.show();
                        alertDialog = builder.create();
                    }

                    break;
                default:
                    defaultError(error);
                    break;
            }
        }
    };

    private final Response.Listener<Boolean> successRegisterListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean status) {
            dismissDialog();
            if (status) {
                try {
                    AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(WalletPinActivity.this,
                            "Wallet Registration Successful",
                            "Successfully registered your account to CLiQQ wallet. Please remember your passcode for your records. Your passcode is required to access wallet-related transactions.");
                    if (builder != null) {
                        builder.setOnDismissListener(dialog -> new Handler().postDelayed(() -> {
                            try {
                                dialog.dismiss();
                                // The progress dialog is recreated if null so the sign-in message
                                // can be set on it before processTransaction shows it.
                                if (progressDialog == null) {
                                    progressDialog = new ProgressDialog(WalletPinActivity.this);
                                    progressDialog.setTitle("Processing Request");
                                    progressDialog.setCancelable(false);
                                }
                                progressDialog.setMessage("Loading... Signing in to your wallet account. Please wait.");
                                toDo = transactionSetPin;
                                tv_header.setText(R.string.wallet_sign_in_header);
                                tv_passcodeTitle.setText(R.string.wallet_sign_in_title);
                                tv_passTip.setText(R.string.wallet_sign_in_subtitle);
                                processTransaction();
                            } catch (Exception e) {
                                shouldSignIn = Boolean.TRUE;
                                e.printStackTrace();
                            }
                        }, 50));
                        builder.show();
                    } else {
                        successRegister = Boolean.TRUE;
                    }
                } catch (Exception e) {
                    successRegister = Boolean.TRUE;
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Receives the ROPC token result for sign-in and registration. With a parked transaction it
     * passes the status to ropcListener so that transaction resumes. Otherwise it returns
     * RESULT_OK with "result" 0 for success or -1 for failure and closes the screen.
     */
    private final Response.Listener<Boolean> successListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean status) {
            // A parked transaction means this sign-in was only a step on the way to it.
            if (toDoNext != null) {
                ropcListener.onResponse(status);

            } else {
                Intent intent = new Intent();
                if (status) {
                    intent.putExtra("result", 0);
                } else {
                    intent.putExtra("result", -1);
                }
                dismissDialog();
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };


    /**
     * Handles the reply to an accept-or-decline action on a money request. Status 0 returns
     * RESULT_OK with the action and the History from the intent. Any other status is wrapped as a
     * 400 CliqqVolleyError and sent through errorListener, which for this flow lands in
     * defaultError.
     */
    private final Response.Listener<TransferMoneyResponse> successfulActionForRequestListener = new Response.Listener<TransferMoneyResponse>() {
        @Override
        public void onResponse(TransferMoneyResponse server_response) {
            try {
                dismissDialog();

                NoNetworkResponseException.validate(WalletPinActivity.this, action + " transfer money request", server_response);

                if (server_response.handle(WalletPinActivity.this)) {
                    if (server_response.status == 0) {
                        Intent intent = new Intent();
                        intent.putExtra("result", 0);
                        intent.putExtra("action", action);
                        intent.putExtra("history", history);
                        setResult(RESULT_OK, intent);
                        finish();

                    } else {
                        // Routing through errorListener gives a refused action the same handling
                        // as a network failure.
                        String message = server_response.message;
                        CliqqVolleyError e = new CliqqVolleyError(400, message);
                        errorListener.onErrorResponse(e);
                    }
                }
            } catch (CliqqException e) {
                // A CliqqException is shown through infoDialog, which finishes the activity 20 ms
                // after its dialog is dismissed. Any other exception becomes a CliqqVolleyError
                // with status -1 so infoDialog can show it the same way.
                infoDialog(e);
                reset();


            } catch (Exception e) {
                e.printStackTrace();
                CliqqVolleyError err = new CliqqVolleyError(-1, e.toString());
                reset();
                infoDialog(err);
            }
        }
    };

    /**
     * Handles the reset-passcode reply. On status 0 the stored passcode hash is cleared and
     * fetched again with getHashedPin; the message asks the user to sign in again if that fetch
     * fails. Closing the dialog finishes this screen and opens CliqqWalletActivity. A non-zero
     * status shows the server message and finishes on the button, and exceptions finish at once, a
     * CliqqException after showing its dialog.
     */
    private final Response.Listener<MessageResponse> successfulResetPinListener = new Response.Listener<MessageResponse>() {
        @Override
        public void onResponse(MessageResponse server_response) {
            try {
                dismissDialog();

                NoNetworkResponseException.validate(WalletPinActivity.this, "Reset Wallet Passcode", server_response);

                if (server_response.handle(WalletPinActivity.this)) {
                    // clear the stored pin, then fetch the hashed pin again
                    if (server_response.status == 0) {
                        // Clearing first leaves no hash if the refetch fails, so the next local
                        // check in verifyPin finds none and prompts a sign-in rather than
                        // accepting the old passcode.
                        Wallet.setWalletPin(getHelper(), null);
                        WalletCredentialsII.getHashedPin(getHelper(), status -> {
                            Dialog dialog = null;
                            if (status) {
                                dialog = DialogUtils.createInfoDialog(WalletPinActivity.this,
                                        "Reset Passcode",
                                        "Successfully reset your wallet passcode.");
                            } else {
                                dialog = DialogUtils.createInfoDialog(WalletPinActivity.this,
                                        "Reset Passcode",
                                        "Successfully reset your wallet passcode. Please sign in again.");
                            }
                            if (dialog != null && !isFinishing()) {
                                dialog.setOnDismissListener(dialog1 -> {
                                            finish();
                                            Intent intent = new Intent(WalletPinActivity.this, CliqqWalletActivity.class);
                                            startActivity(intent);
                                        }
                                );
                                dialog.show();
                            }
                        }, getApplicationContext());
                    } else {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(WalletPinActivity.this,
                                "Error",
                                server_response.message,
                                (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                    finish();
                                });
                        if (builder != null && !isFinishing()) {
                            builder.show();
                            alertDialog = builder.create();
                        }
                    }
                }
            } catch (CliqqException e) {
                DialogUtils.displayDialog(WalletPinActivity.this, e);
                finish();

            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
    };

    /**
     * Same sequence as the reset listener, but for a passcode change: closing the success dialog
     * only finishes this screen instead of opening the wallet screen.
     */
    private final Response.Listener<MessageResponse> successfulChangePinListener = new Response.Listener<MessageResponse>() {
        @Override
        public void onResponse(MessageResponse server_response) {
            try {
                dismissDialog();

                NoNetworkResponseException.validate(WalletPinActivity.this, "Change Wallet passcode", server_response);

                if (server_response.handle(WalletPinActivity.this)) {
                    // clear the stored pin, then fetch the hashed pin again
                    if (server_response.status == 0) {
                        Wallet.setWalletPin(getHelper(), null);
                        WalletCredentialsII.getHashedPin(getHelper(), status -> {
                            Dialog dialog = null;
                            if (status) {
                                dialog = DialogUtils.createInfoDialog(WalletPinActivity.this,
                                        "Change Passcode",
                                        "Successfully changed your wallet passcode.");
                            } else {
                                dialog = DialogUtils.createInfoDialog(WalletPinActivity.this,
                                        "Change Passcode",
                                        "Successfully changed your wallet passcode. Please sign in again.");
                            }

                            if (dialog != null) {
                                dialog.setOnDismissListener(dialog1 -> finish());
                                dialog.show();
                            }
                        }, getApplicationContext());
                    } else {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(WalletPinActivity.this,
                                "Error",
                                server_response.message,
                                (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                    finish();
                                });
                        if (builder != null && !isFinishing()) {
                            builder.show();
                            alertDialog = builder.create();
                        }
                    }
                }
            } catch (CliqqException e) {
                DialogUtils.displayDialog(WalletPinActivity.this, e);
                finish();

            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
    };

    /**
     * Handles the send-money reply. Status 0 opens SendRequestMoneyTransactionDetailsActivity with
     * the reference number, amount, formatted date and recipient, then closes this screen. Any
     * other status logs the send-error event, shows the server message, and clears the pads so the
     * user can retry.
     */
    private final Response.Listener<TransferMoneyResponse> successfulTransferMoneyListener = new Response.Listener<TransferMoneyResponse>() {
        @Override
        public void onResponse(TransferMoneyResponse server_response) {
            try {
                dismissDialog();

                NoNetworkResponseException.validate(WalletPinActivity.this, "Transfer Money", server_response);

                if (server_response.handle(WalletPinActivity.this)) {
                    if (server_response.status == 0) {
                        Intent intent = new Intent(WalletPinActivity.this, SendRequestMoneyTransactionDetailsActivity.class);
                        intent.putExtra("type", transactionSendMoney);
                        intent.putExtra("referenceNumber", server_response.data.referenceNumber);
                        // toPlainString avoids exponent notation, so an amount held as 1E+2 is
                        // passed as "100".
                        intent.putExtra("amount", server_response.data.amount.toPlainString());
                        String date = null;
                        if (server_response.data.transactionDateTime != null) {
                            // The time is rendered in the fixed GMT+8 zone as hours, minutes and
                            // seconds, then month, day and year. A null transaction time passes a
                            // null "date" extra.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("H:mm:ss MMM dd, yyyy", Locale.ENGLISH);
                            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                            date = dateFormat.format(server_response.data.transactionDateTime);
                        }
                        intent.putExtra("date", date);
                        intent.putExtra("to", server_response.data.recipientMobileNumber);
                        dismissDialog();
                        startActivity(intent);
                        finish();
                    } else {
                        // All three branches log the same send-error event and clear the pads.
                        // They differ only in the dialog text: a message containing "Account
                        // Blocked." uses the blocked-account string resources.
                        if (server_response.message.contains("Desired account does not exist.")) {
                            clevertapEventError(recipient, amount, server_response.message);
                            DialogUtils.displayDialog(WalletPinActivity.this, "Error", server_response.message);
                            reset();
                        } else if (server_response.message.contains("Account Blocked.")) {
                            clevertapEventError(recipient, amount, server_response.message);
                            DialogUtils.displayDialog(WalletPinActivity.this, getString(R.string.error_blocked_account_title), getString(R.string.error_blocked_account));
                            reset();
                        } else {
                            clevertapEventError(recipient, amount, server_response.message);
                            DialogUtils.displayDialog(WalletPinActivity.this, "Error", server_response.message);
                            reset();
                        }
                    }
                }
            } catch (CliqqException e) {
                DialogUtils.displayDialog(WalletPinActivity.this, e);
                reset();

            } catch (Exception e) {
                e.printStackTrace();
                reset();
            }
        }
    };

    /**
     * Runs the transfer once an ROPC token exists; processTransaction calls it directly or as the
     * callback of refreshToken. The amount string from the intent is parsed as a BigDecimal for
     * the request and again for the analytics event.
     */
    private final Response.Listener<Object> sendMoneyListener = new Response.Listener<Object>() {
        @Override
        public void onResponse(Object response) {
            WalletCredentialsII.transferMoney(recipient,
                    new BigDecimal(amount),
                    message,
                    successfulTransferMoneyListener,
                    errorListener,
                    getApplicationContext());
            clevertapEvents(recipient, String.valueOf(new BigDecimal(amount)));
        }
    };

    /**
     * Counts a wrong passcode, reports it per flow, and returns TRUE while more tries remain. The
     * count lives in CacheManager under "offline_pin_retry_count", so it outlives this screen. The
     * third counted entry shows the retries-exceeded dialog, whose dismissal logs out of the
     * wallet and returns to CliqqWalletActivity, and FALSE is returned. Callers throw
     * InvalidPinException only on TRUE.
     */
    private boolean allowRetry() {
        Intent intent = getIntent();
        String balance = "";
        int newTries = 0;
        if (CacheManager.get("offline_pin_retry_count") != null) {
            balance = CacheManager.get("offline_pin_retry_count");
        }
        if (CacheManager.get("offline_pin_retry_count") != null &&
                CacheManager.get("offline_pin_retry_count") != null && balance.length() > 0) {
            // Example: a cached "1" gives newTries 2, which is stored and allows another try. A
            // cached "2" gives 3, which is not stored and leads to the exceeded branch. An absent
            // or empty value starts at 1.
            newTries = Integer.valueOf(CacheManager.get("offline_pin_retry_count")) + 1;
        } else {
            newTries = 1;
        }
        // The wrong entry is reported before the limit is checked. Give wallet item reports
        // through RedeemRewardActivity using the "reward" and "recipient" extras.
        switch (toDo) {
            case accessMoneyTransfer:
                ClevertapErrorHandlerService.clevertapEventErrorHandler("WalletPay_Barcode_Request_Error",
                        "Invalid Wallet Pin",
                        "incorrect_pin_input",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        getApplicationContext());
                break;
            case transactionSendMoney:
                clevertapEventError(recipient, amount, "Invalid Wallet Pin");
                break;
            case transactionSpendMoney:
                ClevertapErrorHandlerService.clevertapEventErrorHandler("WalletPay_Barcode_Request_Error",
                        "Invalid Wallet Pin",
                        "incorrect_pin_input",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        getApplicationContext());
                break;
            case transactionGiveWalletItem:
                Offer offer = (Offer) intent.getSerializableExtra("reward");
                Contact recipient = (Contact) intent.getSerializableExtra("recipient");
                RedeemRewardActivity.invalidWalletPin(WalletPinActivity.this.getApplicationContext(),
                        offer,
                        recipient);

                break;
            default:
                break;
        }

        // Fewer than three counted wrong entries store the new count and allow another try.
        if (newTries < 3) {
            CacheManager.put("offline_pin_retry_count", Integer.toString(newTries));
            return Boolean.TRUE;
        } else {
            String message = getString(R.string.error_wallet_pin_retries_exceeded);
            Dialog dialog = DialogUtils.createInfoDialog(this, getString(R.string.error_invalid_wallet_pin_title), message);
            switch (toDo) {
                case accessMoneyTransfer:
                    ClevertapErrorHandlerService.clevertapEventErrorHandler("WalletPay_Barcode_Request_Error",
                            "Wallet pin retries exceeded.",
                            "incorrect_pin_input",
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            getApplicationContext());
                    break;
                case transactionSendMoney:
                    clevertapEventError(recipient, amount, "Wallet pin retries exceeded.");
                    break;
                case transactionSpendMoney:
                    ClevertapErrorHandlerService.clevertapEventErrorHandler("WalletPay_Barcode_Request_Error",
                            "Wallet pin retries exceeded.",
                            "incorrect_pin_input",
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            getApplicationContext());
                    break;
                case transactionGiveWalletItem:
                    Offer offer = (Offer) intent.getSerializableExtra("reward");
                    Contact recipient = (Contact) intent.getSerializableExtra("recipient");
                    RedeemRewardActivity.walletPinTriesExceeded(this.getApplicationContext(),
                            offer,
                            recipient);
                    break;
                default:
                    break;
            }
            // If no dialog can be built, FALSE is still returned but no logout follows.
            if (dialog != null) {

                dialog.setOnDismissListener(dialog1 -> {
                    try {
                        // A closed-helper failure is only printed; finally still returns to the
                        // wallet screen with FLAG_ACTIVITY_CLEAR_TOP.
                        AccountManager.logoutToWallet(getHelper());
                    } catch (ClosedDatabaseHelperException e) {
                        e.printStackTrace();
                    } finally {
                        Intent intent1 = new Intent(getApplicationContext(), CliqqWalletActivity.class);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent1);
                    }
                });

                dialog.show();
            }
            return Boolean.FALSE;
        }
    }

    private void buildNumpad() {
        Button btn_zero;
        final Button btn_one;
        final Button btn_two;
        final Button btn_three;
        final Button btn_four;
        final Button btn_five;
        final Button btn_six;
        final Button btn_seven;
        final Button btn_eight;
        final Button btn_nine;
        Button btn_backspace, btn_resetPin;

        final EditText et_pin1 = (EditText) findViewById(R.id.et_pin1);
        if (et_pin1 != null) {
            et_pin1.setFocusable(false);
        }

        final EditText et_pin2 = (EditText) findViewById(R.id.et_pin2);
        if (et_pin2 != null) {
            et_pin2.setFocusable(false);
        }

        final EditText et_pin3 = (EditText) findViewById(R.id.et_pin3);
        if (et_pin3 != null) {
            et_pin3.setFocusable(false);
        }

        final EditText et_pin4 = (EditText) findViewById(R.id.et_pin4);
        if (et_pin4 != null) {
            et_pin4.setFocusable(false);
        }

        // look up the keypad buttons
        btn_zero = (Button) findViewById(R.id.tv_0);
        btn_one = (Button) findViewById(R.id.tv_1);
        btn_two = (Button) findViewById(R.id.tv_2);
        btn_three = (Button) findViewById(R.id.tv_3);
        btn_four = (Button) findViewById(R.id.tv_4);
        btn_five = (Button) findViewById(R.id.tv_5);
        btn_six = (Button) findViewById(R.id.tv_6);
        btn_seven = (Button) findViewById(R.id.tv_7);
        btn_eight = (Button) findViewById(R.id.tv_8);
        btn_nine = (Button) findViewById(R.id.tv_9);
        btn_backspace = (Button) findViewById(R.id.btn_backspace);
        btn_resetPin = (Button) findViewById(R.id.btn_resetPin);

        // Register, change and reset keep the forgot button at its layout visibility; the listener
        // below is attached only when the button is visible.
        if (toDo.equals(transactionSendMoney) || toDo.equals(transactionSpendMoney)
                || toDo.equals(transactionSetPin) || toDo.equals(transactionActionForRequest)
                || toDo.equals(transactionRedeemWalletItem)
                || toDo.equals(transactionGiveWalletItem)
                || toDo.equals(accessMoneyTransfer)) {
            btn_resetPin.setVisibility(View.VISIBLE);
        }

        // assign the btns a click listener
        if (btn_zero != null) {
            btn_zero.setOnClickListener(this);
        }
        if (btn_one != null) {
            btn_one.setOnClickListener(this);
        }
        if (btn_two != null) {
            btn_two.setOnClickListener(this);
        }
        if (btn_three != null) {
            btn_three.setOnClickListener(this);
        }
        if (btn_four != null) {
            btn_four.setOnClickListener(this);
        }
        if (btn_five != null) {
            btn_five.setOnClickListener(this);
        }
        if (btn_six != null) {
            btn_six.setOnClickListener(this);
        }
        if (btn_seven != null) {
            btn_seven.setOnClickListener(this);
        }
        if (btn_eight != null) {
            btn_eight.setOnClickListener(this);
        }
        if (btn_nine != null) {
            btn_nine.setOnClickListener(this);
        }
        if (btn_backspace != null) {
            btn_backspace.setOnClickListener(this);
        }

        if (btn_resetPin != null && btn_resetPin.getVisibility() == View.VISIBLE) {

            try {
                DatabaseHelper helper = getHelper();
                Account account = AccountManager.getInstance(helper);
                if (account != null) {
                    // The email is captured when the keypad is built and used in both the confirm
                    // text and the progress text.
                    String _emailTemp = account.getEmail();

                    btn_resetPin.setOnClickListener(v -> {
                        AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(WalletPinActivity.this,
                                "Forgot Wallet PIN",
                                "Send a reset PIN link to my email " + _emailTemp,
                                (dialog, which) -> {
                                    // This replaces the shared progressDialog, so later showDialog
                                    // calls reuse this instance with its "Sending" title.
                                    progressDialog = new ProgressDialog(WalletPinActivity.this);
                                    progressDialog.setTitle("Sending");
                                    progressDialog.setCancelable(false);
                                    progressDialog.setMessage("Sending Reset Wallet PIN link to: " + _emailTemp);
                                    progressDialog.show();
                                    try {
                                        // The request body carries the cached mobile number and
                                        // the account email; diyResetWalletPin answers with a
                                        // MessageResponse.
                                        JSONObject body = new JSONObject();
                                        body.put("mobileNumber", CacheManager.getMobileNumber());
                                        body.put("email", _emailTemp);

                                        CliqqAPI cap = CliqqAPI.getInstance(getApplicationContext());
                                        cap.diyResetWalletPin(body, new Response.Listener<MessageResponse>() {
                                            @Override
                                            public void onResponse(MessageResponse mr) {
                                                if (!isFinishing()) {
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                    }
                                                }
                                                // Success needs both errorCode 0 and a message
                                                // containing "Successfully". Closing that dialog
                                                // logs out of the wallet and opens MainActivity with
                                                // FLAG_ACTIVITY_CLEAR_TOP. Any other reply shows its
                                                // own message, or the fallback text when the reply
                                                // is null.
                                                if (mr != null && mr.errorCode == 0) {
                                                    if (mr.message != null && mr.message.contains("Successfully")) {
                                                        Dialog dialog = DialogUtils.createInfoDialog(WalletPinActivity.this,
                                                                "Success",
                                                                mr.message);
                                                        if (dialog != null) {
                                                            dialog.setOnDismissListener(dialog1 -> {
                                                                try {
                                                                    AccountManager.logoutToWallet(helper);
                                                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                    startActivity(intent);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            });
                                                            dialog.show();
                                                        }
                                                    } else {
                                                        String errMessage = "Reset Wallet PIN Error. Please try again.";
                                                        if (mr != null) {
                                                            errMessage = mr.message;
                                                        }
                                                        Dialog dialog = DialogUtils.createInfoDialog(WalletPinActivity.this,
                                                                "Error",
                                                                errMessage);
                                                        if (dialog != null) {
                                                            dialog.show();
                                                        }
                                                    }
                                                } else {
                                                    String errMessage = "Reset Wallet PIN Error. Please try again.";
                                                    if (mr != null) {
                                                        errMessage = mr.message;
                                                    }
                                                    Dialog dialog = DialogUtils.createInfoDialog(WalletPinActivity.this,
                                                            "Error",
                                                            errMessage);
                                                    if (dialog != null) {
                                                        dialog.show();
                                                    }
                                                }
                                            }
                                        }, error -> {
                                            // The progress dialog is dismissed only while the
                                            // activity is not finishing. A CliqqVolleyError
                                            // supplies its own message; other errors get the
                                            // fallback text.
                                            if (!isFinishing()) {
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }
                                            }
                                            String errMessage = "Reset Wallet PIN Error. Please try again.";
                                            if (error instanceof CliqqVolleyError) {
                                                CliqqVolleyError e = (CliqqVolleyError) error;
                                                errMessage = e.getDialogMessage();
                                            }

                                            Dialog errorDialog = DialogUtils.createInfoDialog(WalletPinActivity.this,
                                                    "Error",
                                                    errMessage);
                                            if (errorDialog != null && !isFinishing()) {
                                                errorDialog.show();
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                });
                        if (builder != null) {
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    });
                }
            } catch (ClosedDatabaseHelperException e) {
                e.printStackTrace();
            }
        }

        // save the edit texts
        editPin = new EditText[]{et_pin1, et_pin2, et_pin3, et_pin4};

    }

    /**
     * Sends the send-money error event. The amount and the cached "wallet_balance" are parsed as
     * floats, and the third argument is stored under the "error" key.
     */
    private void clevertapEventError(String recipient, String amount, String balance) {
        String eWalletTopUpSuccess = CacheManager.get("wallet_balance");

        Float _amountf = Float.parseFloat(amount);
        Float _balanceo = Float.parseFloat(eWalletTopUpSuccess);

        HashMap<String, Object> map = new HashMap<>();
        map.put("recipient", recipient);
        map.put("amount", _amountf);
        map.put("balance", _balanceo);
        map.put("error", balance);
        new NetcoreUtils().trackEvent("eWallet_Send_Error_final", map);
    }

    /**
     * With both a recipient and an amount it records a completed send, stamped by
     * DateUtils.smtDateTimeFormat. With either one null it records a wallet sign-in, which is how
     * processTransaction uses it for the sign-in flow.
     */
    private void clevertapEvents(String recipient, String amount) {
        if (recipient != null && amount != null) {
            Date nowDate = new Date();
            String dateNow = DateUtils.smtDateTimeFormat(nowDate);
            HashMap<String, Object> map = new HashMap<>();
            map.put("recipient_details", recipient);
            Float _amount = Float.parseFloat(amount);
            map.put("amount", _amount);
            map.put("datetime", dateNow);
            new NetcoreUtils().trackEvent("eWallet_Send_final", map);
        } else {
            HashMap<String, Object> map = new HashMap<>();
            map.put("e_wallet_sign_in_success", "Success");
            new NetcoreUtils().trackEvent("eWallet_Sign_In", map);
        }


    }

    private void defaultError(VolleyError error) {
        String message = "Wallet Transaction Failed - " + toDo;
        if (error instanceof CliqqVolleyError) {
            CliqqVolleyError e = (CliqqVolleyError) error;
            message += "\n{" + e.getDialogMessage() + "}";
            if (message.contains("access token expired")) {
                if (helper != null) {
                    WalletCredentialsII.getCredentialToken(helper,
                            response -> {
                                if (response != null && response.result != null && response.hasPin != null) {
                                    if (response.result && response.hasPin) {
                                        toDoNext = toDo;
                                        reset();
                                        signInAlertBuilder(response.result);
                                    }
                                }
                            },
                            o -> {
                                // displayError acts only on a CliqqVolleyError, so other failure
                                // objects pass without a dialog.
                                if (o != "true") {
                                    displayError(o);
                                }
                            }, getApplicationContext()
                    );
                }
            } else if (message.contains("Account blocked")) {
                ClevertapErrorHandlerService.clevertapEventErrorHandler("eWallet_Sign_In_Error",
                        "Account Blocked. Please call our customer care hotline at (02) 8-555-0-123 or send an email to helpdesk@support.example.",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        getApplicationContext());
                WalletCredentialsII.error(this, error);
            } else if (message.contains("Invalid user credentials.")) {
                switch (toDo) {
                    case transactionSetPin:
                        ClevertapErrorHandlerService.clevertapEventErrorHandler("eWallet_Sign_In_Error",
                                "Invalid user credentials.",
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                getApplicationContext());
                        WalletCredentialsII.error(this, error);
                        break;
                    default:
                        break;
                }
            } else {
                WalletCredentialsII.error(this, error);
            }
        }
    }

    /**
     * Dismisses the shared progress dialog if it is up. Exceptions from the dismissal are printed
     * and swallowed so the calling callback can go on.
     */
    private void dismissDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a server failure. A 401 status sends the user to log in through escortUserToLogin. Any
     * other status is logged and shown with its message, for example "500 : Server error" followed
     * by "Please try again.", in a non-cancelable dialog whose OK button finishes the activity.
     */
    private void displayError(Object data) {
        if (data instanceof CliqqVolleyError) {
            CliqqVolleyError cError = (CliqqVolleyError) data;

            if (cError.getResponseStatus() == 401) {
                BadAccessTokenException e = new BadAccessTokenException(WalletPinActivity.this);
                escortUserToLogin(e);
            } else {
                System.out.println(cError.getResponseStatus() + " : " + cError.getDialogMessage() + System.getProperty("line.separator") + "Please try again.");
                crashlytics.log(cError.getResponseStatus() + " : " + cError.getDialogMessage() + System.getProperty("line.separator") + "Please try again.");
                AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(this,
                        "Wallet",
                        cError.getResponseStatus() + " : " + cError.getDialogMessage() + System.getProperty("line.separator") + "Please try again.");
                if (builder != null && !isFinishing()) {
                    builder.setCancelable(false);
                    builder.setNegativeButton("OK", (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        finish();
                    });
                    builder.show();
                }
            }
        }
    }


    /**
     * Second stage after a failed local passcode check. With internet it refetches the stored
     * hash. If that works and forLogout is TRUE, the passcode is checked once more through
     * verifyPin(FALSE); otherwise allowRetry counts a wrong entry and an InvalidPinException shows
     * the message. Without internet, or when the connection check threw and hasWifi is null, the
     * entry is counted at once and InvalidPinException is built with FALSE.
     */
    private void getHashedPin(final Boolean hasWifi, final Boolean forLogout) {
        @SuppressWarnings("unused")
        Intent intent = new Intent();
        try {
            if (hasWifi != null && hasWifi) {
                WalletCredentialsII.getHashedPin(helper, status -> {
                    try {
                        if (status) {

                            // Example: the first check fails, the hash is refetched, and
                            // verifyPin(FALSE) runs VerifyPinTask again. If that check fails too,
                            // this method runs with forLogout FALSE and counts the wrong entry, so
                            // one bad entry triggers at most one refetch.
                            if (forLogout) {
                                verifyPin(Boolean.FALSE);
                            } else {
                                // The exception is thrown only to reach the catch below, which
                                // clears the pads and shows it. When allowRetry returns FALSE, it
                                // has already shown the retries-exceeded dialog itself.
                                if (allowRetry()) {
                                    throw new InvalidPinException(getApplicationContext());


                                }
                            }

                        } else {
                            if (allowRetry()) {
                                throw new InvalidPinException(getApplicationContext());
                            }
                        }
                    } catch (CliqqException e) {
                        reset();
                        DialogUtils.displayDialogNoTryAgain(this, e);
                    }
                }, WalletPinActivity.this);
            } else {
                if (allowRetry()) {
                    throw new InvalidPinException(getApplicationContext(), Boolean.FALSE);
                }
            }
        } catch (CliqqException e) {
            // Offline path: after the pads are cleared, the InvalidPinException built with FALSE
            // is shown through DialogUtils.displayDialog.
            reset();

            DialogUtils.displayDialog(this, e);
        } catch (Exception e) {
            reset();
            AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(WalletPinActivity.this, "Error", e.getMessage());
            if (builder != null) {
                builder.show();
            }
            e.printStackTrace();
        }
    }

    /**
     * Shows an error dialog and finishes the activity 20 ms after the dialog is dismissed. Nothing
     * is shown while the activity is finishing.
     */
    private void infoDialog(IDialogMessage error) {
        try {
            AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(WalletPinActivity.this, error);
            if (builder != null && !isFinishing()) {
                builder.setOnDismissListener(dialogInterface -> new Handler().postDelayed(() -> {
                    try {
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 20)).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processTransaction() {
        if (showDialog()) {
            try {
                DatabaseHelper helper = getHelper();
                String totp;
                String barcode;
                Intent intent;

                switch (toDo) {
                    // Sign-in and registration both request the ROPC token with the entered
                    // passcode, after which successListener returns a result or resumes a parked
                    // transaction. Only sign-in records the sign-in event.
                    case transactionSetPin:
                        clevertapEvents(null, null);
                        WalletCredentialsII.getROPCToken(passcode, helper, successListener, errorListener, getApplicationContext());
                        break;
                    case transactionRegisterPin:
                        WalletCredentialsII.getROPCToken(passcode, helper, successListener, errorListener, getApplicationContext());
                        break;
                    case transactionResetPin:
                        WalletCredentialsII.resetPin(passcode, successfulResetPinListener, errorListener, getApplicationContext());
                        break;
                    case transactionChangePin:
                        // The change flow passes here twice. After the old passcode is verified,
                        // the tip still shows the old-passcode subtitle, so the pad moves to the
                        // new-passcode step. On the confirm step the tip differs and the change
                        // request is sent.
                        if (tv_passTip.getText().toString().equalsIgnoreCase(getString(R.string.wallet_change_pin_subtitle_old))) {
                            tv_header.setText(R.string.wallet_change_pin_header);
                            tv_passcodeTitle.setText(R.string.wallet_change_pin_title_new);
                            tv_passTip.setText(R.string.wallet_change_pin_subtitle_new);
                            runOnUiThread(() -> findViewById(R.id.layout_wallet_numpad).setBackgroundResource(R.color.v12_ultra_light_gray));
                            reset();
                            dismissDialog();
                        } else {
                            WalletCredentialsII.changePin(passcode, successfulChangePinListener, errorListener, getApplicationContext());
                        }
                        break;
                    case transactionSendMoney:
                        // The recipient is normalized before both the transfer and its analytics
                        // event use it. The transfer needs an ROPC token, which is refreshed first
                        // when none is stored.
                        recipient = ContactUtils.normalizeMobileNumber(recipient);
                        if (WalletCredentialsII.hasRopcToken(getHelper())) {
                            sendMoneyListener.onResponse(null);
                        } else {
                            WalletCredentialsII.refreshToken(helper, sendMoneyListener, getApplicationContext());
                        }
                        break;
                    case transactionSpendMoney:
                        // The barcode is the mobile number with its first "63" removed, followed
                        // by the current TOTP code from the stored key; for example, a cached
                        // number beginning "63917" gives a barcode beginning "917". Without a key,
                        // ropcListener fetches one and reruns this method after its 10-second
                        // wait.
                        String key = helper.getConfig("wallet_totp_key");
                        if (key != null) {
                            Totp totp1 = new Totp(key);
                            totp = totp1.now();
                            totp = CacheManager.getMobileNumber().replaceFirst("63", "") + totp;

                            barcode = totp;
                            intent = new Intent(this, CliqqPayBarcodeActivity.class);
                            intent.putExtra("barcode", barcode);
                            intent.putExtra("message", spendMoneyMessage);
                            intent.putExtra("date", date);
                            dismissDialog();
                            startActivity(intent);
                            finish();
                            break;
                        } else {
                            ropcListener.onResponse(Boolean.TRUE);
                            break;
                        }
                    // Money-transfer access opens the web screen with the "PERA_PADALA" path and
                    // closes this one.
                    case accessMoneyTransfer:
                        intent = new Intent(this, webUrlActivity.class);
                        intent.putExtra("urlPath", "PERA_PADALA");
                        dismissDialog();
                        startActivity(intent);
                        finish();
                        break;
                    case transactionRequestMoney:
                        break;
                    // Sends the accept-or-decline action for the request named by the
                    // "referenceNumber" extra; successfulActionForRequestListener handles the
                    // reply.
                    case transactionActionForRequest:
                        CliqqAPI cap = CliqqAPI.getInstance(getApplicationContext());
                        cap.actionForTransferRequest(referenceNumber, action, successfulActionForRequestListener, errorListener);
                        break;
                    case transactionRedeemWalletItem:
                        intent = new Intent();
                        intent.putExtra("todo", "redeem");
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    case transactionGiveWalletItem:
                        intent = new Intent();
                        intent.putExtra("todo", "give");
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                reset();
            }
        }
    }

    private void refreshContent() {
        CliqqAPI.cancel(GetROPCtokenRequest.class, getApplicationContext());
        CliqqAPI.cancel(GetWalletCredentialToken.class, getApplicationContext());
        CliqqAPI.cancel(RefreshROPCTokenRequest.class, getApplicationContext());
        if (helper != null) {
            WalletCredentialsII.doWalletActivity(helper, null,
                    response -> {
                        String walletPin = WalletCredentialsII.getWalletPin(helper);
                        if (transactionSpendMoney.equals(toDo) && walletPin == null ||
                                toDo.equals(transactionSpendMoney) || accessMoneyTransfer.equals(toDo) && walletPin == null ||
                                toDo.equals(accessMoneyTransfer) || toDo.equals(transactionActionForRequest)) {
                            toDoNext = toDo;
                            reset();
                            signInAlertBuilder(response.result);
                        }
                    },
                    error -> {
                        String walletPin = WalletCredentialsII.getWalletPin(helper);
                        if (transactionSpendMoney.equals(toDo) && walletPin == null ||
                                toDo.equals(transactionSpendMoney) || accessMoneyTransfer.equals(toDo) && walletPin == null ||
                                toDo.equals(accessMoneyTransfer) || toDo.equals(transactionActionForRequest)) {
                            if (error != "true") {
                                displayError(error);
                            }
                        }
                    },
                    getApplicationContext());

        }
    }

    /**
     * Returns the pad to its empty state: each field shows "X", the same marker backspace writes,
     * and is disabled, and the index goes back to 0. It also dismisses the progress dialog, which
     * lets the next showDialog call succeed.
     */
    private void reset() {
        dismissDialog();
        editPin[0].setText("X");
        editPin[0].setEnabled(false);
        editPin[1].setText("X");
        editPin[1].setEnabled(false);
        editPin[2].setText("X");
        editPin[2].setEnabled(false);
        editPin[3].setText("X");
        editPin[3].setEnabled(false);
        i = 0;
    }

    private void setExtraIntent() {
        Intent intent = getIntent();
        toDo = intent.getStringExtra("toDo");
        from = intent.getStringExtra("from");
        referenceNumber = intent.getStringExtra("referenceNumber");
        this.amount = intent.getStringExtra("amount");
        date = intent.getStringExtra("date");
        recipient = intent.getStringExtra("recipient");
        action = intent.getStringExtra("action");
        history = (History) intent.getSerializableExtra("history");
        message = intent.getStringExtra("message");
    }

    /**
     * Returns TRUE only when it shows the dialog now, creating it on first use. It returns FALSE
     * when the dialog is already showing or the activity is finishing, which is how verify and
     * processTransaction avoid starting twice.
     */
    private Boolean showDialog() {
        if (!isFinishing()) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle("Processing Request");
                progressDialog.setMessage("Loading... Processing Request. Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                return Boolean.TRUE;
            } else if (!progressDialog.isShowing()) {
                progressDialog.show();
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Prompts the user to sign in or set up a passcode before the parked transaction. The argument
     * is stored in hasWalletPinSet, which onClickListener reads to choose between the sign-in and
     * register flows.
     */
    private void signInAlertBuilder(Boolean signIn) {

        hasWalletPinSet = signIn;
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        String title;
        String message;
        if (hasWalletPinSet) {
            title = "Enter passcode";
            message = "Enter your passcode now to do wallet-related transactions.";
        } else {
            title = "Set up passcode";
            message = "Set up your passcode now to do wallet-related transactions.";
        }
        AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(this,
                title,
                message,
                "Continue",
                "Cancel",
                onClickListener,
                onClickListener);
        if (builder != null && !isFinishing()) {
            builder.show();
            alertDialog = builder.create();
        }
    }

    /**
     * Checks the entered passcode and starts the flow. The length must be exactly four, and
     * register, change and reset also need a matching confirmation. Any exception, including those
     * two argument checks, clears the pads and shows its message.
     */
    private void verify() {
        try {
            KeyboardUtils.hideKeyboard(this);

            if (showDialog()) {

                // Example: on a confirm step, "1243" typed against "1234" fails the match check
                // below. The pads are cleared but the step text stays, so the next four digits are
                // taken as a new confirmation.
                if (passcode.length() != 4) {
                    throw new IllegalArgumentException("Passcode must be at exactly four(4) characters.");
                }

                if ((toDo.equals(transactionRegisterPin)) || toDo.equals(transactionChangePin) || toDo.equals(transactionResetPin)) {
                    if (!passcode.equals(confirmPasscode)) {
                        throw new IllegalArgumentException("Confirmed passcode does not match with your new passcode.");
                    }
                }
                // Transaction flows are checked against the local hash through verifyPin. For the
                // passcode flows the passcode goes to the server request in processTransaction
                // instead, after a credential token is in place.
                if (!toDo.equals(transactionChangePin) && !toDo.equals(transactionSetPin) && !toDo.equals(transactionRegisterPin) && !toDo.equals(transactionResetPin)) {
                    verifyPin(Boolean.TRUE);
                } else {
                    // With a stored credential token the progress dialog is dismissed so
                    // processTransaction's own showDialog check passes.
                    if (WalletCredentialsII.hasCredentialToken(getHelper())) {
                        dismissDialog();
                        processTransaction();
                    } else {
                        // When the token fetch succeeds, the progress dialog is dismissed so
                        // showDialog passes again, and verify runs once more. An error after the
                        // token was stored (the hasPin check) goes on the same way; a failed
                        // fetch clears the pads and shows the error instead of fetching again.
                        WalletCredentialsII.getCredentialToken(getHelper(), s -> {
                            dismissDialog();
                            verify();

                        }, e -> {
                            if (WalletCredentialsII.hasCredentialToken(helper)) {
                                dismissDialog();
                                verify();
                            } else {
                                reset();
                                displayError(e);
                            }

                        }, getApplicationContext());
                    }
                }
            }
        } catch (Exception e) {
            reset();
            AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(WalletPinActivity.this, "Error", e.getMessage());
            if (builder != null) {
                builder.show();
            }
            e.printStackTrace();
        }
    }

    /**
     * Starts the local passcode check. With a stored hash, VerifyPinTask compares the passcode off
     * the main thread. forLogout is passed on as the task's repeat flag, and TRUE allows one hash
     * refetch after a mismatch.
     */
    private void verifyPin(final Boolean forLogout) {
        try {
            String hashedPin = WalletCredentialsII.getWalletPin(getHelper());
            if (hashedPin != null) {
                new VerifyPinTask(WalletPinActivity.this, passcode, hashedPin, forLogout).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // With no hash stored, the passcode cannot be checked locally, so the user is
                // asked to sign in instead. As in refreshContent, the pads and the progress dialog
                // are cleared for it and a transaction waiting on the check goes on after it; a
                // passcode change starts again from the old passcode.
                if (!toDo.equals(transactionChangePin)) {
                    toDoNext = toDo;
                }
                reset();
                signInAlertBuilder(Boolean.TRUE);
            }
        } catch (Exception e) {
            reset();
            AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(WalletPinActivity.this, "Error", e.getMessage());
            if (!isFinishing() && builder != null) {
                builder.show();
            }
            e.printStackTrace();
        }
    }

    /**
     * Keypad handler. Digit keys fill the next empty pad, backspace empties the last filled one,
     * and four filled pads trigger a dispatch by flow. For change, register and reset the current
     * step is found by comparing tv_passTip's text with string resources. Those strings, and the
     * setText calls that switch them, therefore hold the step state.
     */
    public void onClick(View view) {

        String digit = null;

        switch (view.getId()) {
            case R.id.tv_0:
                digit = "0";
                break;
            case R.id.tv_1:
                digit = "1";
                break;
            case R.id.tv_2:
                digit = "2";
                break;
            case R.id.tv_3:
                digit = "3";
                break;
            case R.id.tv_4:
                digit = "4";
                break;
            case R.id.tv_5:
                digit = "5";
                break;
            case R.id.tv_6:
                digit = "6";
                break;
            case R.id.tv_7:
                digit = "7";
                break;
            case R.id.tv_8:
                digit = "8";
                break;
            case R.id.tv_9:
                digit = "9";
                break;

            // "X" marks a backspace
            case R.id.btn_backspace:
                digit = "X";
                break;
        }

        if (digit != null) {
            // A digit press with four pads filled writes nothing; backspace with no pad filled
            // does nothing.
            if (!digit.equals("X") && i < 4) {
                editPin[i].setText(digit);
                editPin[i].setEnabled(true);
                i++;

            } else if (digit.equals("X")) {
                if (i > 0) {
                    i--;
                    editPin[i].setText("X");
                    editPin[i].setEnabled(false);
                }
            }

            // Pads are joined left to right into the four-character passcode; pads showing 1, 2, 3
            // and 4 give "1234".
            if (i == 4) {

                if (toDo.equalsIgnoreCase(transactionChangePin)) {
                    // Change runs in three steps: the old passcode is verified locally, then the
                    // new passcode is stored and the pad moves to the confirm step, then the
                    // confirmation goes to verify.
                    if (tv_passTip.getText().toString().equalsIgnoreCase(getString(R.string.wallet_change_pin_subtitle_old))) {
                        String p1 = editPin[0].getText().toString().trim();
                        String p2 = editPin[1].getText().toString().trim();
                        String p3 = editPin[2].getText().toString().trim();
                        String p4 = editPin[3].getText().toString().trim();
                        passcode = p1 + p2 + p3 + p4;
                        verifyPin(Boolean.TRUE);
                    } else if (tv_passTip.getText().toString().equalsIgnoreCase(getString(R.string.wallet_change_pin_subtitle_new))) {
                        // The new passcode is kept and the pads are cleared for the confirmation.
                        // processTransaction already moved the tip to this step after the old
                        // passcode passed.
                        String p1 = editPin[0].getText().toString().trim();
                        String p2 = editPin[1].getText().toString().trim();
                        String p3 = editPin[2].getText().toString().trim();
                        String p4 = editPin[3].getText().toString().trim();
                        passcode = p1 + p2 + p3 + p4;
                        tv_header.setText(R.string.wallet_change_pin_header);
                        tv_passcodeTitle.setText(R.string.wallet_change_pin_title_confirm);
                        tv_passTip.setText(R.string.wallet_change_pin_subtitle_confirm);
                        reset();
                    } else {
                        String p1 = editPin[0].getText().toString().trim();
                        String p2 = editPin[1].getText().toString().trim();
                        String p3 = editPin[2].getText().toString().trim();
                        String p4 = editPin[3].getText().toString().trim();
                        confirmPasscode = p1 + p2 + p3 + p4;
                        verify();
                    }
                } else if (toDo.equalsIgnoreCase(transactionRegisterPin)) {
                    // Register and reset share a two-step pattern. The first entry becomes
                    // passcode and the labels move to the confirm step; the second becomes
                    // confirmPasscode and goes to verify.
                    if (tv_passTip.getText().toString().equalsIgnoreCase(getString(R.string.wallet_register_pin_subtitle_new))) {
                        String p1 = editPin[0].getText().toString().trim();
                        String p2 = editPin[1].getText().toString().trim();
                        String p3 = editPin[2].getText().toString().trim();
                        String p4 = editPin[3].getText().toString().trim();
                        passcode = p1 + p2 + p3 + p4;
                        tv_header.setText(R.string.wallet_register_pin_header2);
                        tv_passcodeTitle.setText(R.string.wallet_register_pin_title_confirm);
                        tv_passTip.setText(R.string.wallet_register_pin_subtitle_confirm);
                        tv_passTip2.setText(R.string.wallet_register_pin_subtitle2_confirm);
                        reset();
                    } else {
                        String p1 = editPin[0].getText().toString().trim();
                        String p2 = editPin[1].getText().toString().trim();
                        String p3 = editPin[2].getText().toString().trim();
                        String p4 = editPin[3].getText().toString().trim();
                        confirmPasscode = p1 + p2 + p3 + p4;
                        verify();
                    }
                } else if (toDo.equalsIgnoreCase(transactionResetPin)) {
                    if (tv_passTip.getText().toString().equalsIgnoreCase(getString(R.string.wallet_reset_pin_subtitle_new))) {
                        String p1 = editPin[0].getText().toString().trim();
                        String p2 = editPin[1].getText().toString().trim();
                        String p3 = editPin[2].getText().toString().trim();
                        String p4 = editPin[3].getText().toString().trim();
                        passcode = p1 + p2 + p3 + p4;

                        tv_header.setText(R.string.wallet_reset_pin_header2);
                        tv_passcodeTitle.setText(R.string.wallet_reset_pin_title_confirm);
                        tv_passTip.setText(R.string.wallet_reset_pin_subtitle_confirm);
                        tv_passTip2.setText(R.string.wallet_reset_pin_subtitle2_confirm);
                        reset();
                    } else {
                        String p1 = editPin[0].getText().toString().trim();
                        String p2 = editPin[1].getText().toString().trim();
                        String p3 = editPin[2].getText().toString().trim();
                        String p4 = editPin[3].getText().toString().trim();
                        confirmPasscode = p1 + p2 + p3 + p4;
                        verify();
                    }
                } else {


                    // Sign-in and the transaction flows take a single entry.
                    String p1 = editPin[0].getText().toString().trim();
                    String p2 = editPin[1].getText().toString().trim();
                    String p3 = editPin[2].getText().toString().trim();
                    String p4 = editPin[3].getText().toString().trim();
                    passcode = p1 + p2 + p3 + p4;
                    verify();
                }

            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_numpad_pin);

        RelativeLayout layoutNumpad = (RelativeLayout) findViewById(R.id.layout_wallet_numpad);
        layoutNumpad.setVisibility(View.INVISIBLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Three hash refetches are allowed to ropcListener over the activity's life.
        tries = 3;
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Processing Request");
        progressDialog.setMessage("Please wait while CLiQQ is processing your request.");
        progressDialog.setCancelable(false);
        this.handler = new Handler();
        tv_passcodeTitle = (TextView) findViewById(R.id.tv_passcodeTitle);
        tv_passTip = (TextView) findViewById(R.id.tv_passTip);
        tv_passTip2 = (TextView) findViewById(R.id.tv_passTip2);
        tv_header = (TextView) findViewById(R.id.tv_header);

        ImageButton btn_x = (ImageButton) findViewById(R.id.btn_x);
        btn_x.setOnClickListener(v -> {
            onBackPressed();
        });


        setExtraIntent();

        firebaseRemote = new FirebaseRemoteConfigurationService();
        firebaseRemote.fetchWebpathAsync(WalletPinActivity.this);

        buildNumpad();

        // Change, register and reset show their first-step labels; sign-in and the transaction
        // flows share the sign-in labels.
        switch (toDo) {

            case transactionSetPin:
                tv_header.setText(R.string.wallet_sign_in_header);
                tv_passcodeTitle.setText(R.string.wallet_sign_in_title);
                tv_passTip.setText(R.string.wallet_sign_in_subtitle);

                layoutNumpad.setVisibility(View.VISIBLE);
                break;
            case transactionRegisterPin:
                tv_header.setText(R.string.wallet_register_pin_header1);
                tv_passcodeTitle.setText(R.string.wallet_register_pin_title_new);
                tv_passTip.setText(R.string.wallet_register_pin_subtitle_new);
                tv_passTip2.setText(R.string.wallet_register_pin_subtitle2_new);

                layoutNumpad.setVisibility(View.VISIBLE);
                break;
            case transactionResetPin:
                tv_header.setText(R.string.wallet_reset_pin_header1);
                tv_passcodeTitle.setText(R.string.wallet_reset_pin_title_new);
                tv_passTip.setText(R.string.wallet_reset_pin_subtitle_new);
                tv_passTip2.setText(R.string.wallet_reset_pin_subtitle2_new);

                layoutNumpad.setVisibility(View.VISIBLE);
                break;
            case transactionChangePin:
                tv_header.setText(R.string.wallet_change_pin_header);
                tv_passcodeTitle.setText(R.string.wallet_change_pin_title_old);
                tv_passTip.setText(R.string.wallet_change_pin_subtitle_old);

                layoutNumpad.setVisibility(View.VISIBLE);
                break;
            default:
                tv_header.setText(R.string.wallet_sign_in_header);
                tv_passcodeTitle.setText(R.string.wallet_sign_in_title);
                tv_passTip.setText(R.string.wallet_sign_in_subtitle);

                layoutNumpad.setVisibility(View.VISIBLE);
                break;
        }

        try {
            // helper stays null when the database helper is closed. The token refetch in
            // defaultError and the refresh in refreshContent are then skipped.
            this.helper = getHelper();
        } catch (ClosedDatabaseHelperException e) {
            e.printStackTrace();
        }

    }

    /**
     * Releases the progress dialog and cancels pending change-pin, transfer and security-question
     * requests, so Volley delivers no reply to their listeners after destruction.
     */
    public void onDestroy() {

        super.onDestroy();

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }


        CliqqAPI.cancel(ChangePinRequest.class, getApplicationContext());
        CliqqAPI.cancel(TransferMoneyRequest.class, getApplicationContext());
        CliqqAPI.cancel(GetSecurityQuestionsRequest.class, getApplicationContext());

    }

    /**
     * On each resume, flows other than sign-in, register and reset refresh the wallet state
     * through refreshContent. For spend money with a stored hash the first test fails but the
     * second passes, so these flows refresh at least once. Afterwards, a post-registration sign-in
     * that could not start is replayed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!toDo.equals(transactionSetPin) && !toDo.equals(transactionRegisterPin) && !toDo.equals(transactionResetPin)) {
            crashlytics.log("Wallet activity ---- " + toDo);
            String walletPin = WalletCredentialsII.getWalletPin(helper);
            if (transactionSpendMoney.equals(toDo) && walletPin == null || !toDo.equals(transactionSpendMoney)) {
                refreshContent();
            }
            if (accessMoneyTransfer.equals(toDo) && walletPin == null || !toDo.equals(accessMoneyTransfer)) {
                refreshContent();
            }
        } else {
            crashlytics.log("Wallet activity ---- " + toDo);
        }
        if (shouldSignIn || successRegister) {
            shouldSignIn = successRegister = Boolean.FALSE;
            successRegisterListener.onResponse(Boolean.TRUE);
        }
    }

    private final Response.Listener<Boolean> ropcListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean status) {
            if (status) {
                WalletCredentialsII.getTotpKey(helper, errorListener, getApplicationContext());
                WalletCredentialsII.getServerTime(getApplicationContext(), errorListener);
                handler.postDelayed(() -> {
                    dismissDialog();
                    if (toDoNext != null) {
                        toDo = toDoNext;
                        toDoNext = null;
                        processTransaction();
                    } else {
                        processTransaction();
                    }
                }, 10000);
            } else {
                tries--;
                if (tries >= 0) {
                    WalletCredentialsII.getHashedPin(helper, ropcListener, getApplicationContext());
                } else {
                    try {
                        // The exception is thrown and caught at once so its dialog can be shown
                        // after the pads are cleared.
                        throw new WalletException(WalletPinActivity.this);
                    } catch (CliqqException e) {
                        reset();
                        DialogUtils.displayDialog(WalletPinActivity.this, e);
                    }
                }
            }
        }
    };
    private final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                    dialogInterface.dismiss();
                    if (hasWalletPinSet) {
                        toDo = transactionSetPin;
                        tv_header.setText(R.string.wallet_sign_in_header);
                        tv_passcodeTitle.setText(R.string.wallet_sign_in_title);
                        tv_passTip.setText(R.string.wallet_sign_in_subtitle);
                    } else {
                        toDo = transactionRegisterPin;
                        tv_header.setText(R.string.wallet_register_pin_header1);
                        tv_passcodeTitle.setText(R.string.wallet_register_pin_title_new);
                        tv_passTip.setText(R.string.wallet_register_pin_subtitle_new);
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialogInterface.dismiss();
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Background check of the entered passcode against the stored hash, holding the activity
     * through a WeakReference. A match dismisses the dialog and calls processTransaction. A
     * mismatch starts VerifyInternetConnectionTask, which passes its result and the repeat flag to
     * getHashedPin.
     */
    public static class VerifyPinTask extends AsyncTask<Void, Void, Boolean> {
        public WeakReference<WalletPinActivity> activityRef;
        public String passcode;
        public String cachedPin;
        public Boolean repeat;

        /**
         * cachedPin is the hash returned by WalletCredentialsII.getWalletPin; repeat carries
         * verifyPin's forLogout argument.
         */
        public VerifyPinTask(WalletPinActivity activity, String passcode, String cachedPin, Boolean repeat) {
            this.activityRef = new WeakReference<>(activity);
            this.passcode = passcode;
            this.cachedPin = cachedPin;
            this.repeat = repeat;
        }

        /**
         * isVerifiedPin runs here, off the main thread, so the hash comparison does not block the
         * pad.
         */
        @Override
        public Boolean doInBackground(Void... voids) {
            return WalletCredentialsII.isVerifiedPin(passcode, cachedPin);
        }

        @Override
        public void onPostExecute(Boolean isVerified) {
            if (activityRef != null) {
                if (isVerified) {
                    activityRef.get().dismissDialog();
                    activityRef.get().processTransaction();
                } else {
                    new VerifyInternetConnectionTask(activityRef.get(), repeat).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        /**
         * Checks internet reachability in the background. An exception yields null, which
         * getHashedPin treats as offline.
         */
        public static class VerifyInternetConnectionTask extends AsyncTask<Void, Void, Boolean> {
            public WeakReference<WalletPinActivity> activityRef;
            public Boolean repeat;

            public VerifyInternetConnectionTask(WalletPinActivity activity, Boolean repeat) {
                this.activityRef = new WeakReference<>(activity);
                this.repeat = repeat;
            }

            @Override
            public Boolean doInBackground(Void... voids) {
                try {
                    return WifiManager.isConnectedToInternet(activityRef.get());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPostExecute(Boolean hasWifi) {
                if (activityRef != null) {
                    activityRef.get().getHashedPin(hasWifi, repeat);
                }
            }
        }
    }

}
