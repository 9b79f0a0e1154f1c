/*
 * Lets a signed-in wallet user redeem a 13-character gift code, typed or filled in from the
 * scanner screen, through CliqqAPI. The confirm button is enabled only at exactly that length, and
 * it calls redeem, which reports each outcome to analytics through NetcoreUtils and keeps a
 * running count of failures. An expired access token turns the failure into a passcode prompt.
 * After WalletPinActivity returns a signed-in result, redeem runs again with the same field text.
 * A success dialog leads to the wallet screen once it is dismissed.
 */
package com.soldevex.loyalty.screens.wallet;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.KeyboardUtils;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.RedeemWalletVoucherCode;

import java.util.HashMap;

public class RedeemWalletVoucherActivity extends CliqqActivity {

    private EditText et_promoCode;
    private ImageView btn_confirm;
    private AlertDialog alertDialog;

    /**
     * Counts failed redemptions since the last success or since the screen opened. Each failure
     * path increments it before reporting, so the first failure sends "1" as max_attempts, and a
     * success resets it to 0.
     */
    public int max_attempt = 0;

    /**
     * Sends the redemption-error event with every flag preset to "N". A null type is the
     * rejected-code case and adds error "INVALID PIN". The type "connection_timeout" sets that
     * flag to "Y" and adds its own error text. Any other non-null type sends nothing.
     */
    private void clevertapEventErrorHandler (String max_attempt, String type) {

        HashMap<String, Object> eventProps = new HashMap<>();
        eventProps.put("max_attempts", max_attempt);
        eventProps.put("connection_timeout","N");
        eventProps.put("internet_connection","N");
        eventProps.put("down_server","N");


        if (type != null) {

            if (type.equals("connection_timeout")) {

                eventProps.remove("connection_timeout");
                eventProps.put("connection_timeout", "Y");
                eventProps.put("error", "Invalid Gift Code. Please try again.");

                NetcoreUtils netcoreUtils = new NetcoreUtils();
                netcoreUtils.trackEvent("eWallet_GC_Redemption_Error", eventProps);
            }

        } else {

            NetcoreUtils netcoreUtils3 = new NetcoreUtils();
            eventProps.put("error","INVALID PIN");
            netcoreUtils3.trackEvent("eWallet_GC_Redemption_Error", eventProps);

        }

    }

    /**
     * Sends the redemption event with the amount as a float, so "50.00" becomes 50.0. A
     * non-numeric string throws NumberFormatException back to the caller in redeem.
     */
    private void clevertapEventHandler (String amount) {

        HashMap<String, Object> eventProps = new HashMap<>();
        eventProps.put("amount", Float.parseFloat(amount));

        NetcoreUtils netcoreUtils2 = new NetcoreUtils();
        netcoreUtils2.trackEvent("eWallet_GC_Redemption", eventProps);
    }


    /**
     * Posts the current field text as the voucher code behind a progress dialog that cannot be
     * cancelled. It then handles three outcomes: a response with status 0, a response with another
     * status or no response at all, and a request error. Each callback first checks isFinishing,
     * so no dialog is shown for a screen that is closing.
     */
    private void redeem() {

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Processing Request");
        progressDialog.setMessage("Loading... Processing Request. Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        CliqqAPI.getInstance().redeemWalletVoucherCode(et_promoCode.getText().toString(),
                response -> {

                    if (!isFinishing()) {

                        progressDialog.dismiss();

                        if (response != null) {

                            // Status 0 is the only success case; any other status shows the
                            // server's message as the error.
                            if (response.status == 0) {

                                Dialog dialog = DialogUtils.createInfoDialog(this, "Success", response.message);

                                max_attempt = 0; // RESET MAX ATTEMPT

                                // The success message is parsed for the amount: text from the
                                // first "₱" onward, minus "!", then minus the peso sign. For "You
                                // received ₱50.00!" this yields "50.00". If the message has no
                                // "₱", indexOf returns -1 and substring(-1) throws; an amount that
                                // cannot be parsed skips the event.
                                try {
                                    String amount = response.message;
                                    int index = amount.indexOf("₱");
                                    amount = amount.substring(index);
                                    amount = amount.replace("!","");
                                    String amount_final = amount.substring(1);
                                    clevertapEventHandler(amount_final);
                                } catch (IndexOutOfBoundsException | NumberFormatException ignored) {
                                }

                                if (dialog != null) {
                                    // Leaving for the wallet screen waits until the user closes
                                    // the success dialog. If the dialog could not be built, the
                                    // screen stays open.
                                    dialog.setOnDismissListener(dialog1 -> {
                                        Intent intent = new Intent(RedeemWalletVoucherActivity.this, CliqqWalletActivity.class);
                                        intent.putExtra("prev", "voucher");
                                        startActivity(intent);
                                        finish();
                                    });
                                    dialog.show();
                                }

                            } else {

                                // A rejected code is reported with a null type, so the event
                                // carries "INVALID PIN" rather than the server message.
                                ++max_attempt; // INCREMENT MAX ATTEMPT
                                clevertapEventErrorHandler(String.valueOf(max_attempt), null);
                                Dialog dialog = DialogUtils.createInfoDialog(this, "Error", response.message);
                                if (dialog != null) {
                                    dialog.show();
                                }


                            }



                        } else {

                            // A missing response object is reported to analytics like a timeout,
                            // and the user sees a generic network message.
                            ++max_attempt; // INCREMENT MAX ATTEMPT
                            clevertapEventErrorHandler(String.valueOf(max_attempt),"connection_timeout");
                            Dialog dialog = DialogUtils.createInfoDialog(this, "Error", "The network request failed. This might be caused by a down server, an unavailable endpoint, or no internet connection.");
                            if (dialog != null) {
                                dialog.show();
                            }

                        }


                    }

                },
                e -> {

                    if (!isFinishing()) {

                        progressDialog.dismiss();

                        ++max_attempt; // INCREMENT MAX ATTEMPT

                        // The error is read as a CliqqVolleyError. An expired token, matched
                        // ignoring case, shows the passcode prompt instead of an error dialog.
                        // Both branches still count the attempt and report it as a timeout.
                        if ("the access token expired".equalsIgnoreCase(((CliqqVolleyError) e).getDialogMessage())) {
                            signInAlertBuilder();
                            clevertapEventErrorHandler(String.valueOf(max_attempt),"connection_timeout");
                        } else {
                            clevertapEventErrorHandler(String.valueOf(max_attempt),"connection_timeout");
                            Dialog dialog = DialogUtils.createErrorDialog(this, "Redeem Error", e);
                            if (dialog != null) {
                                dialog.show();
                            }
                        }

                    }

                });



    }

