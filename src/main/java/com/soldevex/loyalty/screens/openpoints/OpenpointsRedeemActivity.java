/*
 * Shows a time-limited OpenPoints QR code and barcode together with the points balance. onCreate
 * wires pull-to-refresh, requests the codes and starts a once-per-second countdown on the
 * main-thread handler. A successful code response writes the dynacode into CacheManager, builds
 * the QR and barcode fragments from those cached values, and only then asks for the balance, which
 * is cached and shown in its own text view. Both the countdown reaching zero and a pull-to-refresh
 * call recreate(), so a fresh instance fetches new codes and restarts the five-minute timer;
 * onDestroy drops the pending countdown callback so the old instance stops ticking.
 */
package com.soldevex.loyalty.screens.openpoints;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.soldevex.loyalty.Fragments.utils.FragmentBarcode;
import com.soldevex.loyalty.Fragments.utils.FragmentQrCode;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.BarcodeDataHolder;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.openpoints.BalanceOpenPointsResponse;
import com.soldevex.loyalty.tools.httprequest.response.openpoints.QrOpenPointsResponse;

public class OpenpointsRedeemActivity extends CliqqActivity implements BarcodeDataHolder {

    private String barcode;

    private Intent intent;

    private TextView tvCountdownTimer;
    /**
     * Created while the activity is constructed, which happens on the main thread, so the
     * runnables posted here run there and may update views directly.
     */
    private Handler handler = new Handler();
    private Runnable countdownRunnable;
    private Runnable apiCallRunnable;
    private ProgressDialog progressDialog;

    /**
     * Remaining time, starting at 300000 ms (five minutes) and reduced by 1000 after each
     * displayed tick; a recreated instance starts again from this value.
     */
    private long countdownTimeInMillis = 300000;


    private TextView tv_qrcode_openpoints, tv_barcode_openpoints, tv_balance_openpoints;
    public SwipeRefreshLayout layout_swipeRefresh;

    public static boolean IsBarcodeInvalid = false;



    /**
     * Supplies barcode data to the BarcodeDataHolder contract; whatever the barcode field holds,
     * the returned value is the one last stored by CacheManager.setBarcodeOpenPoints, which
     * generateQrAndBarCode fills with the dynacode.
     */
    @Override
    public String getBarcodeData() {

        intent = getIntent();
        barcode = this.barcode;
        barcode = barcode == null ? CacheManager.getBarcodeOpenPoints() : barcode;
        return CacheManager.getBarcodeOpenPoints();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_openpoints_redeem);
        initializeAppBar(this);

        tv_balance_openpoints = (TextView) findViewById(R.id.tv_balance_openpoints);

        tv_barcode_openpoints = (TextView) findViewById(R.id.tv_barcodeID);
        tv_qrcode_openpoints = (TextView) findViewById(R.id.tv_qrcodeID);

