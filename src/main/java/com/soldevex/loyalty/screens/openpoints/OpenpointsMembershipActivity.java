/*
 * Shows the bound points account: its balance, its gid as a barcode, and buttons to other points
 * screens or to unbind. Each onResume requests the balance again and rebuilds the barcode
 * fragment. The activity implements BarcodeDataHolder and supplies the code through
 * getBarcodeData. Unbinding runs unbindDialog, then unbindCustomer, then cardUnbindDialog, whose
 * OK leaves through onBackPressed. unbindCustomer dismisses the dialog that unbindDialog built, so
 * that order is required.
 */
package com.soldevex.loyalty.screens.openpoints;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.gdacciaro.iOSDialog.iOSDialog;
import com.gdacciaro.iOSDialog.iOSDialogBuilder;
import com.soldevex.loyalty.Fragments.utils.FragmentBarcode;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.BarcodeDataHolder;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;

public class OpenpointsMembershipActivity extends CliqqActivity implements View.OnClickListener, BarcodeDataHolder {
    public static final String START_UNBIND_DIALOG = "Start Unbind";
    public static final String END_UNBIND_DIALOG = "End Unbind";
    public static boolean IsBarcodeInvalid = false;
    private ProgressDialog progressDialog;
    private iOSDialog iosDialog;
    /**
     * Once set, it is never reloaded for this activity instance.
     */
    private String barcode;
    private ImageView iv_unbind;
    private Intent intent;
    private TextView tv_balance_openpoints;
    private ImageButton iv_btn_location,iv_button_conversion,iv_redeem_op_points;