    /**
     * Shared by both buttons of the passcode prompt. Continue opens the passcode screen under
     * request code 1, which onActivityResult matches; Cancel only closes the prompt.
     */
    private final DialogInterface.OnClickListener onClickListener =  (dialog, which) -> {

        switch (which){
            case DialogInterface.BUTTON_POSITIVE:

                dialog.dismiss();
                Intent walletPin = new Intent(RedeemWalletVoucherActivity.this, WalletPinActivity.class);
                walletPin.putExtra("toDo","set passcode");
                startActivityForResult(walletPin, 1);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
        }
    };

    private void signInAlertBuilder(){
        // Closes a prompt kept from an earlier call, so repeated token expiries do not stack
        // prompts.
        if(alertDialog != null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }

        AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(this, "Enter passcode", "Enter your passcode now to do wallet-related transactions.", "Continue", "Cancel", onClickListener, onClickListener) ;

        if(builder != null && !isFinishing()){
            builder.show();
            alertDialog = builder.create();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        CliqqApp.activityResumed();

        // Request code 1 is the passcode screen started from the prompt, and only RESULT_OK is
        // acted on. A result extra of 0 means signed in. Any other value, including the -1 default
        // when the extra is absent, offers the prompt again.
        if (requestCode == 1){ // walletPin

            if (RESULT_OK == resultCode) {

                int result = data.getIntExtra("result", -1);

                if(result == 0){ // Signed In
                    AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(this, "Success", "You are now signed in to your CLiQQ Wallet account.");
                    if(builder != null && !isFinishing()) {
                        builder.setNegativeButton("OK", (dialog, which) -> {
                            // Retries with whatever is in the field now, so the user does not
                            // retype the code.
                            redeem();
                        });
                        builder.show();
                    }

                } else {
                    AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(this, "Error", "Sorry an error occurred while signing in. Please sign in again.");
                    if(builder != null && !isFinishing()) {
                        builder.setPositiveButton("Sign in", (dialog, which) -> { signInAlertBuilder(); } );
                        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
                        builder.show();
                    }
                }

            }

        }else if (requestCode == 49374 && resultCode == RESULT_OK) { // QR code scanner
            // Request code 49374 is the scanner started by the QR button. Setting the text fires
            // the text watcher, so a 13-character scan enables the confirm button the same way
            // typing does.
            if (data != null) {
                String value = data.getStringExtra("scanned_value");
                et_promoCode.setText(value);
            }
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_wallet_promo_code);

        initializeAppBar(this);

        btn_confirm = (ImageView) findViewById(R.id.btn_confirm);

        // Tints the button while it is pressed and clears the tint on release. Returning false
        // leaves the event unconsumed, so the click listener still fires.
        btn_confirm.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ((ImageView) view).setColorFilter(ContextCompat.getColor(RedeemWalletVoucherActivity.this, R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                ((ImageView) view).setColorFilter(null);
            }

            return false;
        });

        btn_confirm.setOnClickListener(view -> redeem());
        // Starts disabled; only the text watcher below enables it.
        btn_confirm.setEnabled(false);

        ImageButton btn_qr = (ImageButton) findViewById(R.id.btn_qr);
        btn_qr.setOnClickListener(view -> startActivityForResult(new Intent(RedeemWalletVoucherActivity.this, ScanWalletVoucherActivity.class), 49374));

        et_promoCode = (EditText) findViewById(R.id.et_promoCode);
        // Typed letters are stored in upper case.
        et_promoCode.setFilters(new InputFilter[] {new InputFilter.AllCaps() });
        et_promoCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Exactly 13 characters enables confirm and hides the keyboard. Any other length,
                // such as 12 after a deletion or 14, disables it and restores the inactive image.
                // Text watcher callbacks already run on the main thread, where runOnUiThread runs
                // the action at once.
                if (et_promoCode.getText().length() == 13){
                    runOnUiThread(() -> {
                        btn_confirm.setEnabled(true);
                        btn_confirm.setImageDrawable(ContextCompat.getDrawable(RedeemWalletVoucherActivity.this, R.drawable.btn_confirm_b));

                        // Hide the keyboard
                        KeyboardUtils.hideKeyboard(RedeemWalletVoucherActivity.this);
                    });
                } else {
                    runOnUiThread(() -> {
                        btn_confirm.setEnabled(false);
                        btn_confirm.setImageDrawable(ContextCompat.getDrawable(RedeemWalletVoucherActivity.this, R.drawable.btn_confirm_a));
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any redemption request this activity still has pending with CliqqAPI.
        CliqqAPI.cancel(RedeemWalletVoucherCode.class, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closing the screen cancels any redemption still in flight; leaving it briefly, for
        // example to the scanner or passcode screen, lets the request finish.
        if (isFinishing()) {
            CliqqAPI.cancel(RedeemWalletVoucherCode.class, this);
        }
    }
}
