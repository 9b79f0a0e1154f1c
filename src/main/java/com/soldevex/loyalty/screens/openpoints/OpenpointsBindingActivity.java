/*
 * Lets the user bind a points account after accepting the terms, then fetches the account's codes
 * and reports the outcome. onCreate turns the terms links into in-app screens and keeps the bind
 * button disabled until the checkbox is ticked. A click runs checkIfExistingUser; on a 200
 * response with a gid it caches the gid and chains into generateQrAndBarCode, which caches the
 * dynacode and ends in createAlertMessage. That method dismisses the shared progressDialog and
 * uses its first argument to decide where OK leads.
 */
package com.soldevex.loyalty.screens.openpoints;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.account.EditProfileActivity;
import com.soldevex.loyalty.screens.misc.ConsentFormActivity;
import com.soldevex.loyalty.screens.misc.TermsConditionsActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;

import org.json.JSONObject;

public class OpenpointsBindingActivity extends CliqqActivity{

    /**
     * Created only in checkIfExistingUser and dismissed by createAlertMessage or the error
     * callbacks; the other request methods assume it has already been set.
     */
    private ProgressDialog progressDialog;

    //Method that will get OpenPoints Bind Response
    private void checkIfExistingUser() {
        // Non-cancelable, so the Back key cannot close it; it stays up across both chained
        // requests, the bind and then the code fetch.
        progressDialog = ProgressDialog.show(this,"Processing","Please wait while we are binding your account",true);
        progressDialog.setCancelable(false);
        CliqqAPI.getInstance(this).bindOpenPointsRequest(response -> {
            // Both conditions must hold; a null response or any code other than "200" falls
            // through to the generic error alert at the end.
            if (response != null && response.returnCode.equals("200")) {
                String openpointsGid = response.gid_bar_code;

                // With no gid, or a non-200 code, an error alert is shown, which dismisses the
                // progress dialog.
                if (openpointsGid != null) {
                    CacheManager.setOpenPointsGid(openpointsGid);

                    //Generate QR code
                    generateQrAndBarCode();
                    // Returning skips the error alert, and the progress dialog stays up until the
                    // code request completes.
                    return;
                }
            }
            createAlertMessage("ERROR","An unexpected error occurred.");

        }, error -> {
            progressDialog.dismiss();

            try {
                // A CliqqVolleyError with a JSON body is treated as missing profile details,
                // showing its returnMessage with a route to profile editing. One without a JSON
                // body shows no alert, so only the progress dialog closes.
                if (error instanceof CliqqVolleyError){
                    JSONObject json = ((CliqqVolleyError) error).getErrorJson();
                    if (json != null){
                        createAlertMessage("DOES NOT EXIST",json.optString("returnMessage"));
                    }
                } else {
                    createAlertMessage("ERROR","An unexpected error occurred.");
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        });

    }

    /**
     * Dismisses the progress dialog, then builds an alert whose buttons depend on broadcast. "DOES
     * NOT EXIST" offers OK, which opens EditProfileActivity and finishes, or CANCEL, which stays
     * here. "ERROR" offers an OK that only logs. Any other value offers OK, which opens
     * OpenpointsMembershipActivity and finishes. For example, generateQrAndBarCode passes
     * "RESPONSE", so the user ends on the membership screen.
     */
    private void createAlertMessage(String broadcast,String message) {
        progressDialog.dismiss();
        Intent goToMemb;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(OpenpointsBindingActivity.this);
        alertDialog.setMessage(message);
        alertDialog.setTitle("ALERT");
        if (broadcast.equals("DOES NOT EXIST")) {
            goToMemb = new Intent(OpenpointsBindingActivity.this, EditProfileActivity.class);
            alertDialog.setTitle("You are missing some details");
            alertDialog.setPositiveButton("OK", (dialogInterface, i) -> {
                startActivity(goToMemb);
                finish();
            });

            alertDialog.setNegativeButton("CANCEL", (dialogInterface, i) -> {

            });
        } else if (broadcast.equals("ERROR")) {
            alertDialog.setPositiveButton("OK", (dialogInterface, i) -> {
                System.out.println("BIND RESPONSE NOT NULL: " + message);
            });
        }else {
            goToMemb = new Intent(OpenpointsBindingActivity.this, OpenpointsMembershipActivity.class);
            alertDialog.setPositiveButton("OK", (dialogInterface, i) -> {
                startActivity(goToMemb);
                finish();
            });
        }
        // Not cancelable, so only the buttons close it, and their listeners are the only way the
        // navigation happens.
        alertDialog.setCancelable(false);
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    //Method that will generate QR & BARCODE
    private void generateQrAndBarCode(){
        CliqqAPI.getInstance(getApplicationContext()).getQrOpenPoints(response -> {
            // Needs a non-null result and code "200", then both gid_barcode and dynacode; only
            // dynacode is cached here, since the gid was cached earlier by checkIfExistingUser.
            if (response.result != null && response.returnCode.equals("200")) {
                if (response.result.gid_barcode != null && response.result.dynacode != null) {
                    System.out.println(response.returnCode + response.result + response.result.gid_barcode + response.result.dynacode);
                    CacheManager.setQrOpenPoints(response.result.dynacode);
                    createAlertMessage("RESPONSE", "account is successfully bound!");
                    return;
                }
            }
            createAlertMessage("ERROR", "An unexpected error occurred.");

        }, error -> {
            // Errors other than CliqqVolleyError only dismiss the progress dialog.
            try {
                progressDialog.dismiss();
                // The alert shows the error text from getError().
                if (error instanceof CliqqVolleyError) {
                    CliqqVolleyError err = (CliqqVolleyError) error;
                    System.out.println("BIND RESPONSE NOT NULL: " + err.getError());
                    createAlertMessage("ERROR", err.getError());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    //Method that will get Openpoints Balance
    private void getOpenPointsBalance(){
        // Caches the balance and shows the success alert only when a non-null User_Point arrives;
        // otherwise the success callback does nothing. CliqqVolleyError failures show their error
        // text.
        CliqqAPI.getInstance(getApplicationContext()).balanceInquiryOpenPoints(response -> {
            if (response != null) {
                if (response.User_Point != null) {
                    progressDialog.dismiss();
                    System.out.println(response.User_Point + response.statusMessage);
                    CacheManager.setOpenPointsBalance(response.User_Point);
                    createAlertMessage("RESPONSE", "account is successfully bound!");
                }
            }

        }, error -> {
            progressDialog.dismiss();
            try {
                if (error instanceof CliqqVolleyError){
                    CliqqVolleyError err = (CliqqVolleyError) error;
                    System.out.println("BIND RESPONSE NOT NULL: " + err.getError());
                    createAlertMessage("ERROR",err.getError());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    /**
     * Replaces a URLSpan with a ClickableSpan over the same start, end and flags, so a tap opens
     * an in-app screen instead of the link's address. The URL only picks the screen: one
     * containing "openpoint" opens ConsentFormActivity, and any other URL, including null, opens
     * TermsConditionsActivity.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent i;
                String url = span.getURL();
                if (url != null && url.contains("openpoint")) {
                    i = new Intent(OpenpointsBindingActivity.this, ConsentFormActivity.class);
                } else {
                    i = new Intent(OpenpointsBindingActivity.this, TermsConditionsActivity.class);
                }

                startActivity(i);

            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        // Removing the URLSpan stops its default link handling from also firing on the same tap.
        strBuilder.removeSpan(span);
    }

    private void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Collects every anchor across the whole text, and each one is replaced in place by
        // makeLinkClickable.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        // Without LinkMovementMethod the TextView would not pass taps to the spans.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_openpoints_bind);
        initializeAppBar(this);

        TextView hyperlink = findViewById(R.id.tv_notice_bind_click);
        final Button bindCardButton = findViewById(R.id.btn_bind_card);
        // Starts disabled, and only the checkbox listener below enables it. If the checkbox is
        // missing from the layout, the button stays disabled.
        bindCardButton.setEnabled(false);

        if (hyperlink != null) {
            String title = "<a href=\"https://loyalty-app.example/terms\"> CLiQQ Terms</a> & <a href=\"https://www.loyalty-app.example/terms-openpoint\"> OPENPOINTS Terms</a>";
            setTextViewHTML(hyperlink,title);
        }

        CheckBox terms = findViewById(R.id.chk_termsandconditions);
        if (terms != null)
            terms.setOnCheckedChangeListener((compoundButton, b) -> {
               if (b) {
                   bindCardButton.setEnabled(true);
               }
               else {
                   bindCardButton.setEnabled(false);
               }
            });

        // Registered unconditionally; while the box is unticked the disabled button does not
        // deliver clicks.
        bindCardButton.setOnClickListener(view -> checkIfExistingUser());
    }

}
