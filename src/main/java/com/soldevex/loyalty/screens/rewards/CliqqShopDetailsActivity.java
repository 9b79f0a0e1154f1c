/*
 * Shows one shop reward in one of three screens, chosen in onCreate from the intent: a catalog
 * item passed as the "reward" extra, an acquired item still in progress, or an item already
 * claimed or expired, both passed as the "account_cliqq_shop_item" extra. onCreate sets the layout
 * and runs the matching Initialize method, which binds the view fields used later. It then
 * refreshes the item in place from the local database and loads its image. onResume adds the price
 * line and sets which sections (description, fine print, store locator, reference card) are
 * visible, so it relies on those view fields already being bound. Links in the fine-print area are
 * rewritten to open an in-app catalog page with analytics events, and the owned item's reference
 * number is served as barcode data.
 */
package com.soldevex.loyalty.screens.rewards;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.toolbox.NetworkImageView;
import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.CustomClasses.TrackerMovementMethod;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Models.Lists.AccountCliqqShopItem;
import com.soldevex.loyalty.Models.Lists.CliqqShopItem;
import com.soldevex.loyalty.Models.RequiredPoints;
import com.soldevex.loyalty.Models.facade.Rewards;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.interfaces.BarcodeDataHolder;
import com.soldevex.loyalty.screens.MainActivity;
import com.soldevex.loyalty.screens.misc.StoreLocatorActivity;
import com.soldevex.loyalty.screens.misc.webUrlActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.StringUtils;
import com.soldevex.loyalty.tools.TagHandler;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.cache.ImageCacheManager;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Objects;

import me.grantland.widget.AutofitTextView;

/**
 * Implements BarcodeDataHolder through getBarcodeData; because onCreate can call setContentView
 * more than once, view lookups are repeated after each layout swap rather than cached once.
 */
public class CliqqShopDetailsActivity extends CliqqActivity implements BarcodeDataHolder {

    /**
     * Null when the screen shows a catalog item; otherwise the owned item from the
     * "account_cliqq_shop_item" extra, whose state (expired, claimed, for pickup, status) picks
     * the layout and the visible sections.
     */
    private AccountCliqqShopItem accountCliqqShopItem;
    /**
     * The item on screen: either the account item's shop item or the "reward" extra; onCreate
     * refreshes it in place from the database after the layout is built.
     */
    private CliqqShopItem reward;
    private Button btnStoreLocator;
    /**
     * These layout fields are re-found in each Initialize method because setContentView replaces
     * the view tree; onResume and its helpers read them later, so they must be bound before
     * onResume runs.
     */
    private View fineprintLayout;
    private View storeLocatorLayout;
    private View descriptionLayout;
    /**
     * Shared static Crashlytics instance used for breadcrumb logs in onCreate and recorded
     * exceptions in showStoreLocator.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Passed to TrackerMovementMethod.setup in setTextViewHTML.
     */
    private static CleverTapAPI cleverTapAPI;

