/*
 * Shows the details of one peso send or request transaction, using only the string extras of the
 * Intent that launched it. The activity sets the title, transaction type, counterparty, status,
 * date, formatted amount and reference number. It gives the view-transactions button a pressed
 * tint and opens the transaction history on click. When the user goes back, it sends a local
 * broadcast so a receiver in the app knows this screen was the source.
 */
package com.soldevex.loyalty.screens.wallet;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.history.ViewTransactionsActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;

import java.util.Locale;

public class SendRequestMoneyTransactionDetailsActivity extends CliqqActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The broadcast goes out after the default back handling, on the app's local broadcast
        // manager, so only receivers inside this process that are registered for this action get
        // it.
        Intent intent = new Intent("com.soldevex.loyalty.wallet");
        intent.putExtra("from", "transactionDetailsActivity"); // Puts one string into the Intent, with the key as 'string name' and the value as 'string value'
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_request_money);
        initializeAppBar(this);

        Intent sendRequestIntent = getIntent();
        String type = sendRequestIntent.getStringExtra("type");

        // Only these two exact type strings change the labels; any other value leaves the layout's
        // text in place.
        if (type.equals("Send e-Money")) {
            ((TextView) findViewById(R.id.tv_activity_title)).setText("CLiQQ PAY SEND");
            ((TextView) findViewById(R.id.tv_transaction_type)).setText("Send Peso");
        } else if (type.equals("Request e-Money")) {
            ((TextView) findViewById(R.id.tv_activity_title)).setText("CLiQQ PAY REQUEST");
            ((TextView) findViewById(R.id.tv_transaction_type)).setText("Request Peso");
        }

        // The presence of a "to" extra marks an outgoing transaction; without it the screen shows
        // the "from" extra under a From label.
        if (sendRequestIntent.getStringExtra("to") != null) {
            ((TextView) findViewById(R.id.tv_toFromLabel)).setText("To: ");
            ((TextView) findViewById(R.id.tv_toFrom)).setText(sendRequestIntent.getStringExtra("to"));
        } else {
            ((TextView) findViewById(R.id.tv_toFromLabel)).setText("From: ");
            ((TextView) findViewById(R.id.tv_toFrom)).setText(sendRequestIntent.getStringExtra("from"));
        }

        String state = sendRequestIntent.getStringExtra("status");
        // A missing status is shown as success in green, REJECTED in any case is shown in red, and
        // any other status is shown upper-cased in the layout's default color.
        if (state == null) {
            ((TextView) findViewById(R.id.tv_transaction_status)).setText("SUCCESSFULLY PROCESSED");
            ((TextView) findViewById(R.id.tv_transaction_status)).setTextColor(Color.GREEN);
        } else if(state.equalsIgnoreCase("REJECTED")){
            ((TextView) findViewById(R.id.tv_transaction_status)).setText(state.toUpperCase());
            ((TextView) findViewById(R.id.tv_transaction_status)).setTextColor(Color.RED);
        }else {
            ((TextView) findViewById(R.id.tv_transaction_status)).setText(state.toUpperCase());
        }

        String date = sendRequestIntent.getStringExtra("date");
        ((TextView) findViewById(R.id.tv_date)).setText(date);

        // Format double and add currency symbol (peso sign) on the left.
        Double amountDouble = Double.parseDouble(sendRequestIntent.getStringExtra("amount"));
        // Locale.US keeps a dot as the decimal separator on every device, so an amount extra of
        // "7.5" becomes the peso symbol, a space and "7.50".
        String amount = getResources().getString(R.string.peso_symbol) + " " + String.format(Locale.US, "%.2f", amountDouble);
        ((TextView) findViewById(R.id.tv_amount)).setText(amount);

        String referenceNumber = sendRequestIntent.getStringExtra("referenceNumber");
        ((TextView) findViewById(R.id.tv_referenceNumber)).setText(referenceNumber);

        //Only Called When Touched
        findViewById(R.id.btn_view_transactions).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The gray multiply tint is applied on press and removed on release, which gives
                // the image button visible press feedback.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(ContextCompat.getColor(SendRequestMoneyTransactionDetailsActivity.this, R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).setColorFilter(null);
                }
                // Returning false leaves the touch unconsumed, so the click listener set below
                // still receives the tap.
                return false;
            }
        });

        findViewById(R.id.btn_view_transactions).setOnClickListener(view -> {
            Intent viewAllTransaction = new Intent(this, ViewTransactionsActivity.class);
            // The "peso" value is passed under the "selected" key for the history screen to read.
            viewAllTransaction.putExtra("selected", "peso");
            startActivity(viewAllTransaction);
        });

    }
}