        layout_swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.layout_swiperefresh);
        tvCountdownTimer = (TextView) findViewById(R.id.tv_countdown_timer);


        // The layout may lack the swipe view, hence the null checks; the spinner cycles through
        // four colours.
        if(layout_swipeRefresh != null) {
            layout_swipeRefresh.setColorSchemeColors(
                    ContextCompat.getColor(this, R.color.cliqqwifi_primary),
                    ContextCompat.getColor(this, R.color.cliqqecommerce_primary),
                    ContextCompat.getColor(this, R.color.cliqqrewards_primary),
                    ContextCompat.getColor(this, R.color.cliqqwallet_primary));
        }
        if(layout_swipeRefresh != null){
            layout_swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Recreating restarts the whole flow: a new code request, a new balance
                    // request and a countdown reset to five minutes.
                    recreate();
                }
            });
        }

        // The code request is asynchronous; the countdown below starts at once and does not wait
        // for it.
        generateQrAndBarCode();

        runnableTimerForAPIdisplay();

    }

    /**
     * Ticks once a second, for example 65000 ms remaining gives minutes 65 / 60 = 1 and seconds 65
     * % 60 = 5, shown as "01:05". The first tick shows 05:00 and the last shows 00:01; when the
     * value reaches 0 the activity recreates itself instead of rescheduling.
     */
    private void runnableTimerForAPIdisplay(){


        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (countdownTimeInMillis > 0) {
                    long minutes = (countdownTimeInMillis / 1000) / 60;
                    long seconds = (countdownTimeInMillis / 1000) % 60;
                    tvCountdownTimer.setText(String.format("%02d:%02d", minutes, seconds));
                    countdownTimeInMillis -= 1000;
                    // Re-posting the same runnable keeps the loop going; onDestroy removes it so a
                    // destroyed instance stops updating.
                    handler.postDelayed(this, 1000);
                } else {
                    OpenpointsRedeemActivity.this.recreate();
                }

            }
        };
        handler.post(countdownRunnable);
    }

    /**
     * The alert cannot be cancelled, so the Yes button is the only way out. responseType must be
     * non-null because equals is called on it; "ERROR" gives a button that only logs the message,
     * and any other type gives one that opens OpenpointsMembershipActivity and finishes this
     * screen.
     */
    private void createAlertMessage(String responseType,String responseMessage){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(responseMessage);
        builder.setTitle("ALERT");
        builder.setCancelable(false);

        if(responseType.equals("ERROR")) {
            builder.setPositiveButton("Yes", (DialogInterface.OnClickListener) (dialog, which) -> {

                System.out.println("BIND RESPONSE NOT NULL: " + responseMessage);


            });
        }

        else {

            Intent intent = new Intent(this,OpenpointsMembershipActivity.class);
            builder.setPositiveButton("Yes", (DialogInterface.OnClickListener) (dialog, which) -> {
                OpenpointsRedeemActivity.this.startActivity(intent);
                OpenpointsRedeemActivity.this.finish();
            });
        }

            AlertDialog alert = builder.create();
            alert.show();

    }

    private void generateQrAndBarCode(){

        CliqqAPI.getInstance(getApplicationContext()).getQrOpenPoints( qrOpenPointsResponse ->{


            // A response is used only when result, gid_barcode and dynacode are all non-null and
            // returnCode is "200"; otherwise the callback returns without touching the cache or
            // the screen.
            if(qrOpenPointsResponse.result == null || !qrOpenPointsResponse.returnCode.equals("200") || qrOpenPointsResponse.result.gid_barcode == null || qrOpenPointsResponse.result.dynacode == null ){
                return;
            }
            System.out.println( qrOpenPointsResponse.returnCode + qrOpenPointsResponse.result + qrOpenPointsResponse.result.gid_barcode );

            // The same dynacode is cached as both the QR value and the barcode value, and the
            // display methods read those cached values, so caching has to happen before they run.
            CacheManager.setQrOpenPoints(qrOpenPointsResponse.result.dynacode);
            CacheManager.setBarcodeOpenPoints(qrOpenPointsResponse.result.dynacode);

            displayQrCode();
            displayBarcode();

            // The balance is requested only after a valid code response, so a failed code request
            // leaves the balance text unchanged.
            getOpenPointsBalance();


        }, errorqrOpenPoints ->{

            try {

                // Only a CliqqVolleyError leads to an alert; other error types are ignored.
                if (errorqrOpenPoints instanceof CliqqVolleyError) {
                    CliqqVolleyError error = (CliqqVolleyError) errorqrOpenPoints;
                    System.out.println("BIND RESPONSE NOT NULL: " + error.getError());
                    createAlertMessage("ERROR",error.getError());
                }

                } catch (Exception e){

                e.printStackTrace();
            }

        });
    }

    private void getOpenPointsBalance(){
        CliqqAPI.getInstance( getApplicationContext() ).balanceInquiryOpenPoints(balanceInquiryOpenPoints ->{
            // A null response or a missing User_Point is ignored, leaving the previous balance on
            // screen.
            if(balanceInquiryOpenPoints == null || balanceInquiryOpenPoints.User_Point == null ){
                return;
            }
            System.out.println( balanceInquiryOpenPoints.User_Point + balanceInquiryOpenPoints.statusMessage );

            // The balance is cached first and the text view then reads it back from the cache.
            CacheManager.setOpenPointsBalance(balanceInquiryOpenPoints.User_Point);

            tv_balance_openpoints.setText(CacheManager.getOpenPointsBalance());

        }, error ->{

            try {
            // Balance errors are only logged; no alert is shown.
            if (error instanceof CliqqVolleyError) {
                CliqqVolleyError errorBal = (CliqqVolleyError) error ;
                System.out.println("BIND RESPONSE NOT NULL: " + errorBal.getError());
            }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    /**
     * Puts a new FragmentBarcode into the fragment_barcode container, sized by the _70sdp
     * dimension in pixels, shows CacheManager.getOpenPointsGid() as the ID text and clears any
     * bitmap left in iv_barcode.
     */
    private void displayBarcode(){

        try {

            // Create an instance of FragmentBarcode
            Fragment fragmentBarcode = new FragmentBarcode();
            // Set the barcode height as an argument
            Bundle args = new Bundle();
            args.putInt("barcodeHeight" , getResources().getDimensionPixelSize(R.dimen._70sdp)); // Height in pixels
            args.putInt("barcodeLayoutHeight" , getResources().getDimensionPixelSize(R.dimen._70sdp)); // Height in pixels

            fragmentBarcode.setArguments(args);


            // Replace the existing fragment with the new one
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_barcode, fragmentBarcode);

            TextView barcodeId = (TextView) findViewById(R.id.tv_barcodeID);
            if (barcodeId != null) {
                barcodeId.setText(CacheManager.getOpenPointsGid());
            }

            ImageView iv_barcode = (ImageView) findViewById(R.id.iv_barcode);
            if(iv_barcode != null) {
                iv_barcode.setImageBitmap(null);
            }

                // This runs from a network callback, possibly after the state has been saved;
                // commitAllowingStateLoss does not throw in that case, and committing is skipped
                // once the activity is finishing.
                if (!isFinishing()) {
                    // Commit the transaction
                    ft.commitAllowingStateLoss();
                }

        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Same steps as displayBarcode, but for the QR fragment, with the larger _400sdp height, the
     * fragment_qrcode container and the cached QR value as the ID text.
     */
    private void displayQrCode(){
        try {

            // Create an instance of FragmentQrCode
            Fragment fragmentQrcode = new FragmentQrCode();
            // Set the barcode height as an argument
            Bundle args = new Bundle();
            args.putInt("barcodeHeight" , getResources().getDimensionPixelSize(R.dimen._400sdp)); // Height in pixels
            args.putInt("barcodeLayoutHeight" , getResources().getDimensionPixelSize(R.dimen._400sdp)); // Height in pixels

            fragmentQrcode.setArguments(args);

            // Replace the existing fragment with the new one
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_qrcode, fragmentQrcode);

            TextView qrcodeId = (TextView) findViewById(R.id.tv_qrcodeID);
            if (qrcodeId != null) {
                qrcodeId.setText(CacheManager.getQrOpenPoints());
            }
            ImageView iv_qrcode = (ImageView) findViewById(R.id.iv_qrcode);
            if(iv_qrcode != null){
                iv_qrcode.setImageBitmap(null);
            }

            if (!isFinishing()) {
                ft.commitAllowingStateLoss();
            }

        } catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Pending callbacks are removed from the handler so no tick runs after destruction.
        handler.removeCallbacks(apiCallRunnable);
        handler.removeCallbacks(countdownRunnable);

    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