    /**
     * Fills the catalog layout: price line, title, subtitle, availability date and fine print with
     * shop links. onCreate calls it only when no account item was passed and after reward has been
     * checked non-null.
     */
    private void InitializeDisplayDefault(){
        btnStoreLocator = findViewById(R.id.btn_storeLocator);
        fineprintLayout = findViewById(R.id.layout_fineprint);
        descriptionLayout = findViewById(R.id.layout_description);
        storeLocatorLayout = findViewById(R.id.layout_store_locator);

        if(reward != null) {
            initializePricingAndDiscount(reward);
        }

        AutofitTextView tvTitle = findViewById(R.id.tv_title);
        TagHandler mTagHandler = new TagHandler();
        // The title may contain HTML; if parsing throws, the raw title is shown instead.
        if(tvTitle != null){
            try {
                if(reward != null) {
                    tvTitle.setText(StringUtils.fromHtml(reward.getTitle(), mTagHandler));
                }
            } catch (Exception e) {
                if (reward != null) {
                    tvTitle.setText(reward.getTitle());
                }
            }
        }

        TextView tvSubtitle = findViewById(R.id.tv_subtitle);
        try
        {
            // Same HTML-with-fallback pattern as the title; the fallback writes the raw
            // description.
            String description = reward.getDescription();
            if (tvSubtitle != null) {
                tvSubtitle.setText(StringUtils.fromHtml(description, mTagHandler));
            }
        }
        catch (Exception e)
        {
            if (reward != null) {
                tvSubtitle.setText(reward.getDescription());
            }
        }
        TextView tvExpiryDate = findViewById(R.id.tv_expiryDate);

        // A catalog item shows when it stops being listed: a displayUntil that formats to a
        // non-empty string yields "Available until " plus that string, otherwise the field is
        // cleared.
        if(accountCliqqShopItem == null) {
            String availableText = DateUtils.displayGeneralDate(reward.getDisplayUntil());
            if(tvExpiryDate != null && (availableText != null) && !availableText.isEmpty()) {
                tvExpiryDate.setText( "Available until " + availableText );
            }
            else if(tvExpiryDate != null){
                tvExpiryDate.setText("");
            }
        }
        else{
            // For an owned item the prefix follows its state, with expired checked before claimed;
            // those two cases also switch to the claimed-or-expired layout.
            if(tvExpiryDate != null){
                String datePrefix = "";
                if(accountCliqqShopItem.isExpired()){
                    setContentView(R.layout.activity_claimed_or_expired);
                    datePrefix = "Expired on ";
                    datePrefix += DateUtils.displayGeneralDate(accountCliqqShopItem.getDateExpired());

                }
                else if(accountCliqqShopItem.isClaimed()){
                    setContentView(R.layout.activity_claimed_or_expired);
                    datePrefix = "Claimed on ";
                    datePrefix += DateUtils.displayGeneralDate(accountCliqqShopItem.getClaimDate());
                }
                else{
                    datePrefix = "Claim until ";
                    datePrefix += DateUtils.displayGeneralDate(accountCliqqShopItem.getDateExpired());
                }
                tvExpiryDate.setText(datePrefix);
            }
        }

        TextView tvFineprint = findViewById(R.id.tv_fineprint);
        TextView RedeemItemAgain = findViewById(R.id.tv_redeem_item_again);
        // If the fineprint is empty, then don't display
        if( (reward != null) && (fineprintLayout != null) &&
                (reward.getFineprint() == null || reward.getFineprint().isEmpty())) {
            fineprintLayout.setVisibility(View.GONE);
        }
        else if(tvFineprint != null) {

            // Owned items show a fixed non-returnable notice instead of the item's own fine print.
            if(accountCliqqShopItem != null) {
                tvFineprint.setText(R.string.non_returnable);
            }
            else{
                String originalFineprint = reward.getFineprint();
                tvFineprint.setText(originalFineprint);

                String code = reward.getCode();
                // The first link points to the shop's front page and the second to this item's
                // product page, built from its code; both carry fixed campaign parameters.
                Uri cliqqShop = Uri.parse("https://shop.example/?utm_source=cliqq-app&utm_medium=android&utm_campaign=cliqq-shop");
                Uri cliqqShopProductURL = Uri.parse("https://shop.example/product/" + code +
                        "/?utm_source=cliqq-app&utm_medium=android&utm_campaign=cliqq-shop");
                String textDescription = "<br>For more items, visit <a href=\"" + cliqqShop +
                        "\">shop.example</a>" +
                        "<br>Not enough points to buy this item? Go to <a href=\"" +
                        cliqqShopProductURL + "\">shop.example/product/" + code + "</a>";

                // Newlines become <br> because Html.fromHtml collapses plain line breaks; this
                // replaces the plain text set just above.
                tvFineprint.setText(Html.fromHtml(originalFineprint.replaceAll("\n","<br>")));
                RedeemItemAgain.setLinksClickable(true);
                // setTextViewHTML replaces each link's URL span with a click handler that opens
                // the in-app catalog page and logs analytics events.
                setTextViewHTML(RedeemItemAgain, textDescription);
            }

        }
    }

    /**
     * Overwrites labels on the in-progress order layout with fixed pickup-time and contact text.
     * onCreate runs it after InitializeProgressBar, which binds the same view fields; the four
     * text views must exist in the layout, as only the title is null-checked.
     */
    private void InitializeDisplayValues(){
        btnStoreLocator = findViewById(R.id.btn_storeLocator);
        fineprintLayout = findViewById(R.id.layout_fineprint);
        descriptionLayout = findViewById(R.id.layout_description);
        storeLocatorLayout = findViewById(R.id.layout_store_locator);

        TextView tvCostLabel = findViewById(R.id.tv_costLabel);
        TextView tvSubtitle = findViewById(R.id.tv_subtitle);
        TextView tvFineprintLabel = findViewById(R.id.tv_fineprintLabel);
        TextView tvFineprint = findViewById(R.id.tv_fineprint);

        AutofitTextView tvTitle = findViewById(R.id.tv_title);

        TagHandler mTagHandler = new TagHandler();
        if(tvTitle != null){
            try {
                if (reward != null) {
                    tvTitle.setText(StringUtils.fromHtml(reward.getTitle(), mTagHandler));
                }
            } catch (Exception e) {
                if (reward != null) {
                    tvTitle.setText(reward.getTitle());
                }
            }
        }

        // The cost label slot is reused as a fine-print heading and the subtitle as the
        // pickup-time note.
        tvCostLabel.setText("Fine print:");
        tvSubtitle.setText("Item will be ready for pick up in the chosen store in:" + "\n" +
                "\u2022 3-5 Days (Metro Manila)" + "\n" +
                "\u2022 5-7 Days (Major Luzon Provinces)"
        );

        tvFineprintLabel.setText("Important:");
        String htmlString="For any concerns, kindly send an email to our customer service team " +
                "at <font color='#3981d7'>support@shop.example</font>.";
        // The font tag colors the contact address; StringUtils.fromHtml turns the markup into
        // styled text.
        tvFineprint.setText(StringUtils.fromHtml(htmlString));
    }

