/*
 * Shows a coupon's details and lets the user save it to the wallet or redeem it. onCreate takes an
 * AccountOffer, or failing that an Offer, from the intent extras, then fills the title,
 * description, fine print, image and expiry text. The AccountOffer status picks the mode:
 * available coupons get a save button, saved ones a use button, used ones the barcode card. Both
 * actions confirm with a yes/no dialog, show a progress dialog and send a CliqqAPI request, and
 * the answering listener dismisses the shared progressDialog. A successful redeem marks the coupon
 * consumed locally and switches to the used layout.
 */
package com.soldevex.loyalty.screens.coupons;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.facade.Rewards;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.BarcodeDataHolder;
import com.soldevex.loyalty.screens.MainActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.StringUtils;
import com.soldevex.loyalty.tools.TagHandler;
import com.soldevex.loyalty.tools.cache.ImageCacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.coupons.RedeemCouponRequest;
import com.soldevex.loyalty.tools.httprequest.requests.coupons.SaveCouponRequest;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;

import org.ocpsoft.prettytime.PrettyTime;

public class CouponsDetailsActivity extends CliqqActivity implements BarcodeDataHolder {
    /**
     * The Offer whose code, title and dates are shown. It comes from accountOffer when one is
     * passed, otherwise from the "coupon" extra.
     */
    private Offer coupon;
    /**
     * Null when the screen was opened with a bare Offer. The coupon is then treated as available,
     * and the expiry uses the offer's display-until date.
     */
    private AccountOffer accountOffer;
    private TextView expiryDate;
    /**
     * Holds the progress dialog currently open for either saving or redeeming; a listener
     * dismisses the one assigned last.
     */
    private ProgressDialog progressDialog;

