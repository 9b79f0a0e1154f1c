/*
 * Converts a user's OPENPOINT points into CLiQQ points. onCreate requests the conversion rate
 * behind a non-cancellable progress dialog, and the plus and minus buttons move addedPoints in
 * steps of one, kept at one or more and within the cached OPENPOINT balance. updateConversionUI
 * shows the chosen amount and its product with the rate. The convert button opens a confirmation
 * dialog, and its OK action checks the balance again and calls convertToPeso. That call sends the
 * request, caches the returned balance and ends on MainActivity after the success dialog closes.
 */
package com.soldevex.loyalty.screens.openpoints;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.InsufficientFundsException;
import com.soldevex.loyalty.Exceptions.NonZeroArgumentException;
import com.soldevex.loyalty.Fragments.DataFragment;
import com.soldevex.loyalty.Fragments.card.FragmentRewardsOpCard;
import com.soldevex.loyalty.Fragments.dialogs.BreakdownDialog;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.MainActivity;
import com.soldevex.loyalty.screens.utils.DataActivity;
import com.soldevex.loyalty.screens.wallet.CliqqWalletActivity;
import com.soldevex.loyalty.service.ClevertapErrorHandlerService;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.RepeatListener;
import com.soldevex.loyalty.tools.StringUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.openpoints.ConversionRateRequest;
import com.soldevex.loyalty.tools.httprequest.requests.openpoints.ConvertOpenPointsRequest;
import com.soldevex.loyalty.tools.httprequest.response.openpoints.ConvertOpenPointsResponse;

import java.math.BigDecimal;
import java.util.Date;

public class OpToCliqqActivity extends DataActivity {

    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    private AlertDialog notAvailableDialog;
    private AlertDialog errorDialog;

    private Offer reward;
    private Date dateUntil, dateLaunched;

    /**
     * Starts at one, so the totals use a 1:1 rate until the rate response arrives or if it never
     * does.
     */
    private BigDecimal conversionRate = BigDecimal.ONE;
    /**
     * Starts at one; the minus button never takes it below one and the plus button only adds one,
     * so it is never zero or null here.
     */
    private BigDecimal addedPoints = BigDecimal.ONE;
    /**
     * Set in processPointsToPesoRequest and read again later by the OK listener and by the success
     * callback in convertToPeso.
     */
    private BigDecimal totalPointsAmount;
    private ProgressDialog progressDialog;

    private TextView tv_purchasePoints, tv_purchasePeso;
    private TextView tv_finePrint;

