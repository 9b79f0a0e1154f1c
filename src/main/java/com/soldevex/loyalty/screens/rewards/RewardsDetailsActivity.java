/*
 * Chooses its mode in onCreate from which extra is present, resolves the Offer shown, fills the
 * views both modes share, then hands off to initializeAccountOffer or initializeCatalogReward,
 * each of which hides the other mode's views. In catalogue mode the buttons go through openRedeem,
 * which asks Rewards whether the balance covers the cost before starting RedeemRewardActivity. In
 * account mode getBarcodeData gives the reference number to whatever reads this screen as a
 * BarcodeDataHolder.
 */
package com.soldevex.loyalty.screens.rewards;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.volley.toolbox.NetworkImageView;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Exceptions.InsufficientFundsException;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.RequiredPoints;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.Models.facade.Rewards;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.BarcodeDataHolder;
import com.soldevex.loyalty.screens.utils.DataActivity;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.StringUtils;
import com.soldevex.loyalty.tools.cache.ImageCacheManager;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;

/**
 * Detail screen of a reward that costs points. With the extra "reward" (an Offer of the catalogue)
 * it shows the cost and leads to RedeemRewardActivity to redeem it or, when the offer is
 * transferable, to give it as a gift. With the extra "account_offer" (a reward the member
 * redeemed or received) it shows its status, the sender and message of a gift, and while it can
 * still be claimed the barcode of its reference number to present at the store.
 */
public class RewardsDetailsActivity extends DataActivity implements BarcodeDataHolder {