    /**
     * Asks for confirmation and sends the save request on Yes. The same listener serves both
     * buttons, so a No press also reaches onClick and is dropped by the BUTTON_POSITIVE check.
     */
    private void confirmSaveCoupon() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == Dialog.BUTTON_POSITIVE) {
                    // show a progress dialog
                    progressDialog = ProgressDialog.show(CouponsDetailsActivity.this, "Saving a coupon", "Please wait...");

                    // Built anew for each confirmation and passed as both the success and the
                    // error callback of the save request.
                    final ResponseListenerAdapter saveCouponListener = new ResponseListenerAdapter<MessageResponse>() {

                        @Override
                        public void onReceiveErrorResponse(VolleyError error) {
                            progressDialog.dismiss();
                            // When no dialog builder can be obtained, a Toast carries the same
                            // message instead.
                            final AlertDialog.Builder dialog = DialogUtils.createInfoDialogBuilder(CouponsDetailsActivity.this, "Error", "The coupon could not be saved to your wallet.");
                            if (dialog != null) {
                                dialog.show();
                            } else {
                                Toast.makeText(CouponsDetailsActivity.this, "Coupon could not be saved to your wallet.", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onReceiveResponse(final MessageResponse response) {
                            progressDialog.dismiss();
                            final AlertDialog.Builder dialog = DialogUtils.createInfoDialogBuilder(CouponsDetailsActivity.this, "Success", "The coupon was successfully saved to your wallet.");

                            if (dialog != null) {
                                // After a successful save, the screen finishes once the success
                                // dialog closes; in the Toast fallback the screen stays open.
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        CouponsDetailsActivity.this.finish();
                                    }
                                });
                                dialog.show();
                            } else {
                                Toast.makeText(CouponsDetailsActivity.this, "Coupon was successfully saved to your wallet.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    };

                    // Only the coupon's code is sent, not the account offer.
                    CliqqAPI.getInstance(getApplicationContext()).saveCoupon(coupon.getCode(), saveCouponListener, saveCouponListener);
                }
            }
        };
        final AlertDialog.Builder dialog = DialogUtils.createYesCancelDialog(this, "",
                "Are you sure you want to save this coupon to your wallet?", "Yes", "No", onClickListener, onClickListener);
        // The dialog is skipped when the activity is already finishing, so nothing is shown over a
        // closing screen.
        if (dialog != null && !isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Warns about the 15-minute barcode window before redeeming; on Yes, the shared
     * onClickListener sends the redeem request.
     */
    private void confirmUseCoupon() {
        AlertDialog.Builder dialog = DialogUtils.createYesCancelDialog(this, "", "Once you use this coupon, you have 15 minutes to present the generated " +
                "barcode to a 7-Eleven cashier. Are you sure you want to proceed?", "Yes", "No", onClickListener, onClickListener);
        if (dialog != null && !isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Shared success and error callback for the redeem request; both paths dismiss the progress
     * dialog that onClickListener opened.
     */
    private final ResponseListenerAdapter<MessageResponse> redeemCouponListener =
            new ResponseListenerAdapter<MessageResponse>() {
                @Override
                public void onReceiveErrorResponse(VolleyError error) {
                    progressDialog.dismiss();

                    Dialog mDialog;
                    mDialog = DialogUtils.createInfoDialog(
                            CouponsDetailsActivity.this,
                            "Error",
                            "Your coupon could not be used. Please try again later.");
                    if (mDialog != null) {
                        mDialog.show();
                    }
                }

                @Override
                public void onReceiveResponse(MessageResponse response) {
                    progressDialog.dismiss();

                    try {
                        // Marks the account offer consumed in the database, then switches the
                        // layout to the used state. If consumeCoupon throws, the layout change and
                        // the success dialog are skipped and the exception is only printed.
                        Rewards.consumeCoupon(getHelper(), accountOffer);
                        initializeMyUsedCoupon();
                        try {
                            final Dialog mDialog = DialogUtils.createInfoDialog(
                                    CouponsDetailsActivity.this,
                                    "Success!",
                                    "You can now use this coupon by presenting this barcode to the 7-Eleven cashier.");

                            if (mDialog != null) {
                                mDialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };

    /**
     * Handles both buttons of the use-coupon dialog; only the positive one sends redeemCoupon,
     * passing the full Offer.
     */
    private final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (which == Dialog.BUTTON_POSITIVE) {
                progressDialog = ProgressDialog.show(CouponsDetailsActivity.this, "Using Coupon", "Please wait...");
                CliqqAPI.getInstance(getApplicationContext()).redeemCoupon(coupon, redeemCouponListener, redeemCouponListener);
            }
        }
    };

    /**
     * Used for coupons not yet in the wallet: it hides the barcode, makes the button visible with
     * the save text and wires it to confirmSaveCoupon.
     */
    private void initializeAvailableOffer() {
        // hide the view
        final View barcodeCard = findViewById(R.id.card_barcode);
        if (barcodeCard != null) {
            barcodeCard.setVisibility(View.GONE);
        }

        final Button useCouponButton = (Button) findViewById(R.id.btn_useCoupon);
        if (useCouponButton != null) {
            useCouponButton.setVisibility(View.VISIBLE);
            useCouponButton.setText("SAVE COUPON TO WALLET");
            // set the behavior
            useCouponButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmSaveCoupon();
                }
            });
        }
    }

    /**
     * Leaves the button's visibility as the layout sets it and changes only its text and its
     * action, which now redeems.
     */
    private void initializeMySavedCoupon() {
        // hide the barcode
        final View barcodeCard = findViewById(R.id.card_barcode);
        if (barcodeCard != null) {
            barcodeCard.setVisibility(View.GONE);
        }

        // set up the button
        final Button useCouponButton = (Button) findViewById(R.id.btn_useCoupon);
        if (useCouponButton != null) {
            useCouponButton.setText("USE COUPON");

            // set the behavior
            useCouponButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmUseCoupon();
                }
            });
        }
    }

    /**
     * After redemption the button is hidden. The barcode card is shown only while the account
     * offer has not expired, so an expired used coupon shows neither.
     */
    private void initializeMyUsedCoupon() {
        final Button useCouponButton = (Button) findViewById(R.id.btn_useCoupon);
        if (useCouponButton != null) {
            useCouponButton.setVisibility(View.GONE);
        }

        if (accountOffer.isExpired()) {
            // hide the view
            final View barcodeCard = findViewById(R.id.card_barcode);
            if (barcodeCard != null) {
                barcodeCard.setVisibility(View.GONE);
            }
        } else {
            // show the view
            final View barcodeCard = findViewById(R.id.card_barcode);
            if (barcodeCard != null) {
                barcodeCard.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Displays "Claim until" or "Available until" followed by the date, depending on isClaimed.
     * Within the last 7 days before the date, the date is shown in relative (prettytime) form,
     * otherwise in general date format.
     *
     * @param displayDate Date to display
     * @param isClaimed   If the account offer is claimed or not
     */
    private void setDisplayDate(Date displayDate, boolean isClaimed) {
        // Example: an end date ten days away moves the threshold to three days from now, which the
        // current time is not after, so the general date format is used. An end date five days
        // away moves the threshold two days into the past, so the relative form is used.
        final Date currentDate = Calendar.getInstance().getTime();
        String date = "";
        Calendar displayEndDate = Calendar.getInstance();
        String availableDate = (isClaimed ? "Claim until " : "Available until ");

        //If displayDate(end date) is passed in
        if (displayDate != null) {
            displayEndDate.setTime(displayDate);
            //subtract 7 days
            displayEndDate.add(Calendar.DAY_OF_MONTH, -7);
            //Check if the currentDate is after endDate-7days, if it is then use relative format
            if (currentDate.after(displayEndDate.getTime())) {
                PrettyTime prettyTime = new PrettyTime(Locale.ENGLISH);
                date = prettyTime.format(displayDate);
            } else {
                date = DateUtils.displayGeneralDate(displayDate);
            }
            //If no date is given do not display anything
        } else {
            // With no date the prefix is cleared as well, so the text view is set to an empty
            // string.
            availableDate = "";
        }

        String postedDate = availableDate + date;

        expiryDate.setText(postedDate);
    }

    /**
     * Supplies the value encoded in the barcode; when no coupon is loaded it falls back to a fixed
     * string.
     */
    @Override
    public String getBarcodeData() {
        return (coupon != null) ? coupon.getCode() : "000000";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // An "account_offer" extra takes precedence. It is refreshed from the database so its
        // status and expiry match the stored row; if the refresh fails, the values from the extra
        // are used as they are.
        accountOffer = (AccountOffer) intent.getSerializableExtra("account_offer");
        if (accountOffer != null) {
            try {
                getHelper().getDao(AccountOffer.class).refresh(accountOffer);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            coupon = accountOffer.getOffer();
        } else {
            coupon = (Offer) intent.getSerializableExtra("coupon");
            // With neither extra there is nothing to show, so the main screen is started and
            // onCreate returns before setContentView.
            if (coupon == null) {
                Log.e(getClass().getSimpleName(), "NullPointerException. Coupon was found to be null.");
                MainActivity.start(this);
                return;
            }
        }

        setContentView(R.layout.activity_coupons_details);
        initializeAppBar(this);

        // Null fields become empty strings, so fromHtml is never given null.
        final String headerText = (coupon.getTitle() != null) ? coupon.getTitle(): "";
        final String codeText = (coupon.getCode() != null) ? coupon.getTitle() : "";
        final String detailsText = (coupon.getDescription() != null) ? coupon.getDescription() : "";
        final String finePrintText = (coupon.getFineprint() != null) ? coupon.getFineprint() : "";

        final TextView header = (AutofitTextView) findViewById(R.id.tv_title);
        final TextView details = (TextView) findViewById(R.id.tv_description);
        expiryDate = (TextView) findViewById(R.id.tv_expiryDate);
        final TextView finePrint = (TextView) findViewById(R.id.tv_fineprint);

        TagHandler tagHandler = new TagHandler();

        if (header != null) {
            header.setText(StringUtils.fromHtml(headerText, tagHandler));
        }
        if (details != null) {
            details.setText(StringUtils.fromHtml(detailsText, tagHandler));
        }
        // finePrintText is never null here; an empty fine print hides its whole layout instead of
        // leaving a blank section.
        if (finePrintText != null && !finePrintText.isEmpty()) {
            if (finePrint != null) {
                finePrint.setText(StringUtils.fromHtml(finePrintText, tagHandler));
            }
        } else {
            final View finePrintLayout = findViewById(R.id.layout_fineprint);
            if (finePrintLayout != null) {
                finePrintLayout.setVisibility(View.GONE);
            }
        }

        // set the image
        final NetworkImageView image = (NetworkImageView) findViewById(R.id.iv_image);
        String imageURL = coupon.getImageURL();
        // An empty URL is turned into null, so NetworkImageView falls back to the default image
        // and no enlarge-on-tap listener is attached.
        imageURL = (imageURL != null && imageURL.isEmpty())
                ? null
                : imageURL;
        if (image != null) {
            image.setImageUrl(imageURL, ImageCacheManager.getImageLoader());
            image.setDefaultImageResId(R.drawable.redeem_default_coupon);
            image.setErrorImageResId(R.drawable.redeem_default_coupon);

            if (imageURL != null) {
                final String finalImageURL = imageURL;
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final AlertDialog.Builder alertDialog = DialogUtils.createImageDialogBuilder(CouponsDetailsActivity.this, finalImageURL);
                        if (alertDialog != null) {
                            alertDialog.create().show();
                        }
                    }
                });
            }
        }

        if (accountOffer != null) {
            // The status picks the button mode; any other status value leaves the layout as
            // inflated.
            switch (accountOffer.getStatus()) {
                case Available:
                    initializeAvailableOffer();
                    break;
                case Unused:
                    initializeMySavedCoupon();
                    break;
                case Used:
                    initializeMyUsedCoupon();
                    break;
            }
        } else {
            initializeAvailableOffer();
        }

        // show the expiry date
        final Date date = (accountOffer != null)
                ? accountOffer.getDateExpired()
                : coupon.getDisplayUntil();

        if (date != null) {
            setDisplayDate(date, accountOffer != null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_news_info, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both request types are cancelled so their callbacks cannot dismiss dialogs or finish the
        // screen after it is destroyed.
        CliqqAPI.cancel(SaveCouponRequest.class, getApplicationContext());
        CliqqAPI.cancel(RedeemCouponRequest.class, getApplicationContext());
    }
}