    public ClevertapErrorHandlerService ces;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_convert_openpoints);
        this.initializeAppBar(this);

        // A failure while adding the card fragment is only printed, so the rest of the screen
        // still loads.
        try {
            DataFragment rewardsCardFragment = new FragmentRewardsOpCard();
            rewardsCardFragment.setswipeRefreshLayout(layout_swipeRefreshLayout);
            this.addFragment(rewardsCardFragment, R.id.fragment_rewards_card);
        } catch(Exception e) { e.printStackTrace(); }

        tv_finePrint = (TextView) findViewById(R.id.tv_fineprint);

        tv_purchasePeso = (TextView)findViewById(R.id.tv_purchasePeso);
        tv_purchasePoints = (TextView)findViewById(R.id.tv_purchasePoints);

        getConversionRate();

        Button btn_addPoints = (Button) findViewById(R.id.btn_addPts);
        if(btn_addPoints != null) {
            btn_addPoints.setOnTouchListener(new RepeatListener(400, 100, v -> {
                if(addedPoints != null) {
                    // The next value is computed first and kept only if the balance check passes;
                    // e.g. with addedPoints 5 and a cached balance of "5", 6 exceeds the balance
                    // and the amount stays 5.
                    BigDecimal tempAddedPoints = addedPoints.add(BigDecimal.ONE);
                    // The next amount is accepted only when the cached OPENPOINT balance covers
                    // it. If the balance is missing or not a number, the exception stops the
                    // increase.
                    try{
                        BigDecimal remPointBalance = new BigDecimal(CacheManager.getOpenPointsBalance());
                        if(remPointBalance.compareTo(tempAddedPoints) >= 0) {
                            addedPoints = tempAddedPoints;
                            updateConversionUI();
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }));
        }

        Button btn_deductPoints = (Button) findViewById(R.id.btn_deductPts);
        if(btn_deductPoints != null) {
            btn_deductPoints.setOnTouchListener(new RepeatListener(400, 100, v -> {
                // Decrements only while above one, so pressing minus at 1 leaves it at 1.
                if(addedPoints != null && addedPoints.compareTo(BigDecimal.ONE) > 0) {
                    addedPoints = addedPoints.subtract(BigDecimal.ONE);
                    updateConversionUI();
                }
            }));
        }

        Button btn_purchasePop = findViewById(R.id.btn_convert);
        btn_purchasePop.setOnClickListener(v -> {
            processPointsToPesoRequest();
        });

    }

    private void getConversionRate(){
            // The dialog is stored in the shared progressDialog field, which convertToPeso later
            // replaces with its own dialog.
            progressDialog = ProgressDialog.show(this, "Processing", "Please wait...", true);
            progressDialog.setCancelable(false);
            CliqqAPI.getInstance(getApplicationContext()).conversionRateOpenPoints(
                    response -> {
                        // A response counts only when it carries a rate; a missing response or
                        // rate sends the user to OpenpointsBindingActivity instead.
                        if(response != null && response.conversionRate != null) {
                            progressDialog.dismiss();
                            System.out.println(response.conversionRate +response.returnCode);
                            tv_finePrint.setText(StringUtils.fromHtml( "Rate: 1 OPENPOINT points = " +  response.conversionRate + " CLiQQ Points"));
                            // The rate passes through float before becoming a BigDecimal, so a
                            // rate of 0.1 is held as 0.10000000149011612; the shown totals are
                            // rounded to two places in updateConversionUI.
                            conversionRate = BigDecimal.valueOf(response.conversionRate.floatValue());
                            updateConversionUI();
                        } else {
                            Intent intent = new Intent(this, OpenpointsBindingActivity.class);
                            progressDialog.dismiss();
                            startActivity(intent);
                        }
                    }, error -> {

                        // On a request error only the dialog closes, and conversionRate keeps its
                        // previous value.
                        progressDialog.dismiss();
                    }
            );

    }

    private void processPointsToPesoRequest() {
        try {
            // Total CLiQQ points are addedPoints times the rate, e.g. 3 × 2.5 = 7.5; since
            // addedPoints is at least one, the zero check only trips when the rate is zero.
            totalPointsAmount = addedPoints.multiply(conversionRate);
            if(totalPointsAmount.compareTo(BigDecimal.ZERO) == 0){
                throw new NonZeroArgumentException(this, "number of points");
            }

            BreakdownDialog fragPesoConfirmDialog = new BreakdownDialog();
            // The cost line shows addedPoints unrounded, while the message below rounds both
            // amounts, e.g. "3.00 OP point(s) to convert to 7.50 CLiQQ points".
            fragPesoConfirmDialog.addCost("Cost", String.valueOf(addedPoints));
            fragPesoConfirmDialog.setDialogTitle("Convert OPENPoints to CliQQ Points");
            fragPesoConfirmDialog.setPaymentType("Open Points");
            fragPesoConfirmDialog.setDialogMessage("Are you sure you wish to use " + addedPoints.setScale(2, BigDecimal.ROUND_HALF_UP) + " OP point(s) " +
                    "to convert to " + totalPointsAmount.setScale(2, BigDecimal.ROUND_HALF_UP) + " CLiQQ points?");
            fragPesoConfirmDialog.setOkListener(v -> {
                fragPesoConfirmDialog.dismissAllowingStateLoss();
                try {
                    // The balance is read again when OK is pressed and rounded to two places; e.g.
                    // a cached "2.499" becomes 2.50, which is below 3, so
                    // InsufficientFundsException is shown as a dialog. A balance that is not a
                    // number lands in the generic catch and its message appears in a Snackbar.
                    BigDecimal remPointBalance = new BigDecimal(CacheManager.getOpenPointsBalance()).setScale(2, BigDecimal.ROUND_HALF_UP);
                    InsufficientFundsException.FundsType fundsType = InsufficientFundsException.FundsType.Points;
                    if(remPointBalance.compareTo(addedPoints) < 0) {
                        throw new InsufficientFundsException(this, fundsType, addedPoints);
                    }
                    // The first argument is the rounded CLiQQ total and the second the rounded
                    // OPENPOINT amount, both at two decimal places.
                    convertToPeso(totalPointsAmount.setScale(2, BigDecimal.ROUND_HALF_UP), addedPoints.setScale(2, BigDecimal.ROUND_HALF_UP));
                } catch (CliqqException e) {
                    DialogUtils.displayDialog(this, e);
                } catch(Exception e){
                    Snackbar.make(tv_purchasePoints, e.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            });
            fragPesoConfirmDialog.setFeatureType("Open Points");
            fragPesoConfirmDialog.show(getSupportFragmentManager(), "Convert OPENPoints to CliQQ Points");
        }catch (CliqqException e){
            DialogUtils.displayDialog(this, e);
        } catch(Exception e){
            Snackbar.make(tv_purchasePoints, e.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }
    private void convertToPeso(BigDecimal openPointsValue, BigDecimal peso) {
        // A new dialog replaces the field's earlier one and is shown only if the activity is not
        // finishing.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Purchasing Peso");
        progressDialog.setMessage("Please wait while we try to convert your openpoints to cliqq points.");
        if(progressDialog != null && !isFinishing()) progressDialog.show();

        CliqqAPI.getInstance().convertOpenPoints(openPointsValue, peso,
                (ConvertOpenPointsResponse response) -> {
                    try {

                        // Only a response whose statusMessage equals "Success" and that has a
                        // User_Point value is acted on; a null statusMessage throws, and the catch
                        // below closes the progress dialog.
                        if(response != null && response.statusMessage.equals("Success")) {
                            String pointsBalance = response.User_Point;

                            if(pointsBalance != null) {

                                // The returned balance is cached, so later balance checks on this
                                // device use the updated figure.
                                CacheManager.setOpenPointsBalance(pointsBalance);
                                if(progressDialog != null && !isFinishing()) progressDialog.dismiss();
                                BalanceUtils.isPlural(totalPointsAmount);
                                AlertDialog dialog = DialogUtils.createInfoDialog(this, "Successful Conversion", "You succesfully converted OPENPOINT Points to CLiQQ Points");

                                if(dialog != null) {
                                    // Closing the success dialog opens MainActivity and finishes
                                    // this screen.
                                    dialog.setOnDismissListener(dialog1 -> {
                                        CacheManager.getOpenPointsBalance();
                                        startActivity(new Intent(this, MainActivity.class));
                                        finish();
                                    });

                                    dialog.show();
                                }
                            }
                        }
                    } catch (Exception e) {
                        if(progressDialog != null && !isFinishing()) progressDialog.dismiss();
                        e.printStackTrace();
                    }
            }, error -> {
                    String action = "Convert OpenPoints to CLiQQ Points";
                    if(progressDialog != null && !isFinishing()) progressDialog.dismiss();

                    // Title and message are built from the fixed action text, e.g. "Convert
                    // OpenPoints to CLiQQ Points Failed."; the error object itself is not read.
                    String title = action + " Failed.";
                    String message = "For some reason, you were not able to " + action + ".";
                    if(message.toLowerCase().contains("activate")) {
                        AlertDialog.Builder yesCancelDialog = DialogUtils.createYesCancelDialog(this, title, message, "Continue", "Cancel",
                                (DialogInterface.OnClickListener) (dialog, which) -> {
                                    // close this dialog and open CliqqWalletActivity
                                    Intent intent = new Intent(this, CliqqWalletActivity.class);
                                    intent.putExtra("prev", "points_to_peso");
                                    startActivityForResult(intent, 1);
                                    dialog.dismiss();
                                },
                                (DialogInterface.OnClickListener) (dialog, which) -> {
                                    if (!this.isFinishing()) {
                                        dialog.cancel();
                                    }
                                });

                        if (yesCancelDialog != null) {
                            AlertDialog dialog = yesCancelDialog.create();
                            if (dialog != null && !this.isFinishing()) {
                                dialog.show();
                            }
                        }
                    } else {
                        // Errors that do not take the branch above are shown as a plain info
                        // dialog, unless the activity is finishing.
                        Dialog dialog = DialogUtils.createInfoDialog(OpToCliqqActivity.this, title, message);
                        if (dialog != null && !this.isFinishing()) {
                            dialog.show();
                        }
                    }
            });
    }
    /**
     * Shows the CLiQQ total and the OPENPOINT amount at two places; e.g. addedPoints 3 and rate
     * 2.5 give "7.50" and "3.00". The zero branch clears only the peso field.
     */
    private void updateConversionUI() {
        if(addedPoints.compareTo(BigDecimal.ZERO) != 0) {
            tv_purchasePoints.setText(String.valueOf(addedPoints.multiply(conversionRate).setScale(2, BigDecimal.ROUND_HALF_UP)));
            tv_purchasePeso.setText(String.valueOf(addedPoints.setScale(2, BigDecimal.ROUND_HALF_UP)));
        } else {
            tv_purchasePeso.setText("");
        }
    }

    /**
     * Replaces whatever is in the container and tags the fragment with its simple class name;
     * commitAllowingStateLoss avoids an exception when state was already saved, and nothing is
     * committed while finishing.
     */
    public void addFragment(Fragment fragment, int containerId) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerId, fragment, fragment.getClass().getSimpleName());
            if(!isFinishing()) fragmentTransaction.commitAllowingStateLoss();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Where we will get activity results (used by activities that open other activities)
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Any new dialogs to be created, declare them here.
        // If created using the create__Dialog methods of DialogUtils, check first if not null before using.

        notAvailableDialog = DialogUtils.createInfoDialog(this, "Service Unavailable", "This service is not available at the moment.");
        // Both dialogs are rebuilt on every resume, and closing either one finishes this screen.
        if(notAvailableDialog != null) {
            notAvailableDialog.setOnDismissListener((DialogInterface dialog) -> finish());
        }
        errorDialog = DialogUtils.createInfoDialog(this, "Error", "An error has occured. Please connect to Internet or Reset Cache." );
        if(errorDialog != null) {
            errorDialog.setOnDismissListener((DialogInterface dialog) -> finish());
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the pending requests of these two types when the screen is destroyed; while it
        // is only stopped, their callbacks still close the progress dialog and show the result.
        CliqqAPI.cancel(ConversionRateRequest.class, this);
        CliqqAPI.cancel(ConvertOpenPointsRequest.class, this);
        super.onDestroy();
    }

}
