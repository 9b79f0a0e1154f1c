/*
 * Collects a peso amount, makes sure the user holds a wallet sign-in token, asks the server to
 * create a cash-in order, and passes the returned reference and barcode data to the transaction
 * details screen. Input moves from et_amount through getInputs, which validates it and stores the
 * scaled value in the amount field, to addMoney, which shows a blocking progress dialog and sends
 * the request with addMoneyListener as both success and error callback. When no token exists,
 * getInputs shows a passcode prompt instead. That prompt launches the PIN screen with request code
 * 1, and onActivityResult reacts to that code and, on success, calls addMoney with the amount
 * stored earlier. A successful reply is saved as a History row before the screen opens the details
 * view and finishes itself.
 */
package com.soldevex.loyalty.screens.transactions;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.appsee.Appsee;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.EmptyArgumentException;
import com.soldevex.loyalty.Exceptions.NoNetworkResponseException;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.rewards.PointsToPesoActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.WalletCredentialsII;
import com.soldevex.loyalty.screens.wifi.AddWifiActivity;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.KeyboardUtils;
import com.soldevex.loyalty.tools.MoneyValueFilter;
import com.soldevex.loyalty.tools.SBEditText;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.requests.response.CreateCashInResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class AddMoneyActivity extends CliqqActivity implements View.OnKeyListener {

    /**
     * Holds the last passcode prompt so signInAlertBuilder can dismiss it before showing a new
     * one.
     */
    private AlertDialog alertDialog;
    private SBEditText et_amount;
    private ImageView btn_confirm;
    /**
     * Set by getInputs after validation, always with two decimal places, and read by addMoney,
     * possibly only after the sign-in round trip; addMoney sends whatever value was stored last.
     */
    private BigDecimal amount;
    /**
     * Created in addMoney and dismissed by both callbacks of addMoneyListener.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_money);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);

        View btn_back = toolbar.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View btn_wifi = toolbar.findViewById(R.id.btn_wifi);
        btn_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddMoneyActivity.this, AddWifiActivity.class);
                startActivity(intent);
            }
        });

        btn_confirm = (ImageView) findViewById(R.id.btn_confirm);
        // Darkens the button while it is pressed by multiplying a light gray over it, and clears
        // the filter on release; returning false lets the click listener still receive the tap.
        btn_confirm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(ContextCompat.getColor(AddMoneyActivity.this, R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).setColorFilter(null);
                }
                return false;
            }
        });
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getInputs();
            }
        });
        // Starts disabled; the text watcher enables it once the field holds any text.
        btn_confirm.setEnabled(false);

        et_amount = (SBEditText) findViewById(R.id.et_amount);
        InputFilter[] moneyFilters = new InputFilter[1];
        moneyFilters[0] = new MoneyValueFilter(7, 2);
        et_amount.setFilters(moneyFilters);
        et_amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // String.matches needs the whole text to match, so only an entry of exactly "0" or
                // "." is wiped, while "05" or "0.5" stay. Clearing the text fires this watcher
                // again with empty text, which then takes the disable branch below.
                if (et_amount.getText().toString().matches("^0") || et_amount.getText().toString().matches("^\\.")) {
                    et_amount.setText("");
                }

                // Any non-empty text enables the button and shows the active image, and empty text
                // restores the inactive look; the real validation happens in getInputs.
                if (et_amount.getText().length() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btn_confirm.setEnabled(true);
                            btn_confirm.setImageDrawable(ContextCompat.getDrawable(AddMoneyActivity.this, R.drawable.btn_confirm_b));
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btn_confirm.setEnabled(false);
                            btn_confirm.setImageDrawable(ContextCompat.getDrawable(AddMoneyActivity.this, R.drawable.btn_confirm_a));
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        et_amount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action submits; for other actions false is returned, so the
                // default editor handling still applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    getInputs();
                    handled = true;
                }
                return handled;
            }
        });

        ImageView btn_redeemPromo = (ImageView) findViewById(R.id.btn_redeemPromo);
        btn_redeemPromo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddMoneyActivity.this, RedeemWalletVoucherActivity.class);
                startActivity(intent);
            }
        });

        ImageView btn_pointsToPeso = (ImageView) findViewById(R.id.btn_points_to_peso);
        btn_pointsToPeso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddMoneyActivity.this, PointsToPesoActivity.class);
                startActivity(intent);
            }
        });
    }

    //dialog for the events of the positive and negative buttons for enter passcode
    private final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Shared by both buttons of the passcode prompt. The positive button opens the PIN
            // screen with request code 1, which onActivityResult checks for, and the negative one
            // only closes the prompt.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.dismiss();
                    Intent intent = new Intent(AddMoneyActivity.this, WalletPinActivity.class);
                    intent.putExtra("toDo", "set passcode");
                    startActivityForResult(intent, 1);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    private void signInAlertBuilder() {
        // Closes a prompt still on screen, so repeated calls leave only one prompt showing.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        String title = "Enter passcode";
        String message = "Enter your passcode now to do wallet-related transactions.";
        final AlertDialog.Builder signInAlert = DialogUtils.createYesCancelDialog(this, title, message, "Continue", "Cancel", onClickListener, onClickListener);

        // Skips showing when the builder is null or the activity is already finishing.
        if (signInAlert != null && !isFinishing()) {
            alertDialog = signInAlert.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CliqqApp.activityResumed();
        // Only the PIN screen launched with request code 1 is handled, and only when it returned
        // RESULT_OK (-1); other results are ignored.
        if (requestCode == 1) {
            if (-1 == resultCode) {
                // A missing "result" extra yields -1, so only an explicit 0 counts as a successful
                // sign-in; any other value leads to the retry dialog.
                int result = data.getIntExtra("result", -1);
                if (result == 0) {
                    DialogInterface.OnClickListener buttonClicked = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Pressing OK continues the cash-in with the amount getInputs already
                            // stored, without reading the field again.
                            AddMoneyActivity.this.addMoney();
                        }
                    };

                    AlertDialog.Builder alertDialogBuilder = DialogUtils.createInfoDialogBuilder(this, "Success", "You are now signed in to your CLiQQ Wallet account.");
                    if (alertDialogBuilder != null && !isFinishing()) {
                        alertDialogBuilder.setNegativeButton("OK", buttonClicked);
                        alertDialogBuilder.show();
                    }
                } else {
                    DialogInterface.OnClickListener signIn = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Sign in reopens the passcode prompt, so the user can go through the
                            // PIN screen again.
                            signInAlertBuilder();
                        }
                    };
                    DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    };

                    AlertDialog.Builder alertDialogBuilder = DialogUtils.createInfoDialogBuilder(this, "Error",
                            "Sorry an error occurred while signing in. Please sign in again.");
                    if (alertDialogBuilder != null && !isFinishing()) {
                        alertDialogBuilder.setPositiveButton("Sign in", signIn);
                        alertDialogBuilder.setNegativeButton("Cancel", cancel);
                        alertDialogBuilder.show();
                    }
                }
            }
        }
    }

    private void getInputs() {
        KeyboardUtils.hideKeyboard(this);

        try {
            // Rejects text that is empty or made only of dots; for example "." becomes an empty
            // string once the dots are removed.
            if (et_amount.getText().toString().replaceAll("\\.", "").length() == 0) {
                throw new EmptyArgumentException(this, "amount");
            }

            // Text that BigDecimal cannot parse throws NumberFormatException, which lands in the
            // generic catch and shows as a snackbar.
            amount = new BigDecimal(et_amount.getText().toString());
            // Rounds up toward positive infinity, so 10.001 becomes 10.01 and 10.5 becomes 10.50.
            amount = amount.setScale(2, RoundingMode.CEILING);

            // Catches values such as 0.00 that pass the empty check but are not above zero.
            if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                throw new IllegalArgumentException("Please enter a positive amount of money to add to you wallet.");
            }

            // Without the token, the amount stays stored and the flow resumes in onActivityResult
            // after the PIN screen; with it, the request goes out at once.
            if (!WalletCredentialsII.hasRopcToken(getHelper())) {
                signInAlertBuilder();
            } else {
                addMoney();
            }

        } catch (CliqqException e) {
            DialogUtils.displayDialog(this, e);
        } catch (Exception e) {
            // Any other exception, including the IllegalArgumentException above, shows its message
            // in a snackbar anchored to the amount field and is logged.
            Snackbar.make(et_amount, e.getMessage(), Snackbar.LENGTH_SHORT).show();
            Log.e("AddMoney", null, e);
        }
    }

    private void addMoney() {
        try {
            KeyboardUtils.hideKeyboard(this);

            String title = "Generating barcode";
            String message = "Please wait while we try to generate your barcode.";
            // The dialog is indeterminate and cannot be cancelled, so the user cannot start
            // another attempt until a callback of addMoneyListener dismisses it.
            progressDialog = ProgressDialog.show(this, title, message, true);
            progressDialog.setCancelable(false);

            // The same listener object serves as success and error callback, so its two methods
            // split the handling of a reply and of a transport failure.
            CliqqAPI.getInstance(getApplicationContext()).addMoney(amount, addMoneyListener, addMoneyListener);
        } catch (Exception e) {
            // If building the dialog or sending the request throws, the error is only logged.
            Log.e("Add Money", null, e);
        }
    }

    /**
     * Status 0 leads to onDataReceived, any other status shows the server message, and transport
     * errors are shown from the CliqqVolleyError they carry.
     */
    private final ResponseListenerAdapter<CreateCashInResponse> addMoneyListener = new ResponseListenerAdapter<CreateCashInResponse>() {
        @Override
        public void onReceiveResponse(CreateCashInResponse response) {
            AddMoneyActivity context = AddMoneyActivity.this;
            try {
                // The progress dialog is dismissed first, so an error the check throws is shown
                // alone.
                progressDialog.dismiss();
                NoNetworkResponseException.validate(context, "Add Money", response);

                // When handle returns false, nothing more happens here.
                if (response.handle(context)) {
                    // Status 0 is success; the analytics event carries the amount as plain text,
                    // so a value like 1E+2 is recorded as "100".
                    if (response.status == 0) {
                        Appsee.addEvent("Add Money", new HashMap<String, Object>() {{
                            put("amount", response.data.amount.toPlainString());
                        }});
                        AddMoneyActivity.this.onDataReceived(response);
                    } else {
                        Appsee.addEvent("Add Money Failed");
                        DialogUtils.displayDialog(context, "Error", response.message);
                    }
                }
            } catch (CliqqException e) {
                // Failures from the validation or from handle are recorded with their dialog
                // message and shown as a dialog; the progress dialog is already closed by then.
                Appsee.addEvent("Add Money Failed: " + e.getDialogMessage());
                DialogUtils.displayDialog(context, e);
            }
        }

        @Override
        public void onReceiveErrorResponse(VolleyError error) {
            super.onReceiveErrorResponse(error);
            try {
                Appsee.addEvent("Add Money Failed");
                progressDialog.dismiss();

                // If the error is not a CliqqVolleyError, the cast throws and the catch below only
                // logs it, so no dialog appears, although the progress dialog was already
                // dismissed.
                CliqqVolleyError cliqqVolleyError = (CliqqVolleyError) error;
                DialogUtils.displayDialog(AddMoneyActivity.this, cliqqVolleyError);
            } catch (Exception e) {
                Appsee.addEvent("Add Money Failed");
                Log.e("Add Money", null, e);
            }
        }
    };

    /**
     * Stores the new cash-in in the local History table and opens the details screen with the same
     * data as string extras, then finishes so that Back does not return to the amount form.
     */
    private void onDataReceived(CreateCashInResponse response) {
        System.out.println("ADD MONEY--------------------------"+response);
        try{
            Dao<History, String> historyDao = getHelper().getHistoryDao();
            History history = new History();

            // The reference number is the row key, so createOrUpdate overwrites an existing row
            // with the same reference instead of adding a second one.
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

            historyDao.createOrUpdate(history);

        } catch (Exception e){
            e.printStackTrace();
        }

        Intent intentToDetails = new Intent(this, GeneralTransactionDetailsActivity.class);

        // Both displayed dates use English month names, a 12-hour clock and a fixed GMT+8 zone,
        // whatever the device settings are.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy h:mm a", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        intentToDetails.putExtra("message","Please present this barcode to any 7-Eleven store and pay the amount displayed below on or before "
                + DateUtils.displayDetailsDate(response.data.expiryDateTime));
        intentToDetails.putExtra("type", "Add e-Money");
        intentToDetails.putExtra("amount", response.data.amount.toPlainString());
        intentToDetails.putExtra("mobileNumber", CacheManager.getMobileNumber());
        intentToDetails.putExtra("dateCreated", sdf.format(response.data.transactionDateTime));
        intentToDetails.putExtra("referenceNumber", response.data.referenceNumber);
        // Amount and fee go as toPlainString text, which never uses exponent notation.
        intentToDetails.putExtra("fee", response.data.convenienceFee.toPlainString());
        intentToDetails.putExtra("barcode", response.data.payID7Connect);
        intentToDetails.putExtra("status", response.data.status);
        intentToDetails.putExtra("expiryDate", sdf.format(response.data.expiryDateTime));
        startActivity(intentToDetails);
        finish();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter starts the same validation as the confirm button; true is returned for every key,
        // so this listener consumes every key event it receives.
        if (KeyEvent.KEYCODE_ENTER == keyCode) {
            getInputs();
        }

        return true;
    }
}