    /**
     * Sets up the in-progress order screen. The intent must carry extras, since requireNonNull
     * throws otherwise; a missing "isHistory" reads as false and selects the live-tracking branch.
     */
    private void InitializeProgressBar(){
        btnStoreLocator = findViewById(R.id.btn_storeLocator);
        btnStoreLocator.setVisibility(View.VISIBLE);
        fineprintLayout = findViewById(R.id.layout_fineprint);
        descriptionLayout = findViewById(R.id.layout_description);
        storeLocatorLayout = findViewById(R.id.layout_store_locator);

        View viewProgressBar = findViewById(R.id.iv_progress_bar_full);
        TextView tvredeemItemAgain= findViewById(R.id.tv_redeem_item_again);


        Bundle passedCSInfo = Objects.requireNonNull(getIntent().getExtras());
        boolean isHistory = passedCSInfo.getBoolean("isHistory");

        // Both navigation actions finish this activity after starting the next screen, so Back
        // does not return here.
        btnStoreLocator.setText("BACK TO HOME");
        btnStoreLocator.setOnClickListener( view -> {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        });
        tvredeemItemAgain.setClickable(true);
        tvredeemItemAgain.setOnClickListener(view -> {
            Intent intent = new Intent(this, RewardsCatalogActivity.class);
            startActivity(intent);
            finish();
        });
        // Live branch: the tracker shows every step done, followed by the cost, the cash part and
        // the current points balance.
        if(!isHistory) {
            // viewProgressBar might be null so we need to handle this accordingly
            if (viewProgressBar != null) {
                TextView tvExpiryDate = findViewById(R.id.tv_expiryDate);
                tvExpiryDate.setVisibility(View.GONE);
                ImageView ivStepOne = findViewById(R.id.iv_step_one);
                ImageView ivStepTwo = findViewById(R.id.iv_step_two);
                ImageView ivStepThree = findViewById(R.id.iv_step_three);
                ImageView ivStepFour = findViewById(R.id.iv_step_four);
                ImageView ivOneTwo = findViewById(R.id.iv_one_two);
                ImageView ivTwoThree = findViewById(R.id.iv_two_three);
                ImageView ivThreeFour = findViewById(R.id.iv_three_four);
                // All four steps get a check icon and all three connectors a bar.
                ivStepOne.setBackgroundResource(R.drawable.iv_green_check);
                ivStepTwo.setBackgroundResource(R.drawable.iv_green_check);
                ivStepThree.setBackgroundResource(R.drawable.iv_green_check);
                ivStepFour.setBackgroundResource(R.drawable.iv_green_check);
                ivOneTwo.setBackgroundResource(R.drawable.iv_green_bar);
                ivTwoThree.setBackgroundResource(R.drawable.iv_green_bar);
                ivThreeFour.setBackgroundResource(R.drawable.iv_green_bar);
            }

            TextView tvCostAmount = findViewById(R.id.tv_cost_amount);
            TextView tvRemainingAmount = findViewById(R.id.tv_remainingAmount);
            TextView tvUpdatedBalance = findViewById(R.id.tv_updatedBalance);

            // Costs are filled only when a price list exists; initializeCSCosts runs first, then
            // currency and points cost are read.
            if (reward.getPriceList() != null) {
                reward.initializeCSCosts();
                String costCurrency = reward.getCurrency();
                java.math.BigDecimal amountCost = reward.getPointsCost();
                // Plural only above one: 1 gives "1 Point", 2 gives "2 Points", 0 gives "0 Point".
                String pluralize = (amountCost.compareTo(java.math.BigDecimal.ONE) > 0) ? ("s") : "";
                String costAmount = BalanceUtils.displaySpecific(amountCost);


                tvCostAmount.setText(costAmount + " Point" + pluralize);
                if ("MAXLPTS".equals(costCurrency)) {
                    // For MAXLPTS the remaining cash string is parsed as a double, so it must be
                    // numeric; e.g. "25.5" is formatted by displaySpecific as 25.5 after a "₱"
                    // prefix. Other currencies show "0.0".
                    tvRemainingAmount.setText(" ₱ " + BalanceUtils.displaySpecific(BigDecimal.valueOf(Double.parseDouble(reward.getRemainingCash()))));
                }else{
                    tvRemainingAmount.setText("0.0");
                }
            }

            // If the helper is closed the exception is printed, helper stays null and is still
            // passed to Rewards.getTotalPoints.
            DatabaseHelper helper = null;
            try {
                helper = getHelper();
            } catch (ClosedDatabaseHelperException e) {
                e.printStackTrace();
            }
            java.math.BigDecimal updatedPoints = Rewards.getTotalPoints(helper);

            // A null total is shown as -1, which reads "-1 Point" because it is not above one; a
            // non-null total is used unchanged.
            if (updatedPoints == null) {
                updatedPoints = new java.math.BigDecimal(-1);
            } else {
                updatedPoints = updatedPoints.subtract(java.math.BigDecimal.ZERO);
            }

            String pluralize = (updatedPoints.compareTo(java.math.BigDecimal.ONE) > 0) ? ("s") : "";
            String strUpdatedPoints = BalanceUtils.displaySpecific(updatedPoints);
            tvUpdatedBalance.setText(strUpdatedPoints + " Point" + pluralize );

        }
        else{
            // History branch: hides the balance, dashed divider, progress bar and date, then shows
            // a status badge for pickup items; the layout must contain the progress bar here, as
            // it is not null-checked in this branch.
            TextView tvExpiryDateLabel = findViewById(R.id.tv_expiryDate);
            TextView tvCurrentStatus = findViewById(R.id.tv_status_detail);
            TextView tvUpdatedBalanceLabel = findViewById(R.id.tv_remaining_points_label);
            TextView tvUpdatedBalance = findViewById(R.id.tv_updatedBalance);
            ImageView ivCostLayout = findViewById(R.id.iv_dash_dotted);

            tvUpdatedBalanceLabel.setVisibility(View.GONE);
            tvUpdatedBalance.setVisibility(View.GONE);
            ivCostLayout.setVisibility(View.GONE);
            viewProgressBar.setVisibility(View.GONE);
            tvExpiryDateLabel.setVisibility(View.GONE);

            // accountCliqqShopItem is dereferenced here, so this branch needs it set; onCreate
            // reaches this method only when it is.
            if(accountCliqqShopItem.isForPickup()){ // Change the tracker to FOR PICK UP
                tvCurrentStatus.setText("FOR PICK UP");
                tvCurrentStatus.setTextColor(getResources().getColor(R.color.seven_eleven_orange));
                tvCurrentStatus.setBackgroundResource(R.drawable.status_for_pick_up);
                tvExpiryDateLabel.setVisibility(View.VISIBLE);
                if (accountCliqqShopItem == null) {
                    String availableFrom = DateUtils.displayGeneralDate(reward.getDateLaunched());
                    String availableUntil = DateUtils.displayGeneralDate(reward.getDisplayUntil());
                    if ((availableFrom != null) && !availableFrom.isEmpty() &&
                            (availableUntil != null) && !availableUntil.isEmpty()) {
                        tvExpiryDateLabel.setText(availableFrom + " to " + availableUntil);
                    } else if ((availableUntil != null) && !availableUntil.isEmpty()) {
                        tvExpiryDateLabel.setText("Available until " + availableUntil);
                    } else {
                        tvExpiryDateLabel.setText("");
                    }
                } else {
                    // Expired is checked before claimed; each of those two cases swaps in the
                    // claimed-or-expired layout before the date text is set.
                    if (accountCliqqShopItem.isExpired()) {

                        setContentView(R.layout.activity_claimed_or_expired);
                        String datePrefix = "Expired on ";
                        datePrefix += DateUtils.displayGeneralDate(accountCliqqShopItem.getDateExpired());
                        tvCurrentStatus.setText("EXPIRED");
                        tvCurrentStatus.setTextColor(getResources().getColor(R.color.expired_black));
                        tvCurrentStatus.setBackgroundResource(R.drawable.status_circular_expired);
                        tvExpiryDateLabel.setText(datePrefix);
                    } else if (accountCliqqShopItem.isClaimed()) {

                        setContentView(R.layout.activity_claimed_or_expired);
                        String datePrefix = "Claimed on ";
                        datePrefix += DateUtils.displayGeneralDate(accountCliqqShopItem.getClaimDate());
                        tvExpiryDateLabel.setText(datePrefix);
                    } else {

                        String datePrefix = "Claim until ";
                        datePrefix += DateUtils.displayGeneralDate(accountCliqqShopItem.getDateExpired());
                        tvExpiryDateLabel.setText(datePrefix);
                    }
                }

            }

            TextView tvCostAmount = findViewById(R.id.tv_cost_amount);
            TextView tvRemainingAmount = findViewById(R.id.tv_remainingAmount);

            if (reward.getPriceList() != null) {
                reward.initializeCSCosts();
                String costCurrency = reward.getCurrency();
                java.math.BigDecimal amountCost = reward.getPointsCost();
                String pluralize = (amountCost.compareTo(java.math.BigDecimal.ONE) > 0) ? ("s") : "";
                // This branch formats with BalanceUtils.display, whereas the live branch uses
                // displaySpecific.
                String costAmount = BalanceUtils.display(amountCost);
                tvCostAmount.setText(costAmount + " Point" + pluralize);

                if ("MAXLPTS".equals(costCurrency)) {
                    tvRemainingAmount.setText(" ₱ " + BalanceUtils.displaySpecific(BigDecimal.valueOf(Double.parseDouble(reward.getRemainingCash()))));
                }else{
                    tvRemainingAmount.setText("0.0");
                }
            }

            DatabaseHelper helper = null;
            try {
                helper = getHelper();
            } catch (ClosedDatabaseHelperException e) {
                e.printStackTrace();
            }
            java.math.BigDecimal updatedPoints = Rewards.getTotalPoints(helper);

            if (updatedPoints == null) {
                updatedPoints = new java.math.BigDecimal(-1);
            } else {
                updatedPoints = updatedPoints.subtract(java.math.BigDecimal.ZERO);
            }

            String strUpdatedPoints = BalanceUtils.display(updatedPoints);
            String pluralize = (updatedPoints.compareTo(java.math.BigDecimal.ONE) > 0) ? ("s") : "";
            tvUpdatedBalance.setText(strUpdatedPoints + " Point"+ pluralize);

            }
    }

