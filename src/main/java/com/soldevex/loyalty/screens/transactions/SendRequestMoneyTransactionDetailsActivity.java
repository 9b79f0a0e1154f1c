/*
 * Shows the receipt for a peso send or request transaction, built entirely from string extras of
 * the launching intent: type, to or from, status, date, amount and reference number. Each extra is
 * written into a TextView, and type, direction and status choose the labels and colours. A button
 * opens the transaction history on the peso view. Leaving with back sends a local broadcast so a
 * wallet listener can react.
 */
package com.soldevex.loyalty.screens.transactions;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.history.ViewTransactionsActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.wifi.AddWifiActivity;

import java.util.Locale;

public class SendRequestMoneyTransactionDetailsActivity extends CliqqActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_request_money);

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
                Intent i = new Intent(SendRequestMoneyTransactionDetailsActivity.this, AddWifiActivity.class);
                startActivity(i);
            }
        });

        Intent intent = getIntent();

        // Only the two exact strings below change the title and the type label. Any other value
        // keeps the layout's default text.
        String type = intent.getStringExtra("type");
        if(type.equals("Send e-Money")){
            ((TextView)findViewById(R.id.tv_activity_title)).setText("CLiQQ PAY SEND");
            ((TextView)findViewById(R.id.tv_transaction_type)).setText("Send Peso");
        } else if(type.equals("Request e-Money")){
            ((TextView)findViewById(R.id.tv_activity_title)).setText("CLiQQ PAY REQUEST");
            ((TextView)findViewById(R.id.tv_transaction_type)).setText("Request Peso");
        }

        // A non-null to extra marks an outgoing transaction. Otherwise the from extra is shown
        // under a From label.
        if(intent.getStringExtra("to") != null) {
            ((TextView) findViewById(R.id.tv_toFromLabel)).setText("To: ");
            ((TextView) findViewById(R.id.tv_toFrom)).setText(intent.getStringExtra("to"));
        }
        else{
            ((TextView) findViewById(R.id.tv_toFromLabel)).setText("From: ");
            ((TextView) findViewById(R.id.tv_toFrom)).setText(intent.getStringExtra("from"));
        }

        String status = intent.getStringExtra("status");
        // With no status extra, the line reads as a green success. REJECTED in any letter case
        // turns red. Any other status is upper-cased in the default colour, so pending becomes
        // PENDING.
        if(status == null) {
            ((TextView) findViewById(R.id.tv_transaction_status)).setText("SUCCESSFULLY PROCESSED");
            ((TextView) findViewById(R.id.tv_transaction_status)).setTextColor(Color.GREEN);
        }else if(status.equalsIgnoreCase("REJECTED")) {
            ((TextView) findViewById(R.id.tv_transaction_status)).setText(status.toUpperCase());
            ((TextView) findViewById(R.id.tv_transaction_status)).setTextColor(Color.RED);
        }else {
            ((TextView) findViewById(R.id.tv_transaction_status)).setText(status.toUpperCase());
        }

        String date = intent.getStringExtra("date");
        ((TextView) findViewById(R.id.tv_date)).setText(date);

        String amount = intent.getStringExtra("amount");
        // The amount arrives as text and is reformatted, so 150.5 becomes 150.50 after the peso
        // symbol. Locale.US keeps a dot as the decimal separator whatever the device locale is.
        Double fAm = Double.parseDouble(amount);
        ((TextView) findViewById(R.id.tv_amount)).setText(getResources().getString(R.string.peso_symbol) + " " + String.format(Locale.US, "%.2f", fAm));

        String referenceNumber = intent.getStringExtra("referenceNumber");
        ((TextView) findViewById(R.id.tv_referenceNumber)).setText(referenceNumber);

        // Uses the same pressed tint as the other buttons. Returning false lets the click listener
        // still run.
        findViewById(R.id.btn_view_transactions).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView)v).setColorFilter(ContextCompat.getColor(SendRequestMoneyTransactionDetailsActivity.this,
                            R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    ((ImageView)v).setColorFilter(null);
                }
                return false;
            }
        });
        findViewById(R.id.btn_view_transactions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SendRequestMoneyTransactionDetailsActivity.this, ViewTransactionsActivity.class);
                // The selected extra carries peso so the history screen can open on that category.
                intent.putExtra("selected", "peso");
                startActivity(intent);
            }
        });

    }
    @Override
    public void onBackPressed() {
        // super runs first, so the activity is already finishing when the broadcast goes out.
        super.onBackPressed();

        // The broadcast uses a custom action and a from extra naming this screen.
        // LocalBroadcastManager delivers it only within the app's own process.
        Intent intent = new Intent("com.soldevex.loyalty.wallet");
        intent.putExtra("from", "transactionDetailsActivity");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.sendBroadcast(intent);
    }
}
