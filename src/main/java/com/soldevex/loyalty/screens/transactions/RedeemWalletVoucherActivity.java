/*
 * Lets the user type a 13-character voucher code, sends it through CliqqAPI and reports the result
 * in dialogs. onCreate wires the toolbar buttons, a pressed-state tint on the confirm image, and a
 * text watcher that enables confirm only when the field holds exactly 13 characters. Confirm
 * passes the typed text to CliqqAPI together with a success listener and an error listener. A
 * status of 0 shows a success dialog, and closing that dialog opens the wallet screen and finishes
 * this one. onStop and onDestroy both call CliqqAPI.cancel with the RedeemWalletVoucherCode class
 * and this activity.
 */
package com.soldevex.loyalty.screens.transactions;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appsee.Appsee;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.CliqqWalletActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.wifi.AddWifiActivity;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.KeyboardUtils;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.requests.response.WalletVoucherCodeResponse;
import com.soldevex.loyalty.tools.requests.wallet.RedeemWalletVoucherCode;

import java.util.HashMap;

public class RedeemWalletVoucherActivity extends CliqqActivity {

    /**
     * Read only when confirm is clicked. It is assigned after the click listener is attached,
     * which works because a click can only arrive after onCreate returns.
     */
    private EditText et_promoCode;
    /**
     * Kept as a field so the text watcher can switch its enabled state and image as the code
     * length changes.
     */
    private ImageView btn_confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_wallet_promo_code);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        Toolbar toolbar = (Toolbar)findViewById(R.id.app_bar);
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
                Intent i = new Intent(RedeemWalletVoucherActivity.this, AddWifiActivity.class);
                startActivity(i);
            }
        });

        btn_confirm = (ImageView)findViewById(R.id.btn_confirm);
        // Darkens the image while it is pressed and clears the tint on release. Returning false
        // leaves the event unconsumed, so the click listener below still fires.
        btn_confirm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView)v).setColorFilter(ContextCompat.getColor(RedeemWalletVoucherActivity.this, R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    ((ImageView)v).setColorFilter(null);
                }
                return false;
            }
        });
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the text exactly as it appears in the field, already upper-cased by the
                // AllCaps filter. Confirm is only enabled once the field holds 13 characters.
                CliqqAPI.getInstance().redeemWalletVoucherCode(
                        et_promoCode.getText().toString(),
                        new Response.Listener<WalletVoucherCodeResponse>() {
                    @Override
                    public void onResponse(final WalletVoucherCodeResponse response) {
                        // A response can arrive after the user has left the screen. Skipping it
                        // while the activity is finishing avoids building dialogs on a closing
                        // activity.
                        if (!isFinishing()) {
                            if (response != null) {
                                // A status of 0 counts as success. Any other value shows the
                                // server's message in an Error dialog.
                                if (response.status == 0) {
                                    AlertDialog alertDialog = DialogUtils.createInfoDialog(RedeemWalletVoucherActivity.this, "Success", response.message);
                                    Appsee.addEvent("Redeem Gift Code Success", new HashMap<String, Object>() {{
                                        put("message", response.message);
                                    }});
                                    if (alertDialog != null) {
                                        // Navigation waits until the dialog is dismissed, so the
                                        // user sees the message first. The prev extra marks
                                        // voucher redemption as the origin for the wallet screen.
                                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                Intent i = new Intent(RedeemWalletVoucherActivity.this, CliqqWalletActivity.class);
                                                i.putExtra("prev", "voucher");
                                                startActivity(i);
                                                // Finishing removes this screen, so pressing back
                                                // from the wallet does not return to the code that
                                                // was just redeemed.
                                                finish();
                                            }
                                        });
                                        alertDialog.show();
                                    }
                                } else {
                                    Appsee.addEvent("Redeem Gift Code Fail. "+response.message);
                                    AlertDialog alertDialog = DialogUtils.createInfoDialog(RedeemWalletVoucherActivity.this, "Error", response.message);
                                    if (alertDialog != null) {
                                        alertDialog.show();
                                    }
                                }
                            } else {
                                // A null response has no server text to show, so a fixed message
                                // is used instead.
                                Appsee.addEvent("Redeem Gift Code Fail.");
                                AlertDialog alertDialog = DialogUtils.createInfoDialog(RedeemWalletVoucherActivity.this, "Error", "Error Receiving Response");
                                if (alertDialog != null) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isFinishing()) {
                            Appsee.addEvent("Redeem Gift Code Fail."+error.getLocalizedMessage());
                            // Network and server failures go to createErrorDialog, which receives
                            // the VolleyError itself rather than a message string.
                            AlertDialog alertDialog = DialogUtils.createErrorDialog(RedeemWalletVoucherActivity.this, "Redeem Error", error);
                            if (alertDialog != null) {
                                alertDialog.show();
                            }
                        }
                    }
                });
            }
        });
        // Confirm starts disabled because the field is empty at first. Only the text watcher
        // enables it again.
        btn_confirm.setEnabled(false);

        et_promoCode = (EditText)findViewById(R.id.et_promoCode);
        // AllCaps upper-cases letters as they are typed, so lower-case input is sent in capitals.
        et_promoCode.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        et_promoCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* do nothing */ }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Confirm is enabled only at exactly 13 characters. Typing the 13th character
                // enables it, swaps in the active image and hides the keyboard. At 12 or 14
                // characters it is disabled again and the inactive image returns.
                if (et_promoCode.getText().length() == 13) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btn_confirm.setEnabled(true);
                            btn_confirm.setImageDrawable(ContextCompat.getDrawable(RedeemWalletVoucherActivity.this, R.drawable.btn_confirm_b));
                            KeyboardUtils.hideKeyboard(RedeemWalletVoucherActivity.this);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btn_confirm.setEnabled(false);
                            btn_confirm.setImageDrawable(ContextCompat.getDrawable(RedeemWalletVoucherActivity.this, R.drawable.btn_confirm_a));
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) { /* do nothing */ }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cancel call is made in both onStop and onDestroy. It is therefore requested as soon
        // as the screen is hidden, not only when the activity is destroyed.
        CliqqAPI.cancel(RedeemWalletVoucherCode.class, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CliqqAPI.cancel(RedeemWalletVoucherCode.class, this);
    }
}