    /**
     * Non-cancelable, so Okay is the only way out, and it leaves the screen through onBackPressed
     * whatever message was shown.
     */
    private void cardUnbindDialog(String message){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(OpenpointsMembershipActivity.this);
        alertDialog.setMessage(message);
        alertDialog.setTitle("Card Unbind");
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton("Okay", (dialogInterface, i) -> onBackPressed());
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Puts a new FragmentBarcode into the fragment_barcode container, using the _70sdp dimension
     * for both image and layout height. It then shows the cached gid below it and clears
     * iv_barcode's bitmap. The progress dialog shown here is dismissed before the method returns.
     * Any exception is printed, and the screen keeps what it had.
     */
    private void displayBarcode(){
        try{
            Fragment barcodeFragment = new FragmentBarcode();
            Bundle bundle = new Bundle();
            bundle.putInt("barcodeHeight", getResources().getDimensionPixelSize(R.dimen._70sdp)); // set height of barcode image
            bundle.putInt("barcodeLayoutHeight", getResources().getDimensionPixelSize(R.dimen._70sdp)); // set height of barcode layout
            barcodeFragment.setArguments(bundle);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_barcode,barcodeFragment);
            // This dialog is the one the balance callbacks dismiss; onResume issues the balance
            // request just before this method runs.
            progressDialog = ProgressDialog.show(this,"Processing","Fetching data please wait..",true);
            progressDialog.setCancelable(false);

            TextView tv_barcode_id = findViewById(R.id.tv_barcodeID);
            if (tv_barcode_id != null) {
                tv_barcode_id.setText(CacheManager.getOpenPointsGid());
            }
            ImageView iv_barcode = findViewById(R.id.iv_barcode);
            if (iv_barcode != null) {
                iv_barcode.setImageBitmap(null);
            }
            progressDialog.dismiss();
            // Skipped while the activity is finishing; commitAllowingStateLoss lets the replace go
            // through even after state has been saved.
            if (!isFinishing())
                fragmentTransaction.commitAllowingStateLoss();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * On a non-null User_Point, the value is cached and then shown as read back from CacheManager.
     * Otherwise, or on a CliqqVolleyError, the label shows "0.00". Only the success path with a
     * balance and the error path dismiss the progress dialog.
     */
    private void getOpenPointsBalance(){
        CliqqAPI.getInstance(getApplicationContext()).balanceInquiryOpenPoints(response -> {
            if (response != null && response.User_Point != null) {
                System.out.println(response.User_Point + response.statusMessage);
                CacheManager.setOpenPointsBalance(response.User_Point);
                tv_balance_openpoints.setText(CacheManager.getOpenPointsBalance());
                progressDialog.dismiss();
            }else {
               tv_balance_openpoints.setText("0.00");
            }

        }, error -> {
            progressDialog.dismiss();
            try {
                if (error instanceof CliqqVolleyError){
                    tv_balance_openpoints.setText("0.00");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    /**
     * iosDialog must already have been built by unbindDialog, the caller shown here, because it is
     * dismissed before the request is sent.
     */
    private void unbindCustomer(){
        progressDialog = ProgressDialog.show(this,"Processing","Please wait while we are unbinding your account",true);
        progressDialog.setCancelable(false);
        iosDialog.dismiss();

        CliqqAPI.getInstance(getApplicationContext()).unbindOpenPointsAccount(response -> {
            // If the code is not 200 or the result is not "true", a failure message is shown.
            progressDialog.dismiss();
            if (response != null && response.returnCode.equals("200")) {
                if(response.result.equals("true")){
                    cardUnbindDialog("Success");
                } else {
                    cardUnbindDialog("Something went wrong..");
                }
            } else {
                cardUnbindDialog("Something went wrong..");
            }
        }, error -> {
            // Error types other than CliqqVolleyError only close the progress dialog, with no
            // message.
            progressDialog.dismiss();
            try {
                if (error instanceof CliqqVolleyError){
                    CliqqVolleyError err = (CliqqVolleyError) error;
                    System.out.println("BIND RESPONSE NOT NULL: " + err.getError());
                    cardUnbindDialog("Something went wrong..");
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        });
    }

    /**
     * Cancelable, so closing it without tapping "Unbind a Card" sends no request. It is stored in
     * iosDialog so unbindCustomer can close it.
     */
    private void unbindDialog(String subtitle) {
        iosDialog = new iOSDialogBuilder(this)
                .setTitle("Unbind an OPENPOINT Membership Card")
                .setSubtitle(subtitle)
                .setBoldPositiveLabel(true)
                .setCancelable(true)

                .setPositiveListener("Unbind a Card", dialog -> {
                    unbindCustomer();
                }).build();

        iosDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_openpoints_membership);
        initializeAppBar(this);

        tv_balance_openpoints =  findViewById(R.id.tv_balance_openpoints);
        iv_btn_location = findViewById(R.id.iv_btn_location);
        iv_button_conversion = findViewById(R.id.iv_button_conversion);
        iv_redeem_op_points = findViewById(R.id.iv_redeem_op_points);
        iv_unbind = findViewById(R.id.iv_unbind);

        iv_btn_location.setOnClickListener(this);
        iv_button_conversion.setOnClickListener(this);
        iv_redeem_op_points.setOnClickListener(this);
        iv_unbind.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        getOpenPointsBalance();
        displayBarcode();
    }


    @Override
    public String getBarcodeData() {
        intent = getIntent();
        barcode = (barcode == null ?
                CacheManager.getOpenPointsGid(): barcode);
        return barcode == null ? "GID98705821210445": barcode;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_unbind:
                unbindDialog("\n\nOnce unbound, you will need to re-bind your membership card, and the unused points will be automatically reset to zero according to the validity period of the points\n\n");
                break;
            case R.id.iv_btn_location:
                intent = new Intent(this, OpenpointsLocationsActivity.class);
                startActivity(intent);
                break;
            case R.id.iv_button_conversion:
                intent = new Intent(this, OpToCliqqActivity.class);
                startActivity(intent);
                break;
            case R.id.iv_redeem_op_points:
                intent = new Intent(this, OpenpointsRedeemActivity.class);
                startActivity(intent);
                break;
        }
    }
}
