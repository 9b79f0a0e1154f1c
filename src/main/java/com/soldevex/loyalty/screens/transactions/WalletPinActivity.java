package com.soldevex.loyalty.screens.transactions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appsee.Appsee;
import com.crashlytics.android.Crashlytics;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.BadAccessTokenException;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Exceptions.InvalidPinException;
import com.soldevex.loyalty.Exceptions.NoNetworkResponseException;
import com.soldevex.loyalty.Exceptions.WalletException;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.Models.facade.Wallet;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDialogMessage;
import com.soldevex.loyalty.screens.CliqqWalletActivity;
import com.soldevex.loyalty.screens.MainActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.ContactUtils;
import com.soldevex.loyalty.screens.utils.WalletCredentialsII;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.KeyboardUtils;
import com.soldevex.loyalty.tools.WifiManager;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;
import com.soldevex.loyalty.tools.requests.accounts.ChangePinRequest;
import com.soldevex.loyalty.tools.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.requests.response.HasPinResponse;
import com.soldevex.loyalty.tools.requests.response.MessageResponse;
import com.soldevex.loyalty.tools.requests.response.TransferMoneyResponse;
import com.soldevex.loyalty.tools.requests.wallet.GetROPCtokenRequest;
import com.soldevex.loyalty.tools.requests.wallet.GetSecurityQuestionsRequest;
import com.soldevex.loyalty.tools.requests.wallet.GetWalletCredentialToken;
import com.soldevex.loyalty.tools.requests.wallet.RefreshROPCTokenRequest;
import com.soldevex.loyalty.tools.requests.wallet.TransferMoneyRequest;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.jboss.aerogear.security.otp.Totp;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletPinActivity extends CliqqActivity implements View.OnClickListener {

    public static final String transactionSendMoney = "Send e-Money";
    public static final String transactionRequestMoney = "Request e-Money";
    public static final String transactionSpendMoney = "Spend e-Money";
    public static final String transactionAddMoney = "Add e-Money";
    public static final String transactionSetPin = "set passcode";
    public static final String transactionActionForRequest = "action for request";
    public static final String transactionRegisterPin = "register passcode";
    public static final String transactionChangePin = "change passcode";
    public static final String transactionResetPin = "reset passcode";

    /**
     * Launch parameters, filled once by setExtraIntent before the numpad is built; any extra the
     * caller omits stays null.
     */
    private Intent intent;
    private String toDo;
    private String referenceNumber;
    private String amount;
    private String date;
    private String recipient;
    private String action;
    private String message;
    private History history;

    /**
     * Shared by showDialog, dismissDialog and every listener; the reset-PIN dialog in buildNumpad
     * replaces it, so later showDialog calls reuse that instance with its own title and message.
     */
    private ProgressDialog progressDialog;

    private ImageButton btn_x;
    private TextView tv_passcodeTitle;
    private TextView tv_passTip;
    private TextView tv_passTip2;
    private TextView tv_header;
    /**
     * Four digit slots in entry order; a slot holds "X" and is disabled while empty, and holds a
     * digit and is enabled once filled.
     */
    private EditText[] editPin;
    /**
     * First entry of a flow; in change-PIN it is first the old passcode and is then overwritten by
     * the new one.
     */
    private String passcode;
    /**
     * Second entry of a register, reset or change flow, compared with passcode in verify.
     */
    private String confirmPasscode;
    /**
     * Last sign-in or error dialog stored here, so a newer one can dismiss it before it appears.
     */
    private AlertDialog alertDialog;
    private Handler handler;
    /**
     * Set when the post-registration dialog can't be shown (builder null or an exception);
     * onResume then replays successRegisterListener and clears both flags.
     */
    private Boolean successRegister = false;
    private Boolean shouldSignIn = false;
    /**
     * Written by signInAlertBuilder and read only by onClickListener, which that method installs,
     * so it is set before it is read.
     */
    private Boolean hasWalletPinSet;
    /**
     * Stays null if getHelper fails in onCreate; refreshContent checks for that and skips its
     * request.
     */
    private DatabaseHelper helper;
    /**
     * Refetch budget for ropcListener's failure branch: starting at 3 and decremented before the
     * ">= 0" test, it allows three refetches (3→2, 1, 0) before the fourth failure (-1) raises
     * WalletException.
     */
    private int tries;
    private static final String spendMoneyMessage = "Please present this barcode to any 7-Eleven store as payment.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout stays hidden until the switch below has set the texts for the current flow,
        // so the user never sees the wrong prompt.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_numpad_pin);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_wallet_numpad);
        layout.setVisibility(View.INVISIBLE);
        // The soft keyboard stays hidden because digits come only from the numpad buttons.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        tries = 3;

        // A non-cancelable progress dialog means the user can't dismiss it to interrupt a pending
        // request.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Processing Request");
        progressDialog.setMessage("Please wait while CLiQQ is processing your request.");
        progressDialog.setCancelable(false);

        handler = new Handler();

        tv_passcodeTitle = (TextView) findViewById(R.id.tv_passcodeTitle);
        tv_passTip = (TextView) findViewById(R.id.tv_passTip);
        tv_passTip2 = (TextView) findViewById(R.id.tv_passTip2);
        tv_header = (TextView) findViewById(R.id.tv_header);
        btn_x = (ImageButton) findViewById(R.id.btn_x);
        btn_x.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WalletPinActivity.this.onBackPressed();
                    }
                }
        );

        setExtraIntent();
        buildNumpad();

        // Picks the header, title and tip texts for the first step; the tip text also marks the
        // current step later in onClick and processTransaction. Send, spend and action-for-request
        // use the sign-in texts through the default branch.
        switch (toDo) {
            case transactionSetPin:
                tv_header.setText(R.string.wallet_sign_in_header);
                tv_passcodeTitle.setText(R.string.wallet_sign_in_title);
                tv_passTip.setText(R.string.wallet_sign_in_subtitle);
                layout.setVisibility(View.VISIBLE);
                break;
            case transactionRegisterPin:
                tv_header.setText(R.string.wallet_register_pin_header1);
                tv_passcodeTitle.setText(R.string.wallet_register_pin_title_new);
                tv_passTip.setText(R.string.wallet_register_pin_subtitle_new);
                tv_passTip2.setText(R.string.wallet_register_pin_subtitle2_new);
                layout.setVisibility(View.VISIBLE);
                break;
            case transactionResetPin:
                tv_header.setText(R.string.wallet_reset_pin_header1);
                tv_passcodeTitle.setText(R.string.wallet_reset_pin_title_new);
                tv_passTip.setText(R.string.wallet_reset_pin_subtitle_new);
                tv_passTip2.setText(R.string.wallet_reset_pin_subtitle2_new);
                layout.setVisibility(View.VISIBLE);
                break;
            case transactionChangePin:
                tv_header.setText(R.string.wallet_change_pin_header);
                tv_passcodeTitle.setText(R.string.wallet_change_pin_title_old);
                tv_passTip.setText(R.string.wallet_change_pin_subtitle_old);
                layout.setVisibility(View.VISIBLE);
                break;
            default:
                tv_header.setText(R.string.wallet_sign_in_header);
                tv_passcodeTitle.setText(R.string.wallet_sign_in_title);
                tv_passTip.setText(R.string.wallet_sign_in_subtitle);
                layout.setVisibility(View.VISIBLE);
                break;
        }
        // The helper is fetched last; a closed database is only logged and leaves helper null.
        try {
            helper = getHelper();
        } catch (ClosedDatabaseHelperException e) {
            e.printStackTrace();
        }

    }

    /**
     * Count of digits entered and index of the next slot to fill, from 0 to 4; only onClick and
     * reset change it.
     */
    int pinIndex = 0;

    /**
     * Sets up the numpad: the four fields can't take focus, so only the buttons routed to onClick
     * edit them. The reset-PIN link is wired only for flows that check an existing passcode, and
     * at the end the slots are gathered into editPin.
     */
    private void buildNumpad() {
        EditText et_pin1 = (EditText) findViewById(R.id.et_pin1);
        if (et_pin1 != null) et_pin1.setFocusable(false);
        EditText et_pin2 = (EditText) findViewById(R.id.et_pin2);
        if (et_pin2 != null) et_pin2.setFocusable(false);
        EditText et_pin3 = (EditText) findViewById(R.id.et_pin3);
        if (et_pin3 != null) et_pin3.setFocusable(false);
        EditText et_pin4 = (EditText) findViewById(R.id.et_pin4);
        if (et_pin4 != null) et_pin4.setFocusable(false);

        final Button tv_0 = (Button) findViewById(R.id.tv_0);
        final Button tv_1 = (Button) findViewById(R.id.tv_1);
        final Button tv_2 = (Button) findViewById(R.id.tv_2);
        final Button tv_3 = (Button) findViewById(R.id.tv_3);
        final Button tv_4 = (Button) findViewById(R.id.tv_4);
        final Button tv_5 = (Button) findViewById(R.id.tv_5);
        final Button tv_6 = (Button) findViewById(R.id.tv_6);
        final Button tv_7 = (Button) findViewById(R.id.tv_7);
        final Button tv_8 = (Button) findViewById(R.id.tv_8);
        final Button tv_9 = (Button) findViewById(R.id.tv_9);
        Button btn_backspace = (Button) findViewById(R.id.btn_backspace);
        Button btn_resetPin = (Button) findViewById(R.id.btn_resetPin);

        // Only send, spend, sign-in and action-for-request show the forgot-PIN button; the
        // visibility test below decides whether it gets a listener at all.
        if (toDo.equals(transactionSendMoney) || toDo.equals(transactionSpendMoney)
                || toDo.equals(transactionSetPin) || toDo.equals(transactionActionForRequest))
            btn_resetPin.setVisibility(View.VISIBLE);

        if (tv_0 != null)
            tv_0.setOnClickListener(this);

        if (tv_1 != null)
            tv_1.setOnClickListener(this);

        if (tv_2 != null)
            tv_2.setOnClickListener(this);

        if (tv_3 != null)
            tv_3.setOnClickListener(this);

        if (tv_4 != null)
            tv_4.setOnClickListener(this);

        if (tv_5 != null)
            tv_5.setOnClickListener(this);

        if (tv_6 != null)
            tv_6.setOnClickListener(this);

        if (tv_7 != null)
            tv_7.setOnClickListener(this);

        if (tv_8 != null)
            tv_8.setOnClickListener(this);

        if (tv_9 != null)
            tv_9.setOnClickListener(this);

        if (btn_backspace != null)
            btn_backspace.setOnClickListener(this);


        /* for reset pincode*/
        if (btn_resetPin != null) {
            if (btn_resetPin.getVisibility() == View.VISIBLE) {
                try {
                    // The account email is read once here; with no stored account the button stays
                    // visible but does nothing when clicked.
                    DatabaseHelper helper = getHelper();
                    Account account = AccountManager.getInstance(helper);
                    if (account != null) {
                        final String email = account.getEmail();
                        btn_resetPin.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Asks for confirmation first; the reset request goes out only if
                                // the user accepts.
                                AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(WalletPinActivity.this, "Forgot Wallet PIN", "Send a reset PIN link to my email " + email,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {

                                                // Assigns a new dialog to the shared progressDialog
                                                // field, so its "Sending" title and message stay on
                                                // it when showDialog later reuses it.
                                                progressDialog = new ProgressDialog(WalletPinActivity.this);
                                                progressDialog.setTitle("Sending");
                                                progressDialog.setCancelable(false);
                                                progressDialog.setMessage("Sending Reset Wallet PIN link to: " + email);
                                                progressDialog.show();

                                                try {
                                                    JSONObject jsonObject = new JSONObject();

                                                    // The request body holds the cached mobile number
                                                    // and the account email.
                                                    jsonObject.put("mobileNumber", CacheManager.getMobileNumber());
                                                    jsonObject.put("email", email);

                                                    CliqqAPI.getInstance(getApplicationContext()).diyResetWalletPin(jsonObject,
                                                            new Response.Listener<MessageResponse>() {
                                                                @Override
                                                                public void onResponse(MessageResponse response) {
                                                                    if (!isFinishing() && progressDialog != null)
                                                                        progressDialog.dismiss();

                                                                    AlertDialog alertDialog;

                                                                    // An errorCode of 0 counts as success. Closing the
                                                                    // success dialog logs the user out of the wallet and
                                                                    // returns to MainActivity with CLEAR_TOP, ending
                                                                    // this screen's flow.
                                                                    if (response != null && response.errorCode == 0) {
                                                                        String message = response.message;
                                                                        alertDialog = DialogUtils.createInfoDialog(WalletPinActivity.this, "Success", message);
                                                                        if (alertDialog != null) {
                                                                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                                @Override
                                                                                public void onDismiss(DialogInterface dialog) {
                                                                                    AccountManager.logoutToWallet(helper);
                                                                                    Intent closeIntent = new Intent(getApplicationContext(), MainActivity.class);
                                                                                    closeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                    startActivity(closeIntent);
                                                                                }
                                                                            });
                                                                            alertDialog.show();
                                                                        }
                                                                    } else {
                                                                        // A null response gets a fixed message; otherwise
                                                                        // the server's own message is shown.
                                                                        String message = response == null ? "Reset Wallet PIN Error. Please try again." : response.message;
                                                                        alertDialog = DialogUtils.createInfoDialog(WalletPinActivity.this, "Error", message);
                                                                        if (alertDialog != null)
                                                                            alertDialog.show();
                                                                    }
                                                                }
                                                            }, new Response.ErrorListener() {
                                                                @Override
                                                                public void onErrorResponse(VolleyError error) {
                                                                    if (!isFinishing() && progressDialog != null)
                                                                        progressDialog.dismiss();
                                                                    String message = "Reset Wallet PIN Error. Please try again.";
                                                                    // A CliqqVolleyError supplies its own user-facing
                                                                    // text; any other VolleyError keeps the generic one.
                                                                    if (error instanceof CliqqVolleyError) {
                                                                        CliqqVolleyError e = (CliqqVolleyError) error;
                                                                        message = e.getDialogMessage();
                                                                    }
                                                                    AlertDialog alertDialog = DialogUtils.createInfoDialog(WalletPinActivity.this, "Error", message);
                                                                    if (alertDialog != null)
                                                                        alertDialog.show();
                                                                }
                                                            });

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                );
                                final AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                    }
                } catch (ClosedDatabaseHelperException e) {
                    e.printStackTrace();
                }
            }
        }

        // The order here must match entry order, because onClick indexes these slots by pinIndex.
        editPin = new EditText[4];
        editPin[0] = et_pin1;
        editPin[1] = et_pin2;
        editPin[2] = et_pin3;
        editPin[3] = et_pin4;
    }


    /**
     * Maps a button id to a digit or to "X" for backspace. Any other id leaves input null and the
     * click is ignored.
     */
    @Override
    public void onClick(View v) {
        String input = null;
        switch (v.getId()) {
            case R.id.tv_0:
                input = "0";
                break;
            case R.id.tv_1:
                input = "1";
                break;
            case R.id.tv_2:
                input = "2";
                break;
            case R.id.tv_3:
                input = "3";
                break;
            case R.id.tv_4:
                input = "4";
                break;
            case R.id.tv_5:
                input = "5";
                break;
            case R.id.tv_6:
                input = "6";
                break;
            case R.id.tv_7:
                input = "7";
                break;
            case R.id.tv_8:
                input = "8";
                break;
            case R.id.tv_9:
                input = "9";
                break;

            case R.id.btn_backspace:
                input = "X";
                break;

        }
        if (input != null) {
            // A digit fills the next slot only while fewer than four are filled. Backspace steps
            // back one slot and restores the "X" placeholder and disabled state, and does nothing
            // on an empty entry.
            if (!input.equals("X") && pinIndex < 4) {
                editPin[pinIndex].setText(input);
                editPin[pinIndex].setEnabled(true);
                pinIndex++;
            } else if (input.equals("X") && pinIndex > 0) {
                pinIndex--;
                editPin[pinIndex].setText("X");
                editPin[pinIndex].setEnabled(false);
            }
            // Runs once the fourth digit lands. pinIndex stays at 4 until reset runs, so extra
            // digits are ignored while a request is pending, but a backspace followed by a digit
            // runs this block again.
            if (pinIndex == 4) {
                // Change-PIN moves through three prompts, told apart by tv_passTip's text. On the
                // "old" prompt the entry is checked with verifyPin and processTransaction switches
                // to "new". On "new" the entry is kept and the prompt turns to "confirm". On
                // "confirm" the entry goes to confirmPasscode and then to verify.
                if (toDo.equalsIgnoreCase(transactionChangePin)) {
                    if (tv_passTip.getText().toString().equalsIgnoreCase(getString(R.string.wallet_change_pin_subtitle_old))) {
                        String one = editPin[0].getText().toString().trim();
                        String two = editPin[1].getText().toString().trim();
                        String three = editPin[2].getText().toString().trim();
                        String four = editPin[3].getText().toString().trim();
                        passcode = one + two + three + four;
                        verifyPin(true);
                    } else if (tv_passTip.getText().toString().equalsIgnoreCase(getString(R.string.wallet_change_pin_subtitle_new))) {
                        String one = editPin[0].getText().toString().trim();
                        String two = editPin[1].getText().toString().trim();
                        String three = editPin[2].getText().toString().trim();
                        String four = editPin[3].getText().toString().trim();
                        passcode = one + two + three + four;
                        tv_header.setText(R.string.wallet_change_pin_header);
                        tv_passcodeTitle.setText(R.string.wallet_change_pin_title_confirm);
                        tv_passTip.setText(R.string.wallet_change_pin_subtitle_confirm);
                        reset();
                    } else {
                        String one = editPin[0].getText().toString().trim();
                        String two = editPin[1].getText().toString().trim();
                        String three = editPin[2].getText().toString().trim();
                        String four = editPin[3].getText().toString().trim();
                        confirmPasscode = one + two + three + four;
                        verify();
                    }
                } else if (toDo.equalsIgnoreCase(transactionRegisterPin)) {
                    if (tv_passTip.getText().toString().equalsIgnoreCase(getString(R.string.wallet_register_pin_subtitle_new))) {
                        String one = editPin[0].getText().toString().trim();
                        String two = editPin[1].getText().toString().trim();
                        String three = editPin[2].getText().toString().trim();
                        String four = editPin[3].getText().toString().trim();
                        passcode = one + two + three + four;
                        tv_header.setText(R.string.wallet_register_pin_header2);
                        tv_passcodeTitle.setText(R.string.wallet_register_pin_title_confirm);
                        tv_passTip.setText(R.string.wallet_register_pin_subtitle_confirm);
                        tv_passTip2.setText(R.string.wallet_register_pin_subtitle2_confirm);
                        reset();
                    } else {
                        String one = editPin[0].getText().toString().trim();
                        String two = editPin[1].getText().toString().trim();
                        String three = editPin[2].getText().toString().trim();
                        String four = editPin[3].getText().toString().trim();
                        confirmPasscode = one + two + three + four;
                        verify();
                    }
                } else if (toDo.equalsIgnoreCase(transactionResetPin)) {
                    if (tv_passTip.getText().toString().equalsIgnoreCase(getString(R.string.wallet_reset_pin_subtitle_new))) {
                        String one = editPin[0].getText().toString().trim();
                        String two = editPin[1].getText().toString().trim();
                        String three = editPin[2].getText().toString().trim();
                        String four = editPin[3].getText().toString().trim();
                        passcode = one + two + three + four;
                        tv_header.setText(R.string.wallet_reset_pin_header2);
                        tv_passcodeTitle.setText(R.string.wallet_reset_pin_title_confirm);
                        tv_passTip.setText(R.string.wallet_reset_pin_subtitle_confirm);
                        tv_passTip2.setText(R.string.wallet_reset_pin_subtitle2_confirm);
                        reset();
                    } else {
                        String one = editPin[0].getText().toString().trim();
                        String two = editPin[1].getText().toString().trim();
                        String three = editPin[2].getText().toString().trim();
                        String four = editPin[3].getText().toString().trim();
                        confirmPasscode = one + two + three + four;
                        verify();
                    }
                } else {
                    String one = editPin[0].getText().toString().trim();
                    String two = editPin[1].getText().toString().trim();
                    String three = editPin[2].getText().toString().trim();
                    String four = editPin[3].getText().toString().trim();
                    passcode = one + two + three + four;
                    verify();
                }
            }
        }

    }

    /**
     * Checks the entry and starts the flow. A CliqqException is shown through DialogUtils; any
     * other exception, including the IllegalArgumentExceptions below, shows its message. Either
     * way the fields are cleared.
     */
    private void verify() {
        try {

            // Spend money skips the network check; processTransaction builds its barcode from a
            // key kept in the local config.
            if (!toDo.equals(transactionSpendMoney))
                CliqqApp.ensureNetworkIsAvailable(this);

            KeyboardUtils.hideKeyboard(this);

            // showDialog returns false while a progress dialog is already up or the activity is
            // finishing, and then verify does nothing.
            if (showDialog()) {
                if (passcode.length() != 4)
                    throw new IllegalArgumentException("Passcode must be at exactly four(4) characters.");
                // Example: a new passcode of 1234 confirmed as 1243 throws here. reset clears only
                // the slots, not the prompt, so the user retypes just the confirmation.
                if (toDo.equals(transactionRegisterPin) || toDo.equals(transactionChangePin) || toDo.equals(transactionResetPin)) {
                    if (!passcode.equals(confirmPasscode))
                        throw new IllegalArgumentException("Confirmed passcode does not match with your new passcode.");
                }

                // Send, spend and action-for-request check the entry against the stored PIN. The
                // passcode-setting flows and sign-in need a credential token before
                // processTransaction.
                if (!(toDo.equals(transactionChangePin) || toDo.equals(transactionSetPin) || toDo.equals(transactionRegisterPin) || toDo.equals(transactionResetPin))) {
                    verifyPin(true);
                } else {
                    // The dialog opened by showDialog is closed first because processTransaction
                    // opens it again through showDialog and would do nothing if it were still
                    // showing.
                    if (WalletCredentialsII.hasCredentialToken(getHelper())) {
                        dismissDialog();
                        processTransaction();
                    } else {
                        // The success callback closes the dialog before calling verify again.
                        // Without that, showDialog would return false and the second pass would do
                        // nothing. An error after the token was stored (the hasPin check) goes on
                        // the same way; a failed fetch clears the entry and shows the error instead.
                        WalletCredentialsII.getCredentialToken(getHelper(), new Response.Listener<HasPinResponse>() {
                            @Override
                            public void onResponse(HasPinResponse response) {
                                dismissDialog();
                                verify();
                            }
                        }, new Response.Listener<Object>() {
                            @Override
                            public void onResponse(Object response) {
                                if (WalletCredentialsII.hasCredentialToken(getHelper())) {
                                    dismissDialog();
                                    verify();
                                } else {
                                    reset();
                                    displayError(response);
                                }
                            }
                        }, this.getApplicationContext());
                    }
                }
            }
        } catch (CliqqException e) {
            reset();
            DialogUtils.displayDialog(this, e);
        } catch (Exception e) {
            reset();
            AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(this, "Error", e.getMessage());
            if (builder != null) builder.show();
            e.printStackTrace();
        }

    }

    /**
     * Compares passcode with the stored PIN off the main thread. On a match the transaction runs.
     * On a mismatch the code checks connectivity: if online, it refetches the PIN from the server
     * and checks once more, since repeat=false stops further refetches. If offline, or once the
     * second check fails, the attempt counts against allowRetry.
     */
    private void verifyPin(final Boolean repeat) {
        try {
            final String cachedPin = WalletCredentialsII.getWalletPin(getHelper());
            // With no stored PIN the user is asked to enter the passcode, through
            // signInAlertBuilder(true).
            if (cachedPin != null) {
                AsyncTask<Void, Void, Boolean> verified = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        return WalletCredentialsII.isVerifiedPin(passcode, cachedPin);
                    }

                    @Override
                    protected void onPostExecute(Boolean response) {
                        if (response) {
                            // successful
                            dismissDialog();
                            processTransaction();
                        } else {
                            AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... voids) {
                                    // connected stays null when the connectivity check throws, and
                                    // the null is then treated like being offline.
                                    Boolean connected = null;
                                    try {
                                        connected = WifiManager.isConnectedToInternet(WalletPinActivity.this);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return connected;
                                }

                                @Override
                                protected void onPostExecute(Boolean response) {
                                    try {
                                        if (response != null && response) {
                                            // refresh the hashed pin from the server and check again
                                            WalletCredentialsII.getHashedPin(helper, new Response.Listener<Boolean>() {
                                                @Override
                                                public void onResponse(Boolean response) {
                                                    try {
                                                        if (response) {
                                                            if (repeat)
                                                                verifyPin(false);
                                                            else {
                                                                // allowRetry returns true while attempts remain, and
                                                                // the thrown exception then shows the invalid-PIN
                                                                // dialog. Once attempts run out it returns false
                                                                // after showing its own lockout dialog, so no
                                                                // exception is thrown.
                                                                if (allowRetry())
                                                                    throw new InvalidPinException(getApplicationContext());
                                                            }
                                                        } else {
                                                            if (allowRetry())
                                                                throw new InvalidPinException(getApplicationContext());
                                                        }
                                                    } catch (CliqqException e) {
                                                        reset();
                                                        DialogUtils.displayDialogNoTryAgain(WalletPinActivity.this, e);
                                                    }
                                                }
                                            }, WalletPinActivity.this);
                                        } else {
                                            // The extra false argument gives the offline case its
                                            // own InvalidPinException variant.
                                            if (allowRetry())
                                                throw new InvalidPinException(WalletPinActivity.this.getApplicationContext(), false);
                                        }
                                    } catch (CliqqException e) {
                                        reset();
                                        DialogUtils.displayDialog(WalletPinActivity.this, e);
                                    } catch (Exception e) {
                                        reset();
                                        AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(WalletPinActivity.this, "Error", e.getMessage());
                                        if (builder != null) builder.show();
                                        e.printStackTrace();
                                    }
                                }
                            };
                            // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so
                            // the thread-pool executor is chosen to run this check in parallel
                            // with other tasks; older versions only have execute.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else asyncTask.execute();
                        }
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    verified.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else verified.execute();
            } else {
                //no cached pin
                signInAlertBuilder(true);
            }
        } catch (Exception e) {
            // Errors raised before the background task starts, such as from getHelper, clear the
            // entry and show their message if the activity is still open.
            reset();
            AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(this, "Error", e.getMessage());
            if (!isFinishing() && builder != null) builder.show();
            e.printStackTrace();
        }
    }


    /**
     * Counts wrong passcodes in CacheManager under "offline_pin_retry_count", so the count
     * outlives this screen. Trace: an empty value stores 1 (allowed), then 2 (allowed); the next
     * attempt computes 3, stores nothing, shows the lockout dialog and returns false.
     */
    private boolean allowRetry() {
        int retry;
        if (CacheManager.get("offline_pin_retry_count") != null && CacheManager.get("offline_pin_retry_count").length() > 0)
            retry = Integer.valueOf(CacheManager.get("offline_pin_retry_count")) + 1;
        else {
            retry = 1;
        }
        boolean allowed = false;
        if (retry < 3) {
            CacheManager.put("offline_pin_retry_count", Integer.toString(retry));
            allowed = true;
        } else {
            AlertDialog alertDialog = DialogUtils.createInfoDialog(
                    this,
                    getString(R.string.error_invalid_wallet_pin_title),
                    getString(R.string.error_wallet_pin_retries_exceeded));
            // After the lockout dialog closes, the user is logged out of the wallet. The finally
            // block opens CliqqWalletActivity with CLEAR_TOP even when the helper turns out to be
            // closed.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    try {
                        AccountManager.logoutToWallet(getHelper());
                    } catch (ClosedDatabaseHelperException e) {
                        e.printStackTrace();
                    } finally {
                        Intent intent = new Intent(getApplicationContext(), CliqqWalletActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            });
            alertDialog.show();
        }
        return allowed;
    }

    /**
     * Handles only a CliqqVolleyError; any other object is ignored. A 401 sends the user to log
     * in. Any other status is logged and shown as "status : message" plus "Please try again.", and
     * OK closes the activity.
     */
    private void displayError(Object response) {
        if (response instanceof CliqqVolleyError) {
            CliqqVolleyError cve = (CliqqVolleyError) response;
            if (cve.getResponseStatus() == 401)
                escortUserToLogin(new BadAccessTokenException(this));
            else {
                System.out.println(cve.getResponseStatus() + " : " + cve.getDialogMessage() + System.getProperty("line.separator") + "Please try again.");
                Crashlytics.log(cve.getResponseStatus() + " : " + cve.getDialogMessage() + System.getProperty("line.separator") + "Please try again.");
                AlertDialog.Builder alertDialogBuilder = DialogUtils.createInfoDialogBuilder(this, "Wallet", cve.getResponseStatus() + " : " + cve.getDialogMessage() + System.getProperty("line.separator") + "Please try again.");
                if (alertDialogBuilder != null && !isFinishing()) {
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    finish();
                                }
                            }
                    );
                    alertDialogBuilder.show();
                }
            }
        }
    }

    /**
     * Error listener for every request started here. It always clears the entry first. Change and
     * reset failures show a dialog whose button closes the activity. Every other flow records an
     * Appsee event and passes the error to WalletCredentialsII.error.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            reset();
            if (toDo.equals(transactionChangePin)) {
                if (alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();

                String message = "Change Passcode Error. Please try again.";
                if (error instanceof CliqqVolleyError) {
                    CliqqVolleyError cliqqVolleyError = (CliqqVolleyError) error;
                    message = cliqqVolleyError.getDialogMessage();
                }
                AlertDialog.Builder signInAlert = DialogUtils
                        .createInfoDialogBuilder(WalletPinActivity.this, "Error", message,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                if (signInAlert != null && !isFinishing()) {
                    signInAlert.show();
                    alertDialog = signInAlert.create();
                }
            } else if (toDo.equals(transactionResetPin)) {
                if (alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();

                String message = "Reset Passcode Error. Please try again.";
                if (error instanceof CliqqVolleyError) {
                    CliqqVolleyError cliqqVolleyError = (CliqqVolleyError) error;
                    message = cliqqVolleyError.getDialogMessage();
                }
                AlertDialog.Builder signInAlert = DialogUtils
                        .createInfoDialogBuilder(WalletPinActivity.this, "Error", message,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                if (signInAlert != null && !isFinishing()) {
                    signInAlert.show();
                    alertDialog = signInAlert.create();
                }
            } else {
                /*
                Appsee adds an event for every failed wallet transaction.
                 */
                Appsee.addEvent("Wallet Transaction Failed");

                WalletCredentialsII.error(WalletPinActivity.this, error);
            }
        }

    };

    private final Response.Listener successRegisterListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean response) {
            dismissDialog();
            if (response) {
                String title = "Wallet Registration Successful";
                String message = "Successfully registered your account to CLiQQ wallet. Please remember your passcode for your records. Your passcode is required to access wallet-related transactions.";
                try {
                    AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(WalletPinActivity.this, title, message);
                    if (builder != null) {
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(final DialogInterface dialog) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            dialog.dismiss();
                                            // The dialog may have been nulled in onDestroy, so it
                                            // is rebuilt before processTransaction's showDialog
                                            // call shows it with the sign-in message.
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
                                            // A failed sign-in attempt sets shouldSignIn, and
                                            // onResume then replays this listener.
                                            shouldSignIn = true;
                                            e.printStackTrace();
                                        }
                                    }
                                }, 50);
                            }
                        });
                        builder.show();
                    } else {
                        // With no dialog to show, the success is kept in successRegister for
                        // onResume to replay.
                        successRegister = true;
                    }
                } catch (Exception e) {
                    successRegister = true;
                    e.printStackTrace();
                }
            }
        }
    };

    private final Response.Listener<Boolean> successListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean response) {
            if (toDoNext != null) {
                ropcListener.onResponse(response);
            } else {
                Intent resultIntent = new Intent();
                if (response) {
                    resultIntent.putExtra("result", 0);

                } else {
                    resultIntent.putExtra("result", -1);
                }
                dismissDialog();
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        }
    };

    /**
     * Result of accepting or declining a transfer request. Status 0 returns the action and history
     * to the caller with result 0. Any other status is wrapped as a 400 CliqqVolleyError and sent
     * to errorListener, which for this flow records the Appsee event and calls
     * WalletCredentialsII.error.
     */
    private final Response.Listener<TransferMoneyResponse> successfulActionForRequestListener = new Response.Listener<TransferMoneyResponse>() {
        @Override
        public void onResponse(TransferMoneyResponse response) {
            try {
                dismissDialog();

                // validate and response.handle run before the status is read; when handle returns
                // false nothing more happens here.
                NoNetworkResponseException.validate(WalletPinActivity.this, action + " transfer money request", response);

                if (response.handle(WalletPinActivity.this)) {

                    if (response.status == 0) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result", 0);
                        returnIntent.putExtra("action", action);
                        returnIntent.putExtra("history", history);
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();

                    } else {
                        String message = response.message;
                        CliqqVolleyError cliqqVolleyError = new CliqqVolleyError(400, message);
                        errorListener.onErrorResponse(cliqqVolleyError);
                    }
                }
            } catch (CliqqException e) {
                // infoDialog closes the activity shortly after the dialog is dismissed.
                infoDialog(e);
                reset();

            } catch (Exception e) {
                e.printStackTrace();
                // Unexpected exceptions are wrapped with status -1 so infoDialog can show them.
                CliqqVolleyError cliqqVolleyError = new CliqqVolleyError(-1, e.toString());
                reset();
                infoDialog(cliqqVolleyError);
            }
        }
    };

    /**
     * Reset-PIN result. On status 0 the stored PIN is cleared and then refetched from the server;
     * a true refetch gives the plain success text, and a false one asks the user to sign in again.
     * Closing that dialog opens CliqqWalletActivity and closes this screen.
     */
    private final Response.Listener<MessageResponse> successfulResetPinListener = new Response.Listener<MessageResponse>() {
        @Override
        public void onResponse(MessageResponse response) {
            try {
                dismissDialog();

                NoNetworkResponseException.validate(WalletPinActivity.this, "Reset Wallet Passcode", response);
                if (response.handle(WalletPinActivity.this)) {

                    if (response.status == 0) {
                        // The PIN is cleared before the refetch so the old passcode can't verify
                        // locally if the refetch fails.
                        Wallet.setWalletPin(getHelper(), null);

                        WalletCredentialsII.getHashedPin(getHelper(), new Response.Listener<Boolean>() {
                            @Override
                            public void onResponse(Boolean response) {
                                AlertDialog alertDialog;
                                if (response)
                                    alertDialog = DialogUtils.createInfoDialog(WalletPinActivity.this, "Reset Passcode", "Successfully reset your wallet passcode.");
                                else
                                    alertDialog = DialogUtils.createInfoDialog(WalletPinActivity.this, "Reset Passcode", "Successfully reset your wallet passcode. Please sign in again.");

                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        finish();
                                        Intent intent = new Intent(WalletPinActivity.this, CliqqWalletActivity.class);
                                        startActivity(intent);
                                    }
                                });
                                alertDialog.show();
                            }
                        }, getApplicationContext());

                    } else {

                        // Any earlier dialog is closed, then the server message is shown; the
                        // dialog's button closes the activity.
                        if (alertDialog != null && alertDialog.isShowing())
                            alertDialog.dismiss();
                        AlertDialog.Builder signInAlert = DialogUtils.createYesCancelDialog(WalletPinActivity.this, "Error", response.message,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                        if (signInAlert != null && !isFinishing()) {
                            signInAlert.show();
                            alertDialog = signInAlert.create();
                        }
                        return;

                    }
                }
            } catch (CliqqException e) {
                // Any failure while handling the response ends the activity; a CliqqException is
                // shown first.
                DialogUtils.displayDialog(WalletPinActivity.this, e);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
    };

    /**
     * Change-PIN result, handled like reset: the stored PIN is cleared and refetched, a success
     * message that depends on the refetch is shown, and closing it ends the activity without
     * opening another screen.
     */
    private final Response.Listener<MessageResponse> successfulChangePinListener = new Response.Listener<MessageResponse>() {
        @Override
        public void onResponse(MessageResponse response) {
            try {
                dismissDialog();

                NoNetworkResponseException.validate(WalletPinActivity.this, "Change Wallet passcode", response);
                if (response.handle(WalletPinActivity.this)) {

                    if (response.status == 0) {
                        Wallet.setWalletPin(getHelper(), null);

                        WalletCredentialsII.getHashedPin(getHelper(), new Response.Listener<Boolean>() {
                            @Override
                            public void onResponse(Boolean response) {
                                AlertDialog alertDialog;
                                if (response)
                                    alertDialog = DialogUtils.createInfoDialog(WalletPinActivity.this, "Change Passcode", "Successfully changed your wallet passcode.");
                                else
                                    alertDialog = DialogUtils.createInfoDialog(WalletPinActivity.this, "Change Passcode", "Successfully changed your wallet passcode. Please sign in again.");

                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        finish();
                                    }
                                });
                                alertDialog.show();
                            }
                        }, getApplicationContext());

                    } else {

                        if (alertDialog != null && alertDialog.isShowing())
                            alertDialog.dismiss();
                        AlertDialog.Builder signInAlert = DialogUtils.createYesCancelDialog(WalletPinActivity.this, "Error", response.message,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                        if (signInAlert != null && !isFinishing()) {
                            signInAlert.show();
                            alertDialog = signInAlert.create();
                        }
                        return;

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
     * Send-money result. Status 0 records an Appsee event with the amount and opens the
     * transaction details screen with the reference number, amount, formatted date and recipient.
     * Any other status records a failure event, shows status and message, and clears the entry so
     * the user can try again.
     */
    private final Response.Listener<TransferMoneyResponse> successfulTransferMoneyListener = new Response.Listener<TransferMoneyResponse>() {
        @Override
        public void onResponse(final TransferMoneyResponse response) {
            try {
                dismissDialog();

                NoNetworkResponseException.validate(WalletPinActivity.this, "Transfer Money", response);

                if (response.handle(WalletPinActivity.this)) {

                    if (response.status == 0) {
                        Appsee.addEvent("Send Money", new HashMap<String, Object>() {{
                            put("amount", response.data.amount.toPlainString());
                        }});

                        Intent transactionIntent = new Intent(WalletPinActivity.this, SendRequestMoneyTransactionDetailsActivity.class);
                        transactionIntent.putExtra("type", transactionSendMoney);
                        transactionIntent.putExtra("referenceNumber", response.data.referenceNumber);
                        transactionIntent.putExtra("amount", response.data.amount.toPlainString());
                        String date = null;
                        if (response.data.transactionDateTime != null) {
                            // The time is shown in the GMT+8 zone as hour (no leading zero),
                            // minutes, seconds, English month abbreviation, day and year. A null
                            // transaction time passes a null "date" extra.
                            SimpleDateFormat sdf = new SimpleDateFormat("H:mm:ss MMM dd, yyyy", Locale.ENGLISH);
                            sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                            date = sdf.format(response.data.transactionDateTime);
                        }
                        transactionIntent.putExtra("date", date);
                        transactionIntent.putExtra("to", response.data.recipientMobileNumber);

                        dismissDialog();
                        startActivity(transactionIntent);
                        finish();
                    } else {
                        Appsee.addEvent("Send Money Failed");
                        CliqqVolleyError cliqqVolleyError = new CliqqVolleyError(response.status, response.message);
                        DialogUtils.displayDialog(WalletPinActivity.this, cliqqVolleyError);
                        reset();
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
     * Ignores its argument, so it can be called directly or serve as the refreshToken callback.
     * The "amount" extra must be a decimal string such as "150.00"; otherwise the BigDecimal
     * constructor throws.
     */
    private final Response.Listener<Object> sendMoneyListener = new Response.Listener<Object>() {
        @Override
        public void onResponse(Object response) {
            WalletCredentialsII.transferMoney(recipient, new BigDecimal(amount), message,
                    successfulTransferMoneyListener, errorListener, getApplicationContext());
        }
    };

    private String toDoNext;
    /**
     * Runs after a token or PIN fetch. On true it requests the TOTP key and server time, then
     * reruns processTransaction after a fixed 10-second delay; nothing here waits for those two
     * responses. On false it refetches the hashed PIN with itself as callback until tries runs
     * out.
     */
    private final Response.Listener<Boolean> ropcListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean response) {
            if (response) {
                WalletCredentialsII.getTotpKey(helper, errorListener, getApplicationContext());
                WalletCredentialsII.getServerTime(getApplicationContext());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is closed before processTransaction so its showDialog guard
                        // passes.
                        dismissDialog();
                        if (toDoNext != null) {
                            toDo = toDoNext;
                            toDoNext = null;
                            processTransaction();
                        } else processTransaction();
                    }
                }, 10000);
            } else {
                // no valid credential; retry fetching the hashed pin
                tries--;
                if (tries >= 0)
                    WalletCredentialsII.getHashedPin(helper, ropcListener, getApplicationContext());
                else {
                    try {
                        throw new WalletException(WalletPinActivity.this);
                    } catch (CliqqException e) {
                        reset();
                        DialogUtils.displayDialog(WalletPinActivity.this, e);
                    }
                }
            }
        }
    };

    /**
     * Clears the progress dialog and all four slots and sets pinIndex back to 0. The prompt texts
     * are left alone, so a multi-step flow resumes at its current step.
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
        pinIndex = 0;
    }

    /**
     * Builds {"mobileNumber": cached number, "entries": [{"questionId": q1, "answer": a1},
     * {"questionId": q2, "answer": a2}]}; a JSONException gives an empty object.
     */
    private static JSONObject json(int q1, int q2, String a1, String a2) {
        JSONObject object;
        try {
            JSONArray entries = new JSONArray();
            JSONObject firstEntry = new JSONObject();
            firstEntry.put("questionId", q1);
            firstEntry.put("answer", a1);
            JSONObject secondEntry = new JSONObject();
            secondEntry.put("questionId", q2);
            secondEntry.put("answer", a2);
            entries.put(firstEntry);
            entries.put(secondEntry);
            object = new JSONObject();
            object.put("mobileNumber", CacheManager.getMobileNumber());
            object.put("entries", entries);
        } catch (JSONException e) {
            e.printStackTrace();
            object = new JSONObject();
        }
        return object;
    }

    private void processTransaction() {
        if (showDialog()) {
            try {
                DatabaseHelper helper = getHelper();
                switch (toDo) {
                    case transactionSetPin:
                        WalletCredentialsII.getROPCToken(passcode, helper, successListener, errorListener, getApplicationContext());
                        break;
                    case transactionRegisterPin:
                        WalletCredentialsII.getROPCToken(passcode, helper, successListener, errorListener, getApplicationContext());
                        break;
                    case transactionResetPin:
                        WalletCredentialsII.resetPin(passcode, successfulResetPinListener, errorListener, getApplicationContext());
                        break;
                    case transactionChangePin:
                        // Still on the "old" prompt means the old passcode has just passed
                        // verifyPin, so the screen moves to the "new" prompt and no request is
                        // sent. From the confirm step, the new passcode is sent to changePin.
                        if (tv_passTip.getText().toString().equalsIgnoreCase(getString(R.string.wallet_change_pin_subtitle_old))) {
                            tv_header.setText(R.string.wallet_change_pin_header);
                            tv_passcodeTitle.setText(R.string.wallet_change_pin_title_new);
                            tv_passTip.setText(R.string.wallet_change_pin_subtitle_new);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WalletPinActivity.this
                                            .findViewById(R.id.layout_wallet_numpad)
                                            .setBackgroundResource(R.color.v12_ultra_light_gray);
                                }
                            });
                            reset();
                            dismissDialog();
                        } else
                            WalletCredentialsII.changePin(passcode, successfulChangePinListener, errorListener, getApplicationContext());
                        break;
                    case transactionSendMoney:
                        // If a ROPC token is stored the transfer goes out at once; otherwise the
                        // token is refreshed first, and sendMoneyListener sends the transfer
                        // afterwards.
                        recipient = ContactUtils.normalizeMobileNumber(recipient);

                        if (WalletCredentialsII.hasRopcToken(getHelper()))
                            sendMoneyListener.onResponse(null);
                        else
                            WalletCredentialsII.refreshToken(helper, sendMoneyListener, getApplicationContext());
                        break;
                    case transactionSpendMoney:
                        // The barcode is the cached mobile number with its first "63" removed
                        // (replaceFirst takes the first occurrence) followed by the current TOTP
                        // code from the stored key. With no key yet, ropcListener fetches one and
                        // retries after 10 seconds, and this repeats while the key is still
                        // missing.
                        String key = helper.getConfig("wallet_totp_key");
                        if (key != null) {
                            Totp totp = new Totp(key);
                            String number = CacheManager.getMobileNumber().replaceFirst("63", "");
                            String barcode = number + totp.now();
                            //create intent to Barcode Activity
                            Intent intent = new Intent(this, CliqqPayBarcodeActivity.class);
                            intent.putExtra("barcode", barcode);
                            intent.putExtra("message", spendMoneyMessage);
                            intent.putExtra("date", date);
                            dismissDialog();
                            startActivity(intent);
                            finish();

                        } else {
                            ropcListener.onResponse(true);
                        }
                        break;
                    case transactionActionForRequest:
                        // Sends the stored reference number and action, the choice made by the
                        // caller.
                        CliqqAPI.getInstance(getApplicationContext()).actionForTransferRequest(referenceNumber, action, successfulActionForRequestListener, errorListener);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                reset();
            }
        }
    }

    /**
     * Shows the message; after dismissal the activity finishes 20 ms later. Nothing is shown if
     * the builder is null or the activity is already finishing.
     */
    private void infoDialog(final IDialogMessage dm) {
        try {
            final AlertDialog.Builder dialogBuilder = DialogUtils.createInfoDialogBuilder(this, dm);
            if (dialogBuilder != null && !isFinishing()) {
                dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }, 20);
                    }
                }).show();
            }
        } catch (Exception er) {
            er.printStackTrace();
        }

    }


    /**
     * Copies every launch extra into fields; "history" must be a serialized History.
     */
    private void setExtraIntent() {
        intent = getIntent();
        toDo = intent.getStringExtra("toDo");
        referenceNumber = intent.getStringExtra("referenceNumber");
        amount = intent.getStringExtra("amount");
        date = intent.getStringExtra("date");
        recipient = intent.getStringExtra("recipient");
        action = intent.getStringExtra("action");

        history = (History) intent.getSerializableExtra("history");
        message = intent.getStringExtra("message");
    }

    /**
     * Closes the progress dialog if it is showing. Exceptions are only logged, so callers can call
     * this at any time, even when the dialog was never shown.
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
     * Returns true only when this call has just shown the dialog. It returns false if the activity
     * is finishing or the dialog is already showing, and callers treat false as "busy" and skip
     * their work. A newly built dialog gets the generic text; an existing one keeps its last title
     * and message.
     */
    private Boolean showDialog() {
        if (!isFinishing()) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle("Processing Request");
                progressDialog.setMessage("Loading... Processing Request. Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                return true;
            } else if (!progressDialog.isShowing()) {
                progressDialog.show();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // The dialog is closed and dropped so it doesn't outlive the window. Pending change-PIN,
        // transfer and security-question requests are cancelled so their listeners don't run
        // against a destroyed screen.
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

    @Override
    protected void onResume() {
        super.onResume();

        // Marks the PIN table as sensitive for Appsee's session capture.
        Appsee.markViewAsSensitive(findViewById(R.id.pin_table));

        if (toDo.equals(transactionSetPin) || toDo.equals(transactionRegisterPin) || toDo.equals(transactionResetPin)) {
            Crashlytics.log("Wallet activity ---- " + toDo);
        } else {
            Crashlytics.log("Wallet activity ---- " + toDo);
            String pin = WalletCredentialsII.getWalletPin(helper);
            // The condition means: any flow other than spend, or spend with no stored PIN. A spend
            // with a stored PIN skips refreshContent and waits for entry. This runs on every
            // resume, not just the first.
            if ((transactionSpendMoney.equals(toDo) && pin == null) || !toDo.equals(transactionSpendMoney)) {
                refreshContent();
            }
        }
        // Replays a registration success that couldn't finish earlier; the flags are cleared first
        // so it runs only once.
        if (shouldSignIn || successRegister) {
            shouldSignIn = false;
            successRegister = false;
            successRegisterListener.onResponse(true);
        }
    }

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
            }
        }
    };

    /**
     * A true response means the account already has a passcode ("Enter passcode"), and false means
     * none is set ("Set up passcode"). Both buttons share onClickListener, which reads
     * hasWalletPinSet.
     */
    private void signInAlertBuilder(Boolean response) {
        hasWalletPinSet = response;
        String title;
        String message;
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();

        if (response) {
            title = "Enter passcode";
            message = "Enter your passcode now to do wallet-related transactions.";
        } else {
            title = "Set up passcode";
            message = "Set up your passcode now to do wallet-related transactions.";
        }
        AlertDialog.Builder signInAlert = DialogUtils
                .createYesCancelDialog(WalletPinActivity.this, title,
                        message, "Continue", "Cancel", onClickListener, onClickListener);

        if (signInAlert != null && !isFinishing()) {
            signInAlert.show();
            alertDialog = signInAlert.create();
        }
    }


    /**
     * Cancels pending token requests so that responses from several refreshes don't overlap, then
     * asks the server about the wallet state. Nothing is requested when helper is null.
     */
    private void refreshContent() {
        CliqqAPI.cancel(GetROPCtokenRequest.class, getApplicationContext());
        CliqqAPI.cancel(GetWalletCredentialToken.class, getApplicationContext());
        CliqqAPI.cancel(RefreshROPCTokenRequest.class, getApplicationContext());
        if (helper != null)
            WalletCredentialsII.doWalletActivity(helper, null, new Response.Listener<HasPinResponse>() {
                @Override
                public void onResponse(HasPinResponse response) {
                    String pin = WalletCredentialsII.getWalletPin(helper);
                    if ((transactionSpendMoney.equals(toDo) && pin == null) || toDo.equals(transactionSpendMoney) || toDo.equals(transactionActionForRequest)) {
                        toDoNext = toDo;
                        reset();
                        signInAlertBuilder(response.result);
                    }
                }
            }, new Response.Listener<Object>() {
                @Override
                public void onResponse(Object response) {
                    String pin = WalletCredentialsII.getWalletPin(helper);
                    // Errors are shown only for spend or action-for-request, and only when the
                    // response is not the "true" string constant; != on a String compares
                    // identity, not content.
                    if (((transactionSpendMoney.equals(toDo) && pin == null) || toDo.equals(transactionSpendMoney) || toDo.equals(transactionActionForRequest)) && response != "true")
                        displayError(response);
                }
            }, this.getApplicationContext());
    }
}