    /**
     * Completes the claimed-or-expired layout after onCreate has set its status and date:
     * navigation actions, title and contact text. Of the layout fields it binds only
     * btnStoreLocator.
     */
    private void InitializeClaimedOrExpiredItem(){

        TextView tvRedeemItemAgain= findViewById(R.id.tv_redeem_item_again);
        btnStoreLocator = findViewById(R.id.btn_storeLocator);

        btnStoreLocator.setText("BACK TO HOME");
        btnStoreLocator.setOnClickListener( view -> {

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        });

        tvRedeemItemAgain.setClickable(true);
        tvRedeemItemAgain.setOnClickListener(view -> {

            Intent intent = new Intent(this, RewardsCatalogActivity.class);
            startActivity(intent);
            finish();
        });

        AutofitTextView tvTitle = findViewById(R.id.tv_title);

        TagHandler mTagHandler = new TagHandler();
        // The title fallback mirrors the other Initialize methods: raw text if HTML parsing
        // throws.
        try {
            if(tvTitle != null && reward != null) {
                tvTitle.setText(StringUtils.fromHtml(reward.getTitle(), mTagHandler));
            }
        } catch (Exception e) {
            if (tvTitle != null && reward != null) {
                tvTitle.setText(reward.getTitle());
            }
        }

        TextView tvFineprintLabel = findViewById(R.id.tv_fineprintLabel);
        TextView tvFineprint = findViewById(R.id.tv_fineprint);

        tvFineprintLabel.setText("Important:");
        String htmlString ="For any concerns, kindly send an email to our customer service team " +
                "at <font color='#3981d7'>support@shop.example</font>.";
        tvFineprint.setText(StringUtils.fromHtml(htmlString));
        }

