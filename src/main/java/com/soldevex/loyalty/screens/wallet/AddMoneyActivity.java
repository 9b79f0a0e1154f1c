/*
 * Takes a peso amount and asks the server for a cash-in barcode. The confirm button or the
 * keyboard's Done action runs getInputs, which parses the entry and rounds it up into the shared
 * amount field. If a wallet ropc token is stored, it calls addMoney right away; otherwise it shows
 * a passcode prompt whose Continue button opens WalletPinActivity with request code 1.
 * onActivityResult retries addMoney after a successful passcode. The server reply reaches
 * addMoneyListener, which dismisses the shared progressDialog and reports failures to analytics;
 * on status 0 it stores a History row and opens the transaction details screen before finishing.
 */
package com.soldevex.loyalty.screens.wallet;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Constants.StringConstants;
import com.soldevex.loyalty.Exceptions.BlockedAccountException;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.EmptyArgumentException;
import com.soldevex.loyalty.Exceptions.NoNetworkResponseException;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.rewards.PointsToPesoActivity;
import com.soldevex.loyalty.screens.transactions.GeneralTransactionDetailsActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.WalletCredentialsII;
import com.soldevex.loyalty.service.ClevertapErrorHandlerService;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.KeyboardUtils;
import com.soldevex.loyalty.tools.MoneyValueFilter;
import com.soldevex.loyalty.tools.SBEditText;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.CreateCashInResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class AddMoneyActivity extends CliqqActivity implements View.OnKeyListener {

    public String addMoneyError = "App_eWallet_Load_E";
    public ClevertapErrorHandlerService ces;

    /**
     * Created in addMoney before the request is sent, so both listener callbacks can dismiss it
     * without a null check.
     */
    private ProgressDialog progressDialog;
    private ImageView btn_confirm;
    private SBEditText et_amount;
    /**
     * Set by getInputs to the entered value rounded up to two decimals. addMoney sends it and
     * every analytics report in the listener includes it, so getInputs must run before any
     * addMoney call, including the retry in onActivityResult.
     */
    private BigDecimal amount;
    /**
     * Kept so signInAlertBuilder can close an earlier prompt before building a new one.
     */
    private AlertDialog alertDialog;

    /**
     * Click handler for the passcode prompt shown when we have no wallet ropc token.
     */
    private final DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
        // Shared by both buttons of the passcode prompt, so it branches on which button was
        // pressed.
        Intent intent;
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                intent = new Intent(this, WalletPinActivity.class);
                intent.putExtra("toDo", "set passcode");
                intent.putExtra("from", "addMoney");
                // Request code 1 is the only one onActivityResult acts on; the extras tell the PIN
                // screen to set a passcode for this add-money flow.
                startActivityForResult(intent, 1);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
        }
    };

    /**
     * Callback from the server when we try to add money.
     */
    private final ResponseListenerAdapter<CreateCashInResponse> addMoneyListener = new ResponseListenerAdapter<CreateCashInResponse>() {

        @Override
        public void onReceiveErrorResponse(VolleyError error) {
            super.onReceiveErrorResponse(error);
            try {
                progressDialog.dismiss();
                // Any error that is not a CliqqVolleyError makes this cast throw, and the catch at
                // the end only logs it, so no dialog appears.
                CliqqVolleyError err = (CliqqVolleyError) error;


                // A message containing BLOCKED or authentication, or HTTP 401, counts as a blocked
                // account: it is reported, then the thrown exception jumps to the catch, which
                // skips the error dialog below.
                if ((err.getDialogMessage() != null && (err.getDialogMessage().contains("BLOCKED") || err.getDialogMessage().contains("authentication"))) || 401 == err.getResponseStatus()) {
                    ClevertapErrorHandlerService.clevertapEventErrorHandler(ClevertapErrorHandlerService.APP_EWALLET_LOAD_E, err.getDialogMessage(), null, null, null, null, String.valueOf(amount), null, null, null,null, getApplicationContext());
                    throw new BlockedAccountException(AddMoneyActivity.this);
                } else if ("the access token expired".equalsIgnoreCase(err.getDialogMessage()))
                    signInAlertBuilder();
                else if ("Timeout for connection exceeded".equalsIgnoreCase(err.getDialogMessage())) {
                    // These message checks ignore case but need an exact match, unlike the
                    // network-failure check that uses contains; each known message is reported
                    // with its own category tag, and an unmatched message is not reported at all.
                    ClevertapErrorHandlerService.clevertapEventErrorHandler(ClevertapErrorHandlerService.APP_EWALLET_LOAD_E, "Timeout for connection exceeded", "connection_timeout", null, null, null, String.valueOf(amount), null, null, null,null, getApplicationContext());
                } else if ("Sorry an error occured. Please try again.".equalsIgnoreCase(err.getDialogMessage())) {
                    ClevertapErrorHandlerService.clevertapEventErrorHandler(ClevertapErrorHandlerService.APP_EWALLET_LOAD_E, "Sorry an error occured. Please try again.", "down_server", null, null, null, String.valueOf(amount), null, null, null,null, getApplicationContext());
                } else if (err.getDialogMessage() != null && err.getDialogMessage().contains("The network request failed. This might be caused by a down server, an unavailable endpoint, or no internet connection.")) {
                    ClevertapErrorHandlerService.clevertapEventErrorHandler(ClevertapErrorHandlerService.APP_EWALLET_LOAD_E, err.getDialogMessage(), "internet_connection", null, null, null, String.valueOf(amount), null, null, null, null, getApplicationContext());
                }
                // Reached by every case except the blocked one, so an expired token shows both the
                // passcode prompt and this error dialog.
                DialogUtils.displayDialog(AddMoneyActivity.this, err);

            } catch (Exception e) {
                Log.e("Add Money", null, e);
            }
        }

        @Override
        public void onReceiveResponse(CreateCashInResponse response) {
            final Context context = AddMoneyActivity.this;
            // Any CliqqException thrown by the validation or handling steps below is shown as a
            // dialog by the catch.
            try {
                progressDialog.dismiss();
                NoNetworkResponseException.validate(context, "Add Money", response);
                if (response.handle(context)) {
                    // Status 0 is the only success path; response.handle returning false ends
                    // processing with no dialog from here.
                    if (response.status == 0) {
                        onDataReceived(response);
                    } else {
                        // A non-zero status is always reported. A message without BLOCKED,
                        // including a null message, shows the server text unless the status is
                        // 205; BLOCKED or status 205 shows the blocked-account string instead. For
                        // example, status 205 with any message gives the blocked text.
                        if ((response.message == null || !response.message.contains("BLOCKED")) && 205 != response.status) {
                            ClevertapErrorHandlerService.clevertapEventErrorHandler(ClevertapErrorHandlerService.APP_EWALLET_LOAD_E, response.message, null, null, null, null, String.valueOf(amount), null, null, null, null, getApplicationContext());
                            DialogUtils.displayDialog(context, "Error", response.message);
                        } else {
                            ClevertapErrorHandlerService.clevertapEventErrorHandler(ClevertapErrorHandlerService.APP_EWALLET_LOAD_E, response.message, null, null, null, null, String.valueOf(amount), null, null, null, null, getApplicationContext());
                            DialogUtils.displayDialog(context, "Error", context.getString(R.string.error_blocked_account));
                        }
                    }
                }

            } catch (CliqqException e) {
                DialogUtils.displayDialog(context, e);
            }

        }
    };

    /**
     * Do the add money.
     */
    private void addMoney() {
        try {
            KeyboardUtils.hideKeyboard(this);

            // Not cancelable, so the user stays on this screen until a listener callback dismisses
            // it.
            progressDialog = ProgressDialog.show(this, "Generating barcode",
                    "Please wait while we try to generate your barcode.", true);
            progressDialog.setCancelable(false);
            // The analytics event is sent before the request, so it is logged even if the request
            // later fails.
            clevertapEventHandler(String.valueOf(amount));
            // The same listener object serves as both the success and the error callback.
            CliqqAPI.getInstance(getApplicationContext()).addMoney(amount, addMoneyListener, addMoneyListener);

        } catch (Exception e) {
            Log.e("Add Money", null, e);
            // The null check covers a failure in ProgressDialog.show itself, before the field was
            // assigned.
            if (null != progressDialog) {
                progressDialog.dismiss();
            }
            DialogUtils.displayDialog(this, "Error", "Sorry an error occured. Please try again.");
        }

    }

    /**
     * Sends a Load_eWallet_new event carrying the amount parsed to a float (for example, "150.00"
     * becomes 150.0f) and the current time formatted by DateUtils.
     */
    private void clevertapEventHandler(String amount) {
        NetcoreUtils ncu = new NetcoreUtils();
        final String netcoredate = DateUtils.smtDateTimeFormat(new Date());

        HashMap<String, Object> prop = new HashMap<>();
        prop.put("amount", Float.parseFloat(amount));
        prop.put("datetime", netcoredate);
        ncu.trackEvent("Load_eWallet_new", prop);
    }

    /**
     * Get the inputs from the text fields.
     */
    private void getInputs() {
        KeyboardUtils.hideKeyboard(this);
        try {
            // Removing dots first means input made only of dots counts as empty and raises
            // EmptyArgumentException.
            if (et_amount.getText().toString().replaceAll("\\.", "").length() == 0) {
                throw new EmptyArgumentException(this, "amount");
            }

            // Malformed text makes this constructor throw NumberFormatException, which reaches the
            // generic catch and shows its message in a snackbar.
            amount = new BigDecimal(et_amount.getText().toString());

            // round up to two decimal places
            amount = amount.setScale(2, RoundingMode.CEILING);

            // Rounding comes before this check, so 0.001 becomes 0.01 and is accepted, while 0 or
            // 0.00 is rejected.
            if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                // This message becomes the snackbar text in the generic catch below.
                throw new IllegalArgumentException("Please enter a positive amount of money to add to you wallet.");
            } else {
                // With a stored token the request goes out right away; without one, the passcode
                // prompt's Continue path later leads to addMoney through onActivityResult.
                if (WalletCredentialsII.hasRopcToken(getHelper())) {
                    addMoney();
                } else {
                    signInAlertBuilder();
                }
            }

        } catch (CliqqException e) {
            DialogUtils.displayDialog(this, e);
        } catch (Exception e) {
            Snackbar.make(et_amount, e.getMessage(), Snackbar.LENGTH_SHORT).show();
            Log.e("AddMoney", null, e);
        }
    }

    /**
     * Upon receiving the success message from the server.
     *
     * @param response - the {@link CreateCashInResponse} instance for this request.
     */
    private void onDataReceived(CreateCashInResponse response) {

        System.out.println("ADD MONEY--------------------------" + response);

        // persist the transaction if possible:
        try {
            // A failure to save the history row is only printed; the details screen still opens
            // below.
            Dao<History, String> historyDao = getHelper().getHistoryDao();
            History history = new History();

            // The reference number is the row key, so createOrUpdate replaces an earlier row with
            // the same reference instead of adding a duplicate.
            history.setId(response.data.referenceNumber);
            history.setStatus(response.data.status);
            history.setConvenienceFee(response.data.convenienceFee);
            history.setType(History.HistoryType.wallet_cash_in);
            history.setSevenConnect(response.data.payID7Connect);
            history.setExpiryDateTime(response.data.expiryDateTime);
            history.setAmount(response.data.amount);
            history.setAmountType(History.BalanceType.money);
            history.setRemarks(response.data.remarks);
            history.setDateCreated(response.data.transactionDateTime);

            // this will either save a new row if the record doesn't exist yet, or it will update the existing record.
            historyDao.createOrUpdate(history);

        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, GeneralTransactionDetailsActivity.class);

        // Dates for the details screen are shown in GMT+8 with English month names, using the
        // pattern above.
        DateFormat df = new SimpleDateFormat("MMM dd, yyyy h:mm a", Locale.ENGLISH);
        df.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        // Both values are copied through their plain strings before adding; for example, an amount
        // of 500.00 and a fee of 15.00 give a total of 515.00.
        BigDecimal totalAmount = new BigDecimal(response.data.amount.toPlainString())
                .add(new BigDecimal(response.data.convenienceFee.toPlainString()));

        intent.putExtra("message", "Please present this barcode to any 7-Eleven store and pay the amount displayed below on or before " + DateUtils.displayDetailsDate(response.data.expiryDateTime));
        intent.putExtra("type", "Add e-Money");
        intent.putExtra("netAmountCredited", response.data.amount.toPlainString());
        intent.putExtra("amount", response.data.amount.toPlainString());
        intent.putExtra("totalAmount", totalAmount.toPlainString());
        intent.putExtra("mobileNumber", CacheManager.getMobileNumber());
        intent.putExtra("dateCreated", df.format(response.data.transactionDateTime));
        intent.putExtra("referenceNumber", response.data.referenceNumber);
        intent.putExtra("fee", response.data.convenienceFee.toPlainString());
        intent.putExtra("barcode", response.data.payID7Connect);
        intent.putExtra("status", response.data.status);
        intent.putExtra("expiryDate", df.format(response.data.expiryDateTime));

        startActivity(intent);
        // Finishing removes this entry screen, so going back from the details screen does not
        // return to it.
        finish();
    }

    /**
     * Builder to signal the user that we have to sign in to our wallet.
     */
    private void signInAlertBuilder() {
        // Closes a prompt that is already showing, for example when an expired-token error arrives
        // while one is open.
        if (null != alertDialog && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        // Both buttons get the same listener; its switch tells Continue from Cancel.
        DialogInterface.OnClickListener listener = onClickListener;

        AlertDialog.Builder dialog = DialogUtils.createYesCancelDialog(this,
                "Enter passcode",
                "Enter your passcode now to do wallet-related transactions.",
                "Continue",
                "Cancel",
                onClickListener,
                listener);

        // The builder may be null, and nothing is shown while the activity is finishing, to avoid
        // showing a window on a closing screen.
        if (null != dialog && !isFinishing()) {
            dialog.show();
            alertDialog = dialog.create();
        }
    }

    /**
     * Callback for the result of the passcode screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CliqqApp.activityResumed();

        if (requestCode == 1) {
            if (RESULT_OK == resultCode) {
                // A result value of 0 means the passcode was set; a missing extra defaults to -1
                // and is treated as an error.
                if (data.getIntExtra("result", -1) == 0) { // set passcode
                    AlertDialog.Builder aBuilder = DialogUtils.createInfoDialogBuilder(this,
                            "Success",
                            "You are now signed in to your CLiQQ Wallet account.");

                    if (null != aBuilder && !isFinishing()) {
                        // OK retries the request with the amount kept from the last getInputs
                        // call.
                        aBuilder.setNegativeButton("OK", (dialog, whichButton) ->
                                addMoney());
                        aBuilder.show();
                    }
                } else {
                    AlertDialog.Builder dialog = DialogUtils.createInfoDialogBuilder(this,
                            "Error",
                            "Sorry an error occurred while signing in. Please sign in again.");

                    if (null != dialog && !isFinishing()) {
                        // Sign in reopens the passcode prompt, which can start another
                        // request-code-1 round.
                        dialog.setPositiveButton("Sign in", (dialogInterface, i) -> signInAlertBuilder());
                        dialog.setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss());
                        dialog.show();
                    }
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_money);
        initializeAppBar(this);

        btn_confirm = findViewById(R.id.btn_confirm);
        // Tints the button while it is pressed and clears the tint on release. Returning false
        // lets the click listener still fire.
        btn_confirm.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ((ImageView) view).setColorFilter(ContextCompat.getColor(AddMoneyActivity.this, R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                ((ImageView) view).setColorFilter(null);
            }
            return false;
        });
        btn_confirm.setOnClickListener(view ->
                getInputs());
        // Starts disabled; the text watcher enables it once the field has text.
        btn_confirm.setEnabled(false);
        et_amount = findViewById(R.id.et_amount);
        et_amount.setFilters(new InputFilter[]{new MoneyValueFilter(7, 2)});
        et_amount.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // String.matches needs the whole text to match, so only a lone "0" or "." is
                // cleared, while "05" or "0.5" stay. Clearing the text fires this watcher again
                // with an empty field, which disables the button.
                if (et_amount.getText().toString().matches("^0") || et_amount.getText().toString().matches("^\\.")) {
                    et_amount.setText("");
                }
                // Switches both the enabled state and the drawable so the button looks the way it
                // behaves.
                if (et_amount.getText().length() > 0) {
                    runOnUiThread(() -> {
                        btn_confirm.setEnabled(true);
                        btn_confirm.setImageDrawable(ContextCompat.getDrawable(AddMoneyActivity.this, R.drawable.btn_confirm_b));
                    });
                } else {
                    runOnUiThread(() -> {
                        btn_confirm.setEnabled(false);
                        btn_confirm.setImageDrawable(ContextCompat.getDrawable(AddMoneyActivity.this, R.drawable.btn_confirm_a));
                    });
                }
            }

        });
        et_amount.setOnEditorActionListener((v, actionId, event) -> {
            // The Done action runs the same validation as the confirm button and consumes the
            // event.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                getInputs();
                return true;
            }
            return false;
        });

        ImageView btn_redeemPromo = findViewById(R.id.btn_redeemPromo);
        btn_redeemPromo.setOnClickListener(v -> {
            Intent intent = new Intent(AddMoneyActivity.this, RedeemWalletVoucherActivity.class);
            startActivity(intent);

        });

        ImageView btn_points_to_peso = findViewById(R.id.btn_points_to_peso);
        // A static flag decides whether the points-to-peso entry is shown and wired up.
        if (StringConstants.Values.isActivePointsToPeso) {
            btn_points_to_peso.setVisibility(View.VISIBLE);
            btn_points_to_peso.setOnClickListener(view -> {
                startActivity(new Intent(AddMoneyActivity.this, PointsToPesoActivity.class));
            });
        } else {
            btn_points_to_peso.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter runs getInputs. Because the method returns true for every key, it consumes all key
        // events it receives.
        if (KeyEvent.KEYCODE_ENTER == keyCode) {
            getInputs();
        }
        return true;
    }

}
