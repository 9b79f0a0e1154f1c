/*
 * Shows a rotating payment barcode built from the cached mobile number and a time-based one-time
 * code, refreshing it on a timer while the screen is visible. generateBarcode runs a
 * CountDownTimer whose ticks call setBarcode, which recomputes the value. Only when that value
 * changes does displayBarcode swap in a fresh FragmentBarcode, which reads the value through
 * getBarcodeData. The stopChecking flag is cleared in onCreate and onResume and set in onPause,
 * onStop and onDestroy, and it decides whether the timer starts again when it finishes.
 */
package com.soldevex.loyalty.screens.transactions;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.appsee.Appsee;
import com.soldevex.loyalty.Fragments.utils.FragmentBarcode;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.BarcodeDataHolder;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.TOTP.Totp;
import com.soldevex.loyalty.screens.wifi.AddWifiActivity;
import com.soldevex.loyalty.tools.cache.CacheManager;

public class CliqqPayBarcodeActivity extends CliqqActivity implements BarcodeDataHolder {

    private Intent intent;
    private String barcode;
    private boolean stopChecking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_peso_plus_pay);

        Appsee.addEvent("Generated Barcode for Tap to Pay.");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);

        if (toolbar != null){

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
                    Intent intent = new Intent(CliqqPayBarcodeActivity.this, AddWifiActivity.class);
                    startActivity(intent);
                }
            });
        }

        intent = getIntent();
        intent.getStringExtra("date");
        intent.getStringExtra("message");
        // Seeds the current value from the caller, so setBarcode redraws only when the computed
        // barcode differs from it.
        barcode = intent.getStringExtra("barcode");

        stopChecking = false;

        generateBarcode();
    }

    /** periodically refreshes the TOTP barcode until stopChecking is set */
    private void generateBarcode(){
        // With a 3000 ms span and a 2000 ms interval, ticks come at 0 and 2000 ms and onFinish at
        // 3000 ms, which starts a new timer; the barcode is therefore recomputed at about 0, 2, 3,
        // 5 and 6 s, and so on, until stopChecking is set.
        new CountDownTimer(3000, 2000) {

            @Override
            public void onTick(long millisUntilFinished) {
                setBarcode();
            }

            @Override
            public void onFinish() {
                if (!stopChecking){
                    generateBarcode();
                }
            }
        }.start();
    }

    /** builds the barcode from the mobile number and the current TOTP code, redisplaying it when it changes */
    private void setBarcode(){
        try {
            String key = getHelper().getConfig("wallet_totp_key");

            // Without a stored key, nothing changes and the current barcode stays on screen.
            if (key != null) {
                Totp totp = new Totp(key);
                // Removes only the first occurrence of "63" in the cached number before the code
                // is appended.
                String number = CacheManager.getMobileNumber().replaceFirst("63", "");

                String newBarcode = number + totp.now();

                // Comparing with the current value avoids rebuilding the fragment on ticks where
                // the code has not changed.
                if (!newBarcode.equals(barcode)) {
                    barcode = newBarcode;
                    displayBarcode();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** replaces the barcode fragment so it reads the current barcode */
    private void displayBarcode(){
        try {
            FragmentBarcode fragmentBarcode = new FragmentBarcode();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_barcode, fragmentBarcode);

            TextView tv = (TextView) findViewById(R.id.tv_barcodeID);

            if (tv != null){
                tv.setText("");
            }

            ImageView iv = (ImageView) findViewById(R.id.iv_barcode);
            if (iv != null) {
                iv.setImageBitmap(null);
            }

            if (!isFinishing()) {
                // commitAllowingStateLoss lets the swap go through even after state was saved,
                // where plain commit throws; the timer can still tick after onPause until its
                // current run finishes.
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public String getBarcodeData() {

        intent = getIntent();

        // Falls back to the launching intent's extra and then to a fixed string, so callers always
        // receive a non-null value.
        barcode = (barcode == null) ? intent.getStringExtra("barcode") : barcode;

        return (barcode != null) ? barcode : "1234567890";
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopChecking = false;
        generateBarcode();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopChecking = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopChecking = true;
        // Finishing here means the screen does not outlive being hidden, so showing it again needs
        // a new launch.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopChecking = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sends the "com.soldevex.loyalty.wallet" action to local receivers when the user backs
        // out of this screen, with the origin in the "from" extra.
        Intent intent = new Intent("com.soldevex.loyalty.wallet");
        intent.putExtra("from","transactionDetailsActivity");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