    /**
     * Starts a background request to the shop site and returns at once; nothing here reads its
     * outcome beyond the status the task prints.
     */
    private void checkInternetConn(){

        CliqqShopDetailsActivity.checkInternetConnTask task = new checkInternetConnTask();
        task.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent data = getIntent();

        Serializable origAccountCliqqShopItem = data.getSerializableExtra("account_cliqq_shop_item");
        //If the current cliqqshop item is a redeemed or claimed one
        if(origAccountCliqqShopItem != null){
            accountCliqqShopItem = (AccountCliqqShopItem) origAccountCliqqShopItem;
        }else{
            // The catalog layout is set before reward is read so InitializeDisplayDefault can find
            // its views.
            setContentView(R.layout.activity_cs_rewards_details);
        }

        if(accountCliqqShopItem != null){
            reward = accountCliqqShopItem.getCliqqShopItem();
            if(accountCliqqShopItem.isClaimed() || accountCliqqShopItem.isExpired()){
                if(accountCliqqShopItem.isExpired()){
                    setContentView(R.layout.activity_claimed_or_expired);
                    TextView tvCurrentStatus = findViewById(R.id.tv_status_detail);
                    TextView tvExpiryDate = findViewById(R.id.tv_expiryDate);
                    tvCurrentStatus.setText("EXPIRED");
                    tvCurrentStatus.setTextColor(getResources().getColor(R.color.expired_black));
                    tvCurrentStatus.setBackgroundResource(R.drawable.status_circular_expired);
                    if( accountCliqqShopItem.getDateExpired() != null) {
                        String datePrefix = "Expired on ";
                        datePrefix += DateUtils.displayGeneralDate(accountCliqqShopItem.getDateExpired());
                        tvExpiryDate.setText(datePrefix);
                    }
                    else {
                        tvExpiryDate.setVisibility(View.GONE);
                    }
                }
                else if(accountCliqqShopItem.isClaimed()){
                    setContentView(R.layout.activity_claimed_or_expired);
                    TextView tvClaimedDate = findViewById(R.id.tv_expiryDate);
                    if(accountCliqqShopItem.getClaimDate() != null) {
                        String datePrefix = "Claimed on ";
                        datePrefix += DateUtils.displayGeneralDate(accountCliqqShopItem.getClaimDate());
                        tvClaimedDate.setText(datePrefix);
                    }
                    else {
                        tvClaimedDate.setVisibility(View.GONE);
                    }
                }

                InitializeClaimedOrExpiredItem();
            }
            else{
                setContentView(R.layout.activity_cs_redeem_reward_final_details);
                InitializeProgressBar();
                InitializeDisplayValues();
            }
        }
        else{

            reward = (CliqqShopItem) data.getSerializableExtra("reward");
            // A missing reward sends the user to the main screen and returns before the database
            // refresh and image code, both of which dereference it.
            if (reward == null) {
                Log.e(getClass().getSimpleName(), "NullPointerException. Reward was found to be null.");
                crashlytics.log(getClass().getSimpleName() + " - NullPointerException. Reward was found to be null, move user back to main activity.");
                MainActivity.start(this);
                return;
            }
            InitializeDisplayDefault();
        }

        // Refreshes reward and its required points in place from the local tables; any exception
        // is printed and ignored, leaving the values from the intent.
        DatabaseHelper dbHelper = null;
        try {
            dbHelper = getHelper();
            // pull the latest entry from db
            dbHelper.getDao(CliqqShopItem.class).refresh(reward);
            dbHelper.getDao(RequiredPoints.class).refresh(reward.getRequiredPoints());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the last setContentView call in onCreate.
        initializeAppBar(this);

        try {
            final NetworkImageView ivImage =  findViewById(R.id.iv_image);
            String rewardImageUrl = reward.getImageURL();
            // An empty URL is treated as none, so the default image shows and no enlarge listener
            // is attached.
            if (rewardImageUrl != null && rewardImageUrl.isEmpty())
                rewardImageUrl = null;

            if(ivImage != null) {
                ivImage.setImageUrl(rewardImageUrl, ImageCacheManager.getImageLoader());
                ivImage.setDefaultImageResId(R.drawable.redeem_default_rewards);
                ivImage.setErrorImageResId(R.drawable.redeem_default_rewards);

                if (rewardImageUrl != null) {
                    final String bigImageSrcUrl = rewardImageUrl;
                    // A tap opens a dialog with the full image; the isFinishing check keeps it
                    // from showing on a closing activity.
                    ivImage.setOnClickListener(view -> {
                        AlertDialog.Builder imgDialog = DialogUtils.createImageDialogBuilder(CliqqShopDetailsActivity.this, bigImageSrcUrl);
                        if (imgDialog != null && !isFinishing()) {
                            imgDialog.create().show();
                        }
                    });
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            crashlytics.log(e.getLocalizedMessage());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_news_info, menu);
        return true;

    }

    /**
     * Replaces this activity with a fresh instance started with the new Intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Update the current Intent that will be used by getIntent()
        setIntent(intent);

        // Call finish() method to remove this activity from the stack
        finish();

        // Now start the new Intent so that this page will be reloaded.
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(reward != null) {
            initializePricingAndDiscount(reward);
        }

        if (accountCliqqShopItem != null) {
            if (accountCliqqShopItem.getStatus() == AccountCliqqShopItem.Status.Available ||
                    accountCliqqShopItem.getStatus() == AccountCliqqShopItem.Status.In_Transit ) {
                initializeAvailableReward();
            } else if (!accountCliqqShopItem.isClaimed() && !accountCliqqShopItem.isExpired()) {
                initializeFinishedReward();
            }
            if(!accountCliqqShopItem.isClaimed() && !accountCliqqShopItem.isExpired()) {
                initializeAcquiredReward();
            }
        } else {
            if(reward != null){
                initializeAvailableReward();
                showStoreLocator();
            }
        }
    }

    /**
     * Shows the store locator section and sets the reference card visibility. From onResume it is
     * reached only for items neither claimed nor expired, so the card is shown there;
     * storeLocatorLayout must be bound.
     */
    private void initializeFinishedReward() {
        storeLocatorLayout.setVisibility(View.VISIBLE);
        View rlReferenceNumber = findViewById(R.id.card_referenceNumber);
        if (rlReferenceNumber != null) {
            if(accountCliqqShopItem.isExpired() || accountCliqqShopItem.isClaimed()) {
                rlReferenceNumber.setVisibility(View.GONE);
            }else {
                rlReferenceNumber.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Sets up the acquired-item view: reference card with tracking number, then the description
     * and fine-print sections.
     */
    private void initializeAcquiredReward() {

        if (storeLocatorLayout != null)
            storeLocatorLayout.setVisibility(View.VISIBLE);

        if(!accountCliqqShopItem.isClaimed() && !accountCliqqShopItem.isExpired()) {
            View rlReferenceNumber = findViewById(R.id.card_referenceNumber);
            if (rlReferenceNumber != null) {
                // This local shadows the field only inside this block; the description and
                // fine-print checks below read the field.
                CliqqShopItem reward = accountCliqqShopItem.getCliqqShopItem();
                if (reward != null) {
                    reward.initializeCSCosts();

                    String costCurrency = reward.getCurrency();

                    // Double.parseDouble throws on a null or non-numeric cash string, so MAXLPTS
                    // items need a numeric remaining cash here.
                    if ("MAXLPTS".equals(costCurrency)) {
                        // parsed but not displayed
                        Double.parseDouble(reward.getRemainingCash());
                    }
                }

                rlReferenceNumber.setVisibility(View.VISIBLE);

                TextView tvTrackingNumber = findViewById(R.id.tv_trackingNumber);
                TextView tvDivider = findViewById(R.id.tv_divider);
                TextView tvMatchCode = findViewById(R.id.tv_matchCode);
                TextView tvTrackingStatus = findViewById(R.id.tv_tracking_status);

                if (accountCliqqShopItem.getTrackingNumber() != null) {
                    String trackingNumber = accountCliqqShopItem.getTrackingNumber();
                    int length = trackingNumber.length();
                    // The match code is the last three characters, e.g. "AB12345" gives "345"; a
                    // tracking number shorter than three characters makes substring throw.
                    String lastThree = StringUtils.getLastThree(trackingNumber);
                    tvTrackingNumber.setText(trackingNumber);
                    // opens the tracking page of this order in the browser
                    tvTrackingNumber.setOnClickListener(view -> startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("http://tracking.example/" + trackingNumber))));
                    tvTrackingStatus.setText(lastThree);
                    tvMatchCode.setText(trackingNumber.substring(length - 3, length));
                    tvTrackingNumber.setVisibility(View.VISIBLE);
                    // Only the tracking number stays visible; the divider and match code are
                    // hidden after being filled.
                    tvDivider.setVisibility(View.GONE);
                    tvMatchCode.setVisibility(View.GONE);
                }
            }
        }

        View layoutReward = findViewById(R.id.layout_reward);
        if (layoutReward != null) {
            layoutReward.setVisibility(View.VISIBLE);
        }

        //Suppose no description is available, then hide the description
        if (reward != null) {
            // A null description or fine print is treated like an empty one, as in
            // initializeAvailableReward.
            if (reward.getDescription() == null || reward.getDescription().isEmpty()) {
                descriptionLayout.setVisibility(View.GONE);
            } else {
                descriptionLayout.setVisibility(View.VISIBLE);
            }
        } else {
            descriptionLayout.setVisibility(View.GONE);
        }

        //Suppose no fineprint details are available
        if (reward != null) {
            if (reward.getFineprint() == null || reward.getFineprint().isEmpty()) {
                fineprintLayout.setVisibility(View.GONE);
            } else {
                fineprintLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // With no reward the fine-print section is shown, whereas the description section is
            // hidden.
            fineprintLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the description section when the reward has no description; it never re-shows it, and
     * descriptionLayout must be bound.
     */
    private void initializeAvailableReward() {

        //Does this reward have a description?
        if(reward != null) {
            String description = reward.getDescription();
            if (description == null || description.isEmpty()) {
                descriptionLayout.setVisibility(View.GONE);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void initializePricingAndDiscount(CliqqShopItem reward) {

        TextView tvPointsRequired = findViewById(R.id.tv_pointsRequired);
        // "#.00" always prints two decimals with no forced leading digit: 12.5 gives "12.50", 0.5
        // gives ".50".
        DecimalFormat df = new DecimalFormat("#.00");
        String priceList = reward.getPriceList();
        String html ="";

        if (priceList != null) {

            java.math.BigDecimal costPoints;
            reward.initializeCSCosts();
            costPoints= reward.getPointsCost();



            // Zero or negative cost hides the view, yet a cash part may still be appended and set
            // on the hidden view.
            if (costPoints.compareTo(BigDecimal.ZERO) > 0) {
                String pluralize = (costPoints.compareTo(BigDecimal.ONE) <= 0) ? ("") : ("s");

                html += "<font color='#fc7f04'>" + BalanceUtils.display(costPoints) + " Point" + pluralize + "</font>";
            } else {
                tvPointsRequired.setVisibility(View.GONE);
            }

            final String costCurrency = reward.getCurrency();
            // Switching on a String throws NullPointerException when getCurrency returns null, so
            // priced items need a currency.
            switch (costCurrency) {
                case "MAXLPTS":
                    final double maxlptsResult = Double.parseDouble(reward.getRemainingCash());
                    String maxlpts_html = "<font color='#fc7f04'> + ₱ " + df.format(maxlptsResult) + "</font>";
                    // Cash is appended only when positive; e.g. a cash value of 20 appends " + ₱
                    // 20.00" after the points text.
                    if (maxlptsResult > 0) {
                        html += maxlpts_html;
                    }
                    break;
                default:
                    break;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
               tvPointsRequired.setText(StringUtils.fromHtml(html), TextView.BufferType.SPANNABLE);
            } else {
                tvPointsRequired.setText(StringUtils.fromHtml(html), TextView.BufferType.SPANNABLE);
            }
        } else {
            // Without a price list the cost comes from the account item's required points; catalog
            // items reach the outer else and hide the view.
            if (accountCliqqShopItem != null && accountCliqqShopItem.getCliqqShopItem()!= null) {
                java.math.BigDecimal currentCost ;
                CliqqShopItem reward2 = accountCliqqShopItem.getCliqqShopItem();
                if (reward2.getRequiredPoints() != null) {

                    currentCost= reward2.getRequiredPoints().getCurrentCost();

                    if (currentCost != null) {
                        // E.g. a current cost of 150 gives "150.00 Points"; 1 gives "1.00 Point".
                        String pluralize = (currentCost.compareTo(BigDecimal.ONE) <= 0) ? ("") : ("s");
                        html = "<font color='#fc7f04'>" + df.format(currentCost) + " Point" + pluralize + "</font>";
                        // The currency is read from the reward parameter, while the cash amount
                        // comes from the account item's shop item.
                        final String maxlptsCurrency = reward.getCurrency();
                        if ("MAXLPTS".equals(maxlptsCurrency)) {
                            final double maxlptsResult = Double.parseDouble(accountCliqqShopItem.getCliqqShopItem().getRemainingCash());
                            String maxlpts_html = "<font color='#fc7f04'> + ₱ " + df.format(maxlptsResult) + "</font>";
                            if (maxlptsResult > 0) {
                                html += " + " + maxlpts_html;
                            }
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            tvPointsRequired.setText(StringUtils.fromHtml(html), TextView.BufferType.SPANNABLE);
                        } else {
                            tvPointsRequired.setText(StringUtils.fromHtml(html), TextView.BufferType.SPANNABLE);
                        }
                    } else {
                        tvPointsRequired.setVisibility(View.GONE);
                    }

                } else tvPointsRequired.setVisibility(View.GONE);
            } else tvPointsRequired.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the store locator section and makes its button open the store locator with this reward
     * as the "data" extra. Any exception, such as from an unbound layout field, is recorded to
     * Crashlytics instead of crashing.
     */
    private void showStoreLocator() {
        try {
            storeLocatorLayout.setVisibility(View.VISIBLE);


            btnStoreLocator.setOnClickListener( view -> {
                Intent intent = new Intent(this, StoreLocatorActivity.class);
                intent.putExtra("data", reward);
                startActivity(intent);
            });
        } catch (Exception e) {
            crashlytics.recordException(e);
        }
    }

    /**
     * Sends a product-view event carrying the given name and price through
     * NetcoreUtils.trackEvent.
     */
    public void clevertapEventHandler(String productName, String price)
    {
        HashMap<String, Object> prodViewedAction = new HashMap<>();
        prodViewedAction.put("product_name", productName);
        prodViewedAction.put("price", price);
        new NetcoreUtils().trackEvent("App_Redemption_CS_ProductView", prodViewedAction);
    }

    /**
     * Swaps one URL span in strBuilder for a ClickableSpan over the same range and flags. The
     * span's URL is not read: every rewritten link logs a Firebase event, starts the connectivity
     * task, tracks a redirect event and opens webUrlActivity on the catalog page.
     */
    public void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span, final FirebaseAnalytics mFirebaseAnalytics) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Bundle eventProperties = new Bundle();
                eventProperties.putString(FirebaseAnalytics.Param.SCREEN_NAME, "CliqShopDetailsActivity");
                eventProperties.putString("source", "CLiQQ App");
                eventProperties.putString("medium", "android");
                mFirebaseAnalytics.logEvent("CLiQQ_Shop", eventProperties);

                NetcoreUtils nc = new NetcoreUtils();
                HashMap<String, Object> catalog = new HashMap<>();

                catalog.put("source", "Catalog");
                checkInternetConn();
                nc.trackEvent("App_PWARedirect", catalog);

                Intent intent = new Intent(getApplicationContext(), webUrlActivity.class);
                intent.putExtra("urlPath", "CLIQQ_SHOP_CATALOG");
                startActivity(intent);
            }
        };
        // The range and flags were read from the old span first, so the new span is added before
        // the old one is removed.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Renders html into text with each link rewritten by makeLinkClickable; each call also sets
     * the analytics user property to the cached mobile number.
     */
    public void setTextViewHTML(TextView text, String html) {

        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mFirebaseAnalytics.setUserProperty("user", CacheManager.getMobileNumber());

        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // getSpans returns an array, so removing spans inside the loop does not disturb the
        // iteration.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span , mFirebaseAnalytics);
        }
        text.setLinkTextColor(Color.BLUE);
        text.setText(strBuilder);

        // The movement method receives the raw html and the tracking objects and is set after the
        // text.
        text.setMovementMethod(TrackerMovementMethod.setup("CliqShopDetailsActivity",html,((CliqqApp) getApplication()).getDefaultTracker(),mFirebaseAnalytics, cleverTapAPI));
    }

    @Override
    public String getBarcodeData() {
        String code = "000000";
        if(accountCliqqShopItem != null)
            code = accountCliqqShopItem.getReferenceNumber();

        return code;
    }

    /**
     * A static nested task holds no reference to the activity; the private constructor limits
     * creation to code inside the enclosing class.
     */
    public static class checkInternetConnTask extends AsyncTask<Void, Void, Void> {
        private checkInternetConnTask() {
        }

        @Override
        public Void doInBackground(Void... voids) {

            URL url = null;
            int status = 0;
            try {
                url = new URL("https://shop.example/?utm_source=cliqq-app&utm_medium=android");
                HttpURLConnection urlc = (HttpURLConnection)url.openConnection();
                status = urlc.getResponseCode();
                System.out.println("INTERNET STATUS: " + status);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {

        }
    }
}
