/*
 * Shows the final confirmation screen for redeeming a shop item at a chosen store, then places the
 * order and hands off to the item's details screen. onCreate reads the item and optional promo
 * code from the intent and builds the cost breakdown, image, discounted price and store details.
 * The Continue button runs redeem(), which checks the network and the balance and opens a
 * confirmation dialog. Confirming runs redeemReward(), which resolves shop credentials and sends a
 * tender list. Its replies go to redeemListener; a 201 result leads to parseRedeemResponse, which
 * refreshes local data and opens the redeemed item.
 */
package com.soldevex.loyalty.screens.rewards;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.BlockedAccountException;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Exceptions.NoNetworkResponseException;
import com.soldevex.loyalty.Fragments.factory.FragmentBreakdownBuilder;
import com.soldevex.loyalty.Fragments.utils.FragmentStoreDetails;
import com.soldevex.loyalty.Listeners.RefreshAccountListener;
import com.soldevex.loyalty.Models.Lists.AccountCliqqShopItem;
import com.soldevex.loyalty.Models.Lists.CliqqShopItem;
import com.soldevex.loyalty.Models.RequiredPoints;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.Models.facade.Rewards;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.misc.StoreLocatorActivity;
import com.soldevex.loyalty.screens.utils.CliqqShopCredentials;
import com.soldevex.loyalty.screens.utils.DataActivity;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.StringUtils;
import com.soldevex.loyalty.tools.cache.ImageCacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.GetAccountRequest;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.AccountCliqqShopResponse;
import com.soldevex.loyalty.tools.httprequest.response.CliqqShopRedeemResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemCliqqShopActivity extends DataActivity implements View.OnClickListener {
    /**
     * Both buttons belong to this screen: btn_redeemReward is on the activity layout and is
     * relabelled "Continue" at the end of onCreate, while btn_confirm lives inside customDialog.
     */
    private Button btn_redeemReward, btn_confirm;
    /**
     * tv_availItem shows the cost sentence built in onCreate; tv_cancel and tv_dialog are looked
     * up in customDialog by initializeCustomDialog.
     */
    private TextView tv_availItem, tv_cancel, tv_dialog;
    /**
     * Read from the "data" extra in onCreate and used by every later step; each method that reads
     * its costs calls initializeCSCosts first.
     */
    private CliqqShopItem reward;
    /**
     * Stays null if getHelper throws ClosedDatabaseHelperException in onCreate; it is then passed
     * to Rewards.canPurchase and to RefreshAccountListener as is.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Null when the intent carries no "promoCode" extra; redeem() uses that to choose between the
     * promo wording and the points-and-cash wording.
     */
    private String promoCode;
    /**
     * A new dialog is created on each redeemReward call and is not cancelable, so it stays up
     * until a response, an error callback or a failed credential check dismisses it.
     */
    private ProgressDialog progressDialog;
    private RequiredPoints requiredPoints;
    /**
     * Built once in onCreate and reused; showCustomDialog only changes its text and rebinds its
     * two click listeners.
     */
    private Dialog customDialog;

    /**
     * Shared by all instances and used to log the message of a ClosedDatabaseHelperException.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Marks steps one and two as done and step three as current, with both connecting bars green.
     * It does nothing when the layout has no activity_progress view.
     */
    private void InitializeProgressBar() {
        View activityProgress = findViewById(R.id.activity_progress);
        if (activityProgress != null) {
            ImageView ivStepOne = (ImageView) findViewById(R.id.iv_step_one);
            ImageView ivStepTwo = (ImageView) findViewById(R.id.iv_step_two);
            ImageView ivStepThree = (ImageView) findViewById(R.id.iv_step_three);
            ImageView viewOneTwo = (ImageView) findViewById(R.id.iv_one_two);
            ImageView viewTwoThree = (ImageView) findViewById(R.id.iv_two_three);

            ivStepOne.setBackgroundResource(R.drawable.iv_green_check);
            ivStepTwo.setBackgroundResource(R.drawable.iv_green_check);
            ivStepThree.setBackgroundResource(R.drawable.iv_green_current);
            viewOneTwo.setBackgroundResource(R.drawable.iv_green_bar);
            viewTwoThree.setBackgroundResource(R.drawable.iv_green_bar);
        }
    }

    private void initializeCustomDialog(){
        // Created here rather than per click, so btn_confirm, tv_cancel and tv_dialog are non-null
        // by the time showCustomDialog runs.
        customDialog = new Dialog(this);
        customDialog.setContentView(R.layout.custom_dialog_box_for_cliqq_ui_v3);
        btn_confirm = customDialog.findViewById(R.id.btn_custom_dialog_confirmation);
        tv_cancel = customDialog.findViewById(R.id.tv_custom_dialog_cancel);
        tv_dialog = customDialog.findViewById(R.id.tv_custom_dialog_question);
        btn_confirm.setText("PLACE ORDER");
    }

    /**
     * Parses the Redeem CS Response data
     * @param resp
     */
    private void parseRedeemResponse(CliqqShopRedeemResponse resp) {
        // Runs on a successful redeem. It sends the tracking event, re-fetches the account's shop
        // items into the database, shows a success dialog and refreshes the account details.
        reward.initializeCSCosts();

        String currency  = reward.getCurrency();

        BigDecimal PointsCost = reward.getPointsCost();

        BalanceUtils.display(PointsCost);

        String pesoDialog = "";

        // Picks the closing words of the success message. MAXLPTS with remaining cash of 50 gives
        // " to pay and claim it."; a remaining cash of 0, or any other currency, gives " to claim
        // it.".
        if("MAXLPTS".equals(currency)){
            double pesoCost = Double.parseDouble(reward.getRemainingCash());

            if(pesoCost > 0){
                BalanceUtils.displayCash(BigDecimal.valueOf(pesoCost));
                pesoDialog = " to pay and claim it.";
            } else {
                pesoDialog = " to claim it.";
            }
        } else {
            pesoDialog = " to claim it.";
        }

        clevertapevents();

        try {
            // Stores the account's shop items through createOrUpdate so the claim-code lookup in
            // the dismiss handler can find the new item. The error listener is empty, so a failed
            // fetch leaves the table unchanged and the lookup may then find nothing.
            CliqqAPI.getInstance(getApplicationContext()).getAccountCliqqShop(getHelper(), new Response.Listener<AccountCliqqShopResponse>() {
                @Override
                public void onResponse(AccountCliqqShopResponse response) {
                    try {
                        response.createOrUpdate(getHelper());
                    } catch (ClosedDatabaseHelperException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            },getApplicationContext());
        } catch (ClosedDatabaseHelperException e) {
            e.printStackTrace();
            crashlytics.log(e.getMessage());
        }

        // Example: title "Mug", store 1234 "Main St" and a cash balance due give "...at store 1234
        // - Main St to pay and claim it."
        String msg = "You have successfully redeemed " + reward.getTitle() + ". Present the barcode to your chosen branch at store " + reward.getStoreNumber() + " - " + reward.getStoreName() + pesoDialog;

        try {
            AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(this, "Successfully redeemed rewards", msg);

            // With no builder, or with the activity finishing, no dialog appears, so the dismiss
            // handler never runs and the details screen is not opened from here.
            if (builder != null && !isFinishing()) {
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The handler runs 400 ms after the user dismisses the dialog. It finishes
                        // this screen and opens the redeemed item's details when one is found.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(resp != null){
                                    try {
                                        finish();
                                        QueryBuilder<AccountCliqqShopItem, String> queryBuilder = getHelper().getAccountCliqqShopDao().queryBuilder();
                                        // Matches the cliqq_shop_item_id column against the claim
                                        // code of the redeem reply. When several rows match, only
                                        // the first is passed on.
                                        queryBuilder.where().eq("cliqq_shop_item_id", resp.claimCode);
                                        List<AccountCliqqShopItem> lstAccCSItems = queryBuilder.query();

                                        // An empty result skips navigation, so the activity just
                                        // finishes with no details screen.
                                        if(lstAccCSItems.size() > 0){
                                            Intent csIntent = new Intent(RedeemCliqqShopActivity.this, CliqqShopDetailsActivity.class);
                                            csIntent.putExtra("account_cliqq_shop_item", lstAccCSItems.get(0));
                                            startActivity(csIntent);
                                        }

                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, 400);
                    }
                }).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the success dialog is set up, whether or not it was shown, and refreshes the
        // account details through databaseHelper.
        RefreshAccountListener listener = new RefreshAccountListener(databaseHelper);
        CliqqAPI.getInstance(getApplicationContext()).getAccountDetails(listener, listener);
    }

    /**
     * Serves as both the success and error listener of the redeem request sent in redeemReward.
     */
    private final ResponseListenerAdapter<CliqqShopRedeemResponse> redeemListener = new ResponseListenerAdapter<CliqqShopRedeemResponse>() {
        @Override
        public void onReceiveResponse(CliqqShopRedeemResponse resp) {
            // The progress dialog is dismissed first so that any result dialog shown afterwards is
            // not left behind it.
            try {
                if(!isFinishing()){
                    if(progressDialog != null){
                        progressDialog.dismiss();
                    }
                }

                // Runs before any field of resp is read. An exception from it goes to the catch
                // blocks below, so neither the success branch nor the failure dialog runs.
                NoNetworkResponseException.validate(RedeemCliqqShopActivity.this, "Redeem Reward", resp);

                // The reply carries its outcome: 201 when the order is placed.
                if (resp.handle(RedeemCliqqShopActivity.this) && resp.status == 201) {
                    parseRedeemResponse(resp);
                } else {
                    // Reached when handle returns false or when the status is any value other than
                    // 201, such as 200. The server's own message is shown.
                    DialogUtils.displayDialog(RedeemCliqqShopActivity.this, "Redeem Reward failed", resp.message);
                }
            } catch (CliqqException e) {
                // A CliqqException also triggers an account details refresh before its dialog is
                // shown.
                RefreshAccountListener listener = new RefreshAccountListener(databaseHelper);
                CliqqAPI.getInstance(getApplicationContext()).getAccountDetails(listener, listener);

                DialogUtils.displayDialog(RedeemCliqqShopActivity.this, e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceiveErrorResponse(VolleyError error) {
            if(!isFinishing()){
                if(progressDialog != null){
                    progressDialog.dismiss();
                }
            }

            try {
                if (error instanceof CliqqVolleyError) {
                    CliqqVolleyError e = (CliqqVolleyError) error;
                    String msg = e.getDialogMessage();

                    // The contains checks are case sensitive. A 401 status counts as blocked even
                    // when the message is null, as does a message such as "Account BLOCKED" with
                    // any status.
                    if((msg != null && (msg.contains("BLOCKED")
                            || msg.contains("authentication")))
                            || 401 == e.getResponseStatus()){
                        // The exception is thrown inside this try, so it is handled by one of the
                        // catch blocks below rather than leaving the callback.
                        throw new BlockedAccountException(RedeemCliqqShopActivity.this);
                    } else {
                        if(!isFinishing()){
                            DialogUtils.displayDialog(RedeemCliqqShopActivity.this, e);
                        }
                    }
                } else {
                    if(!isFinishing()){
                        // Errors that are not CliqqVolleyError carry no usable message, so a fixed
                        // text is shown instead.
                        DialogUtils.displayDialog(RedeemCliqqShopActivity.this, "Redeem Reward failed", "For some reason, an error occurred while processing your transaction. ");
                    }
                }
            } catch (CliqqException e) {
                if(!isFinishing()){
                    DialogUtils.displayDialog(RedeemCliqqShopActivity.this, e);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Displays the dialog that allows a user to confirm or reject the action he/she chose
     * @param msg
     */
    private void showCustomDialog(String msg){
        // Each call replaces both click listeners, so only the latest confirmation is acted on.
        // Confirming starts redeemReward before the dialog closes.
        tv_dialog.setText(msg);

        btn_confirm.setOnClickListener(view -> {
            redeemReward();
            customDialog.dismiss();
        });

        tv_cancel.setOnClickListener(view -> {
            customDialog.dismiss();
        });

        if(customDialog != null && !this.isFinishing()){
            customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            customDialog.show();
        }
    }

    public void clevertapEventHandler(String reward_name, String code){
        // Sends the item name and the formatted cost string, not a numeric price, under the
        // "price" key of the App_Redemption_CS_Complete event.
        HashMap<String, Object> prodViewedAction = new HashMap<String, Object>();
        prodViewedAction.put("product_name",reward_name);
        prodViewedAction.put("price",code);

        NetcoreUtils nct = new NetcoreUtils();
        nct.trackEvent("App_Redemption_CS_Complete", prodViewedAction);

    }
    public void clevertapevents(){
        // Sends nothing when the item has no price list. Unlike redeem(), the MAXLPTS branch
        // always appends the cash part, even when the remaining cash is 0.
        String event_price = "";
        if(reward.getPriceList() != null) {
            reward.initializeCSCosts();

            String currency = reward.getCurrency();

            BigDecimal PointsCost = reward.getPointsCost();

            int compared = PointsCost.compareTo(BigDecimal.ONE);

            String pesoCost = "";
            String ptsSuffix = "";
            String pointCost = "";

            // Plural only when the cost is above one: 1 gives "1 Point", 0.5 gives "0.5 Point" and
            // 2 gives "2 Points", with the digits formatted by BalanceUtils.display.
            ptsSuffix = compared > 0? "s": "";
            pointCost = BalanceUtils.display(PointsCost) + " Point" + ptsSuffix;

            if("MAXLPTS".equals(currency)){
                double rawPesoCost = Double.parseDouble(reward.getRemainingCash());
                pesoCost = BalanceUtils.displaySpecific(BigDecimal.valueOf(rawPesoCost));

                event_price = pointCost + " + ₱ " + pesoCost;
            } else {
                event_price = pointCost;
            }

            clevertapEventHandler(reward.getTitle(), event_price);

        }
    }

    @Override
    public void onBackPressed() {
        // Back returns to the store locator with the same item instead of popping the back stack,
        // then closes this screen.
        Intent resetIntent = new Intent(this, StoreLocatorActivity.class);
        resetIntent.putExtra("data", reward);
        startActivity(resetIntent);

        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels requests of the GetAccountRequest class through CliqqAPI whenever this screen
        // stops.
        CliqqAPI.cancel(GetAccountRequest.class, getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cs_redeem_reward);

        initializeAppBar(this);
        initializeCustomDialog();
        InitializeProgressBar();

        Intent intent = getIntent();
        // The "data" extra must hold a CliqqShopItem. Without it, reward is null and the next line
        // throws before the screen is built.
        reward = (CliqqShopItem) intent.getSerializableExtra("data");
        promoCode = intent.getStringExtra("promoCode");
        requiredPoints = reward.getRequiredPoints();

        try {
            databaseHelper = getHelper();
        } catch (ClosedDatabaseHelperException e) {
            e.printStackTrace();
            crashlytics.log(e.getMessage());
        }

        AutofitTextView tvTitle = (AutofitTextView) findViewById(R.id.tv_title);
        if (tvTitle != null) {
            tvTitle.setText(StringUtils.fromHtml(reward.getTitle()));
        }

        btn_redeemReward = (Button) findViewById(R.id.btn_redeemReward);
        tv_availItem     = (TextView) findViewById(R.id.tv_availItem);

        if (btn_redeemReward != null) {
            btn_redeemReward.setOnClickListener(this);
        }

        // Any exception from here on skips builder.build, so the cost breakdown fragment is not
        // added, while the rest of onCreate still runs.
        try {
            FragmentBreakdownBuilder builder = FragmentBreakdownBuilder.create();
            Balance.BaseType type = requiredPoints.getBaseType();

            // The label is "Points" for rewards_card and "Promo" for promo; any other base type
            // uses the name of the required points.
            boolean isRewardsCard = type.equals(Balance.BaseType.rewards_card);
            boolean isPromoCard = type.equals(Balance.BaseType.promo);

            if (isRewardsCard) {
                builder.setType("Points");
            } else if(isPromoCard){
                builder.setType("Promo");
            } else {
                builder.setType(requiredPoints.getName());
            }

            if(reward.getPriceList() != null){
                reward.initializeCSCosts();

                BigDecimal PointsCost = reward.getPointsCost();
                // It holds the same value as PointsCost and is what the breakdown and the orange
                // points text show.
                BigDecimal adjustedPoints = PointsCost;

                String currency = reward.getCurrency();
                boolean usePesos = false;
                String pesoCost = "";
                String ptsSuffix = "";
                String pointCost = "";

                if("MAXLPTS".equals(currency)){
                    usePesos = true;
                    double rawPesoCost = Double.parseDouble(reward.getRemainingCash());
                    pesoCost = BalanceUtils.displaySpecific(BigDecimal.valueOf(rawPesoCost));

                    // A remaining cash amount below one peso, for example 0.50, is blanked. That
                    // hides it both in the sentence and in the breakdown row.
                    if(rawPesoCost < 1.0){
                        pesoCost = "";
                    }
                }

                // A zero or negative points cost uses a fixed sentence. Note that this wording
                // says "point(s)", unlike the orange text, which uses "point" or "points".
                if(PointsCost.compareTo(BigDecimal.ZERO) > 0){
                    int compared = PointsCost.compareTo(BigDecimal.ONE);

                    ptsSuffix = compared > 0? "s": "";
                    pointCost = "<font color='#fc7f04'>" + BalanceUtils.display(adjustedPoints) + " point" + ptsSuffix + "</font>";
                    if("MAXLPTS".equals(currency)){
                        tv_availItem.setText(StringUtils.fromHtml("Avail this item for " + pointCost + " and ₱ " + pesoCost+ "."));
                    } else {
                        tv_availItem.setText(StringUtils.fromHtml("Avail this item for " + pointCost + " and ₱ 0.00."));
                    }
                } else {
                    tv_availItem.setText("Avail this item for 0 point(s) and ₱ 00.00");
                }

                // pesoCost may be empty here, either because the currency is not MAXLPTS or
                // because the cash is below one. usePesos is true only for MAXLPTS.
                builder.addCostCliqqShop("POINTS TO USE", BalanceUtils.displaySpecific(adjustedPoints), pesoCost, usePesos);
            }

            builder.build(getSupportFragmentManager());
        } catch (Exception e) {
            e.printStackTrace();
        }

        NetworkImageView ivImage = (NetworkImageView) findViewById(R.id.iv_image);
        // An empty URL becomes null, so the default image shows and no tap-to-enlarge listener is
        // set. A null URL stays null; any other value is used as given.
        String urlPath = reward.getImageURL() != null && reward.getImageURL().isEmpty() ? null : reward.getImageURL();

        if (ivImage != null) {
            ivImage.setImageUrl(urlPath, ImageCacheManager.getImageLoader());
            ivImage.setDefaultImageResId(R.drawable.redeem_default_rewards);
            ivImage.setErrorImageResId(R.drawable.redeem_default_rewards);

            if(urlPath != null){
                ivImage.setOnClickListener(view -> {
                    AlertDialog.Builder builder = DialogUtils.createImageDialogBuilder(RedeemCliqqShopActivity.this, urlPath);
                    if (builder != null) {
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }
        }

        // display discounted price
        TextView tvDiscountedPrice = (TextView) findViewById(R.id.tv_discountedPrice);
        View layoutDiscountedPrice = findViewById(R.id.layout_discountedPrice);
        BigDecimal discountedPrice = null;

        // The discounted-price row is shown only when the reduced peso cost is present and not
        // zero. For example, 0.00 hides it and 25.00 shows "25.00" as formatted by
        // displaySpecific.
        if (requiredPoints != null) {
            discountedPrice = requiredPoints.getReducedPesoCost();

            if (tvDiscountedPrice != null && discountedPrice != null && discountedPrice.compareTo(BigDecimal.ZERO) != 0) {
                tvDiscountedPrice.setText(BalanceUtils.displaySpecific(discountedPrice));
                if (layoutDiscountedPrice != null) {
                    layoutDiscountedPrice.setVisibility(View.VISIBLE);
                }
            } else {
                if (layoutDiscountedPrice != null) {
                    layoutDiscountedPrice.setVisibility(View.GONE);
                }
            }
        } else {
            layoutDiscountedPrice.setVisibility(View.GONE);
        }

        FragmentStoreDetails fragmentStoreDetails = new FragmentStoreDetails();
        // Builds the store label as "name - number", with the address on the next line, for the
        // store details fragment.
        String storeDetailString = reward.getStoreName() + " - " + reward.getStoreNumber()
                + "\r\n" + reward.getStoreAddress();
        fragmentStoreDetails.setStoreDetails(storeDetailString);

        // Tapping the store details goes back to the store locator to pick another branch, and
        // closes this screen.
        fragmentStoreDetails.setOnClickListener(view -> {
            Intent intent1 = new Intent(RedeemCliqqShopActivity.this, StoreLocatorActivity.class);
            intent1.putExtra("data", reward);
            startActivity(intent1);

            finish();
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_store_details, fragmentStoreDetails);
        // commitAllowingStateLoss lets the fragment be added even if the state has already been
        // saved, at the cost of the transaction possibly being lost.
        fragmentTransaction.commitAllowingStateLoss();

        btn_redeemReward.setText("Continue");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflate = getMenuInflater();
        inflate.inflate(R.menu.menu_give_reward, menu);
        MenuItem redeem = menu.findItem(R.id.menu_redeem);
        // The redeem menu entry is hidden, so the Continue button is the visible way into
        // redeem().
        redeem.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_redeem) {
            redeem();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Checks if a user is able to redeem or avail a reward.
     */
    private void redeem() {
        try {
            // The network check runs before any balance check. A CliqqException from it, or from
            // the steps below, is shown by the handler at the end.
            CliqqApp.ensureNetworkIsAvailable(this, "REDEEM REWARD");
            if (Rewards.canPurchase(databaseHelper, reward)) {
                // With a promo code, the confirmation names the code and the store but no cost.
                if (promoCode != null) {
                    showCustomDialog("Are you sure you want to redeem " + reward.getTitle() + " using promo code \"" + promoCode
                           + "\" at " + reward.getStoreNumber() + " - " + reward.getStoreName());
                } else {

                    // Without a price list, no confirmation dialog is opened on this path.
                    if(reward.getPriceList() != null){
                        reward.initializeCSCosts();

                        String currency = reward.getCurrency();

                        BigDecimal PointsCost = reward.getPointsCost();

                        int compared = PointsCost.compareTo(BigDecimal.ONE);

                        String pesoCost = "";
                        String ptsSuffix = "";
                        String pointCost = "";

                        ptsSuffix = compared > 0? "s": "";
                        pointCost = BalanceUtils.display(PointsCost) + " Point" + ptsSuffix;

                        if("MAXLPTS".equals(currency)){
                            double rawPesoCost = Double.parseDouble(reward.getRemainingCash());
                            pesoCost = BalanceUtils.displaySpecific(BigDecimal.valueOf(rawPesoCost));

                            // The cash part is added only when the remaining cash is above zero.
                            // For example, 100 points with 0 cash reads "100 Points", and with 20
                            // cash reads "100 Points + ₱ 20.00", as formatted by displaySpecific.
                            if(rawPesoCost > 0){
                                pointCost = pointCost + " + ₱ " + pesoCost;
                            }
                        }

                        showCustomDialog("Are you sure you want to redeem " + reward.getTitle()
                                + " for " + pointCost + " at "
                                + reward.getStoreNumber() + " - " + reward.getStoreName() + "?");

                    }
                }
            } else {
                // Shown when Rewards.canPurchase returns false. Example: a cost of 2 gives "You
                // need 2 Points.".
                reward.initializeCSCosts();

                BigDecimal PointsCost = reward.getPointsCost();

                int compared = PointsCost.compareTo(BigDecimal.ONE);

                String ptsSuffix = "";
                String pointCost = "";

                ptsSuffix = compared > 0? "s": "";
                pointCost = BalanceUtils.display(PointsCost) + " Point" + ptsSuffix;

                String message = "You do not have enough points to redeem this reward. You need " + pointCost + ".";

                try {
                    Dialog dialog = DialogUtils.createInfoDialog(this, "Redeem reward failed", message);

                    if (dialog != null && !isFinishing()) {
                        dialog.show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        } catch (CliqqException e) {
            DialogUtils.displayDialog(this, e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redeem the recent reward that the user displayed.
     */
    private void redeemReward() {
        try {
            if (reward != null) {
                // The code, branch and expiry are read before the asynchronous credential step,
                // and those values are what the request sends.
                String itemCode = reward.getCode();

                String branch = reward.getStoreNumber();
                Date expiry = reward.getDateExpired();

                progressDialog = new ProgressDialog(RedeemCliqqShopActivity.this);
                progressDialog.setTitle("Redeeming a reward");
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);

                if(!isFinishing()) {
                    progressDialog.show();
                }

                try {
                    // The redeem request is sent only after credentials resolve to true. Every
                    // other outcome on this path dismisses the progress dialog and shows an error.
                    CliqqShopCredentials.doCliqqShopActivity(getHelper(), new CliqqShopCredentials.OnCredentialsResolver() {
                        @Override
                        public void onResolved(boolean result) {
                            if (result) {
                                // With no price list, no request is sent; the progress dialog
                                // is dismissed and an error dialog is shown.
                                if(reward.getPriceList() != null){
                                    try {
                                        reward.initializeCSCosts();

                                        String currency = reward.getCurrency();

                                        BigDecimal PointsCost = reward.getPointsCost();

                                        boolean isTenderList = false;

                                        // The tender list always starts with a POINTS entry.
                                        // MAXLPTS items add a CASH entry for the remaining cash
                                        // and set isTenderList, which is passed to
                                        // redeemCliqqShopReward together with a quantity of 1.
                                        JSONArray jsonArray = new JSONArray();
                                        JSONObject jsonPoints = new JSONObject();

                                        jsonPoints.put("tender","POINTS");
                                        // The amount is sent as the string produced by
                                        // BalanceUtils.display, not as a JSON number.
                                        jsonPoints.put("amount", BalanceUtils.display(PointsCost));

                                        jsonArray.put(jsonPoints);

                                        if("MAXLPTS".equals(currency)){
                                            double rawPesoCost = Double.parseDouble(reward.getRemainingCash());
                                            String pesoCost = BalanceUtils.displaySpecific(BigDecimal.valueOf(rawPesoCost));

                                            JSONObject jsonCash = new JSONObject();

                                            jsonCash.put("tender","CASH");
                                            jsonCash.put("amount",pesoCost);

                                            jsonArray.put(jsonCash);

                                            isTenderList = true;
                                        }

                                        CliqqAPI.getInstance(getApplicationContext()).redeemCliqqShopReward(jsonArray, itemCode, 1, branch, expiry, isTenderList, redeemListener, redeemListener);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    progressDialog.dismiss();
                                    DialogUtils.displayDialog(RedeemCliqqShopActivity.this, "Redeem Failed", "For some reason, an error occurred while redeeming your item. ");
                                }
                            } else {
                                progressDialog.dismiss();
                                DialogUtils.displayDialog(RedeemCliqqShopActivity.this, "Redeem Failed", "For some reason, an error occurred while redeeming your item. ");
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressDialog.dismiss();
                            if (error instanceof CliqqVolleyError) {
                                DialogUtils.displayDialog(RedeemCliqqShopActivity.this, (CliqqVolleyError) error);
                            } else {
                                DialogUtils.displayDialog(RedeemCliqqShopActivity.this, "Redeem Failed", "For some reason, an error occurred while redeeming your item. ");
                            }
                        }
                    }, getApplicationContext());
                } catch (ClosedDatabaseHelperException e) {
                    e.printStackTrace();
                }
            } else {
                DialogUtils.displayDialog(RedeemCliqqShopActivity.this, "Error", "Sorry, something went wrong. Please try again.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        // Only btn_redeemReward is registered with this listener in onCreate; the id check keeps
        // other views from starting a redeem.
        if (v.getId() == btn_redeemReward.getId()) {
            redeem();
        }

    }

    @Override
    public void onResume(){
        super.onResume();
    }

}