    /**
     * The offer whose title, texts, cost and image are shown; in account mode it is the account
     * offer's own offer. onCreate finishes the screen rather than continue with it null.
     */
    private Offer reward;
    /**
     * Null in catalogue mode; whether it is null decides the mode in onCreate and in
     * getBarcodeData.
     */
    private AccountOffer accountOffer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountOffer = (AccountOffer) getIntent().getSerializableExtra("account_offer");
        if (accountOffer != null) {
            // The stored row may be newer than the serialized extra.
            try {
                // refresh reloads the row by its id into this same object, so the fields read
                // below come from the database when it succeeds.
                getHelper().getDao(AccountOffer.class).refresh(accountOffer);
                // An offer reached through a notification's history keeps only its cost's id: the cost is read here.
                if (accountOffer.getOffer() != null && accountOffer.getOffer().getRequiredPoints() != null) {
                    getHelper().getRequiredPointsDao().refresh(accountOffer.getOffer().getRequiredPoints());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Read after the refresh, so it is the stored row's offer.
            reward = accountOffer.getOffer();
        } else {
            reward = (Offer) getIntent().getSerializableExtra("reward");
        }
        // With neither extra, or an account offer without an offer, the screen closes before any
        // layout is set, so no code below sees a null reward.
        if (reward == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_rewards_details);
        initializeAppBar(this);

        ((TextView) findViewById(R.id.tv_title)).setText(StringUtils.fromHtml(reward.getOfferTitle()));
        ((TextView) findViewById(R.id.tv_description)).setText(StringUtils.fromHtml(reward.getDescription()));
        // A null or empty fineprint hides the whole fineprint section rather than showing an empty
        // one.
        if (reward.getFineprint() != null && !reward.getFineprint().isEmpty()) {
            ((TextView) findViewById(R.id.tv_fineprint)).setText(StringUtils.fromHtml(reward.getFineprint()));
        } else {
            findViewById(R.id.layout_fineprint).setVisibility(View.GONE);
        }
        // Without a cost the layout's own text for the cost stays.
        if (reward.getRequiredPoints() != null) {
            ((TextView) findViewById(R.id.tv_cost)).setText(reward.getRequiredPoints().getBalanceAndLabel(reward));
        }

        NetworkImageView image = findViewById(R.id.iv_image);
        image.setDefaultImageResId(R.drawable.redeem_default_rewards);
        image.setErrorImageResId(R.drawable.redeem_default_rewards);
        String imageURL = reward.getImageURL();
        // An empty URL is handed over as null, so both cases take NetworkImageView's no-URL path
        // and show the default image set above.
        image.setImageUrl(imageURL == null || imageURL.isEmpty() ? null : imageURL, ImageCacheManager.getImageLoader());

        if (accountOffer != null) {
            initializeAccountOffer();
        } else {
            initializeCatalogReward();
        }
    }

    /**
     * Catalogue mode: no barcode or status, and the redeem and gift actions.
     */
    private void initializeCatalogReward() {
        findViewById(R.id.card_barcode).setVisibility(View.GONE);
        findViewById(R.id.tv_status).setVisibility(View.GONE);
        // Without a displayUntil date the expiry view keeps the layout's text.
        if (reward.getDisplayUntil() != null) {
            ((TextView) findViewById(R.id.tv_expiryDate)).setText("Available until " + DateUtils.displayGeneralDate(reward.getDisplayUntil()));
        }

        Button btn_redeem = findViewById(R.id.btn_redeem);
        btn_redeem.setOnClickListener(v -> openRedeem(false));
        Button btn_gift = findViewById(R.id.btn_gift);
        // Gifting is offered only for transferable offers; both buttons reach openRedeem and
        // differ only in the gift flag passed on.
        btn_gift.setVisibility(reward.getIsTransferable() ? View.VISIBLE : View.GONE);
        btn_gift.setOnClickListener(v -> openRedeem(true));
    }

    /**
     * Account mode: no buying actions; the status text, the claim date and, while claimable, the
     * barcode.
     */
    private void initializeAccountOffer() {
        findViewById(R.id.btn_redeem).setVisibility(View.GONE);
        findViewById(R.id.btn_gift).setVisibility(View.GONE);

        // For a gift from sender S with message M, the text reads Gift from S: "M", then on new
        // lines Reference number: and, when the row has a status, Status:. Without a sender it
        // starts at the reference number.
        StringBuilder status = new StringBuilder();
        if (accountOffer.getSender() != null) {
            status.append("Gift from ").append(accountOffer.getSender());
            if (accountOffer.getMessage() != null && !accountOffer.getMessage().isEmpty()) {
                status.append(": \"").append(accountOffer.getMessage()).append("\"");
            }
            status.append("\n");
        }
        status.append("Reference number: ").append(accountOffer.getReferenceNumber());
        if (accountOffer.getStatus() != null) {
            // Whatever status the row holds, an offer that isExpired reports is shown as Expired.
            status.append("\nStatus: ").append(accountOffer.isExpired() ? AccountOffer.Status.Expired : accountOffer.getStatus());
        }
        ((TextView) findViewById(R.id.tv_status)).setText(status);

        TextView expiryDate = findViewById(R.id.tv_expiryDate);
        // A claim date wins over the expiry date; a claimed row with no claim date falls through
        // to Claim until when it has an expiry date.
        if (accountOffer.isClaimed() && accountOffer.getDateClaimed() != null) {
            expiryDate.setText("Claimed on " + DateUtils.displayGeneralDate(accountOffer.getDateClaimed()));
        } else if (accountOffer.getDateExpired() != null) {
            expiryDate.setText("Claim until " + DateUtils.displayGeneralDate(accountOffer.getDateExpired()));
        }

        // The barcode is shown only while the reward can still be claimed at the store.
        boolean claimable = !accountOffer.isClaimed() && !accountOffer.isExpired();
        findViewById(R.id.card_barcode).setVisibility(claimable ? View.VISIBLE : View.GONE);
    }

    /**
     * A balance below the cost, as Rewards.canPurchase judges it, is refused here with the amount
     * still needed.
     */
    private void openRedeem(boolean gift) {
        try {
            DatabaseHelper helper = getHelper();
            if (!Rewards.canPurchase(helper, reward)) {
                RequiredPoints cost = reward.getRequiredPoints();
                // brand_points and peso_stamp costs are measured against the balance of the stamp
                // named by the cost; every other cost against the total points.
                boolean stamps = cost.getBaseType() == Balance.BaseType.brand_points || cost.getBaseType() == Balance.BaseType.peso_stamp;
                BigDecimal balance = stamps ? Rewards.getMyBalance(helper, cost.getName()) : Rewards.getTotalPoints(helper);
                // The amount still needed is the current cost less the balance; a cost of 500 with
                // a balance of 320 reports 180.
                DialogUtils.displayDialog(this, new InsufficientFundsException(this,
                        stamps ? InsufficientFundsException.FundsType.Estamps : InsufficientFundsException.FundsType.Points,
                        cost.getCurrentCost().subtract(balance)));
                return;
            }
        } catch (ClosedDatabaseHelperException e) {
            e.printStackTrace();
            return;
        }
        Intent intent = new Intent(this, RedeemRewardActivity.class);
        // RedeemRewardActivity gets the same offer and learns from the gift flag whether to redeem
        // it or give it.
        intent.putExtra("reward", reward);
        intent.putExtra("gift", gift);
        startActivity(intent);
    }

    @Override
    public String getBarcodeData() {
        // In catalogue mode the barcode card is hidden, and the empty string is returned.
        return accountOffer != null ? accountOffer.getReferenceNumber() : "";
    }
}
