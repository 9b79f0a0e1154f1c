/*
 * Turns a shared list of loyalty-history objects into rows of one layout in a RecyclerView.
 * onBindViewHolder checks each item's runtime type: History entries, AccountOffer rewards and
 * AccountCliqqShopItem purchases each set the row's label, amount, subtitle, extra labels, a plus
 * or minus icon and an image. Items of any other type are left unbound. The nested holder looks up
 * its views once and provides setImage overloads that pick placeholder drawables and load a remote
 * image through the shared ImageCacheManager loader. Clicks go from each holder to the
 * ClickListener it was given when created, so the listener must be set before holders are created.
 */
package com.soldevex.loyalty.Adapters.ListAdapters.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.Lists.AccountCliqqShopItem;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Lists.CliqqShopItem;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.facade.Wifi;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.cache.ImageCacheManager;

import java.math.BigDecimal;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import me.grantland.widget.AutofitTextView;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * getItemViewType is not overridden, so every row uses view type 0 and one inflated layout; the
 * row's type only decides which views get filled and which are hidden.
 */
public class ProcessedPointsHistoryAdapter extends RecyclerView.Adapter<ProcessedPointsHistoryAdapter.HistoryItemViewHolder> {

    /**
     * The caller's list is kept by reference and may hold History, AccountOffer and
     * AccountCliqqShopItem objects mixed in any order. Changes the caller makes to it show up once
     * the RecyclerView is notified.
     */
    private final ArrayList<Object> data;
    /**
     * Fixed in the constructor; onCreateViewHolder inflates this same layout for every holder.
     */
    private final int layoutId;
    private final LayoutInflater inflater;
    /**
     * Read only in onCreateViewHolder and copied into each new holder's final field. A listener
     * set later reaches only holders created after that call, and null means clicks are ignored.
     */
    private HistoryItemViewHolder.ClickListener clickListener;

    /**
     * The inflater is built once from the given context and reused for every row.
     */
    public ProcessedPointsHistoryAdapter(Context c, ArrayList<Object> data) {
        this.data = data;
        layoutId = R.layout.row_processed_points_history;
        inflater = LayoutInflater.from(c);
    }

    /**
     * Caches the row's child views and forwards taps on the whole item view to the listener it was
     * built with.
     */
    public static class HistoryItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private AutofitTextView tv_label;
        private AutofitTextView tv_amount;
        private AutofitTextView tv_subTitle;
        private TextView tv_subTitleLabel;
        private AutofitTextView tv_thirdLabel;
        private AutofitTextView tv_fourthLabel;
        /**
         * Shows a credit (plus) or debit (minus) icon, chosen per row by the bind code.
         */
        private ImageView iv_imagePlusMinus;
        /**
         * Stays null if the inflated layout has no view with id iv_image; both setImage overloads
         * check for null before using it.
         */
        private NetworkImageView iv_img;
        private final ClickListener clickListener;

        /**
         * The listener is stored before anything else so it is in place when the item view's click
         * handler is registered at the end.
         */
        public HistoryItemViewHolder(ClickListener clickListener, View itemView) {
            super(itemView);

            this.clickListener = clickListener;
            tv_label = (AutofitTextView) itemView.findViewById(R.id.tv_label);
            tv_amount = (AutofitTextView) itemView.findViewById(R.id.tv_amount);
            tv_subTitle = (AutofitTextView) itemView.findViewById(R.id.tv_subTitle);
            tv_subTitleLabel = (TextView) itemView.findViewById(R.id.tv_subTitleLabel);
            tv_thirdLabel = (AutofitTextView) itemView.findViewById(R.id.tv_thirdLabel);
            tv_fourthLabel = (AutofitTextView) itemView.findViewById(R.id.tv_fourthLabel);
            iv_imagePlusMinus = (ImageView) itemView.findViewById(R.id.iv_imagePlusMinus);

            // Starts the image view on the generic missing placeholder with no URL until a bind or
            // setImage call replaces it. Failures here, including OutOfMemoryError, are printed
            // and the holder is still built.
            try {
                iv_img = (NetworkImageView) itemView.findViewById(R.id.iv_image);
                if (iv_img != null) {
                    iv_img.setDefaultImageResId(R.drawable.missing);
                    iv_img.setErrorImageResId(R.drawable.missing);
                    iv_img.setImageResource(android.R.color.transparent);
                    iv_img.setImageUrl(null, ImageCacheManager.getImageLoader());
                }
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }

            itemView.setOnClickListener(this);
        }

        /**
         * Picks reward or coupon placeholders from offer.isCoupon(), then loads the offer's image
         * URL through the shared loader. Any problem with the URL falls back to no URL, so the
         * placeholder set here is what the view falls back on.
         */
        private void setImage(Offer offer) {

            try {
                if (iv_img != null) {
                    // Drops whatever drawable the view showed before, so an earlier image does not
                    // stay visible while the new one loads.
                    iv_img.setImageDrawable(null);

                    // Default and error images are set to the same drawable, so a failed download
                    // and a row with no image look the same.
                    if (!offer.isCoupon()) {
                        iv_img.setDefaultImageResId(R.drawable.redeem_default_rewards);
                        iv_img.setErrorImageResId(R.drawable.redeem_default_rewards);
                    } else {
                        iv_img.setDefaultImageResId(R.drawable.redeem_default_coupon);
                        iv_img.setErrorImageResId(R.drawable.redeem_default_coupon);
                    }

                    iv_img.setImageResource(0);

                    // A null URL is turned into a thrown exception on purpose so that it takes the
                    // same reset path as a malformed one.
                    try {
                        String url = offer.getImageURL();
                        if (url == null) {
                            throw new NullPointerException();
                        } else {
                            // Building a java.net.URL throws MalformedURLException for a string
                            // with no known protocol, which sends such values to the reset branch
                            // instead of passing them to the loader.
                            new URL(url);
                            iv_img.setImageUrl(url, ImageCacheManager.getImageLoader());
                        }
                    } catch (Exception e) {
                        iv_img.setImageResource(0);
                        iv_img.setImageDrawable(null);
                        iv_img.setImageUrl(null, ImageCacheManager.getImageLoader());
                    }

                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current position in the adapter, or
            // RecyclerView.NO_POSITION when the holder is no longer bound, and the listener gets
            // that value as it is.
            if (clickListener != null) clickListener.itemClicked(v, getAdapterPosition());
        }

        /**
         * Callback for a row tap, passing the tapped view and its adapter position.
         */
        public interface ClickListener { void itemClicked(View view, int position); }

        /**
         * Same flow as the Offer overload, but it also accepts a null item: a null item gets the
         * coupon placeholders, and the exception from item.getImageURL() is caught by the inner
         * handler, which clears the URL.
         */
        private void setImage(CliqqShopItem item) {

            try {
                if (iv_img != null) {
                    iv_img.setImageDrawable(null);

                    // The choice here is the reverse of the Offer overload: coupon placeholders
                    // come first, and reward placeholders are used only for a non-null item that
                    // is not a coupon.
                    if (item == null || item.isCoupon()) {
                        iv_img.setDefaultImageResId(R.drawable.redeem_default_coupon);
                        iv_img.setErrorImageResId(R.drawable.redeem_default_coupon);
                    } else {
                        iv_img.setDefaultImageResId(R.drawable.redeem_default_rewards);
                        iv_img.setErrorImageResId(R.drawable.redeem_default_rewards);
                    }

                    iv_img.setImageResource(0);

                    try {
                        String url = item.getImageURL();
                        if (url == null) {
                            throw new NullPointerException();
                        } else {
                            new URL(url);
                            iv_img.setImageUrl(url, ImageCacheManager.getImageLoader());
                        }
                    } catch (Exception e) {
                        iv_img.setImageResource(0);
                        iv_img.setImageDrawable(null);
                        iv_img.setImageUrl(null, ImageCacheManager.getImageLoader());
                    }
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }


    }



    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts every element of the shared list, including objects of types that the bind method
        // leaves blank.
        return data.size();
    }

    /**
     * Must be called before the RecyclerView creates its holders, because each holder copies the
     * listener when it is built.
     */
    public void setClickListener(HistoryItemViewHolder.ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryItemViewHolder holder, int position) {


        // Element types are not fixed; the chain of instanceof checks below decides how the row is
        // filled.
        Object object = data.get(position);

        // Stays empty for History types the first switch does not handle, which leaves tv_label
        // blank.
        String label = "";


        // Month without padding, day padded to two digits, two-digit year. The formatter is built
        // on every bind and fixed at UTC+8, so the text does not depend on the device's time zone.
        SimpleDateFormat displayFormat = new SimpleDateFormat("M/dd/yy", Locale.ENGLISH);
        displayFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        // Non-recyclable holders are kept out of the recycled pool, so rows that scroll back into
        // view get new holders. Several branches below set only some views, and without this those
        // views could keep text or visibility left by another row.
        holder.setIsRecyclable(false);
        // History rows start with the third and fourth labels hidden; only the gift cases turn the
        // third label back on.
        if (object instanceof History) {
            History history = (History)object;
            holder.tv_thirdLabel.setVisibility(View.GONE);
            holder.tv_fourthLabel.setVisibility(View.GONE);
            // Each case sets the subtitle label, the subtitle's visibility, the plus or minus icon
            // and the label text. Transfer cases show the other party's mobile number, and the
            // other cases hide tv_subTitle.
            switch (history.getType()) {
                case sent_points:
                    holder.tv_subTitleLabel.setText("To");
                    holder.tv_subTitleLabel.setVisibility(View.VISIBLE);

                    if (history.getRecipient() != null){
                        holder.tv_subTitle.setText(history.getRecipient().getMobileNumber());
                    }

                    holder.tv_subTitle.setVisibility(View.VISIBLE);
                    holder.iv_imagePlusMinus.setImageResource(R.drawable.ic_debitminus);
                    label = "SENT POINT(S)";
                    break;
                case received_points:
                    holder.tv_subTitleLabel.setText("From");
                    holder.tv_subTitleLabel.setVisibility(View.VISIBLE);

                    if (history.getSender() != null){
                        holder.tv_subTitle.setText(history.getSender().getMobileNumber());
                    }

                    holder.tv_subTitle.setVisibility(View.VISIBLE);
                    holder.iv_imagePlusMinus.setImageResource(R.drawable.ic_creditplus);
                    label = "RECEIVED POINT(S)";
                    break;
                case spent_points:
                    // Starts from a fixed caption. Any non-empty remarks then replace it in full.
                    // For example, remarks "LoadTo Entry:5" first become "LoadTo Entry" through
                    // the split, and the following check then sets the whole "LoadTo Entry:5"
                    // because the remarks are not empty.
                    holder.tv_subTitleLabel.setText("Redeemed Rewards");
                    String remarks = history.getRemarks();
                    if (remarks != null && remarks.contains("LoadTo Entry")) {
                        String[] remarksSplitter = remarks.split(":");
                        String entryLabel = remarks;
                        if (remarksSplitter.length == 2) {
                            entryLabel = remarksSplitter[0];
                        }
                        holder.tv_subTitleLabel.setText(entryLabel);
                    }
                    if (remarks != null && !remarks.isEmpty()) {
                        holder.tv_subTitleLabel.setText(remarks);
                    }
                    holder.tv_subTitleLabel.setVisibility(View.VISIBLE);
                    holder.tv_subTitle.setVisibility(View.GONE);
                    holder.iv_imagePlusMinus.setImageResource(R.drawable.ic_debitminus);
                    label = "SPENT POINT(S)";
                    break;
                case earned_points:
                    // The remark is tested for substrings in a fixed order, and the first match
                    // wins. Null or unmatched remarks give the generic earned label.
                    if (history.getRemarks() != null) {
                        holder.tv_subTitleLabel.setText(history.getRemarks());
                        if (history.getRemarks().contains("Bonus Points")) {
                            label = history.getRemarks();
                            holder.tv_subTitleLabel.setText("Purchase");
                        } else if (history.getRemarks().contains("Admin Add Points")) {
                            holder.tv_subTitleLabel.setText("From 7-Eleven");
                            label = "RECEIVED POINTS";
                        } else if (history.getRemarks().contains("Admin Add Stamps")) {
                            // Only the text after the first colon is kept. For example, remarks
                            // "Admin Add Stamps: 3" split into "Admin Add Stamps" and " 3", giving
                            // "RECEIVED 3 E-STAMP(S)".
                            label = "RECEIVED" +  history.getRemarks().split(":",2)[1] + " E-STAMP(S)";
                            holder.tv_subTitleLabel.setText("From 7-Eleven");
                        } else {
                            label = "EARNED POINT(S)";
                        }
                    } else {
                        label = "EARNED POINT(S)";
                    }

                    holder.tv_subTitleLabel.setVisibility(View.VISIBLE);
                    holder.tv_subTitle.setVisibility(View.GONE);
                    holder.iv_imagePlusMinus.setImageResource(R.drawable.ic_creditplus);
                    break;

                case deal_stamps:
                    // The status string is placed in the label as the count, so a null status
                    // shows up as the word null in the text.
                    label = "EARNED " + history.getStatus() + " E-STAMP(S)";

                    if (history.getRemarks() != null) {
                        String remarks2 = history.getRemarks();
                        holder.tv_subTitleLabel.setText(remarks2);
                    }

                    holder.tv_subTitleLabel.setVisibility(View.VISIBLE);
                    holder.tv_subTitle.setVisibility(View.GONE);
                    holder.iv_imagePlusMinus.setImageResource(R.drawable.ic_creditplus);
                    break;

                case deal_raffles:
                    label = "EARNED "+ history.getStatus() +" RAFFLE ENTRIES";

                    if (history.getRemarks() != null) {
                        String remarks2 = history.getRemarks();
                        holder.tv_subTitleLabel.setText(remarks2);
                    }

                    holder.tv_subTitleLabel.setVisibility(View.VISIBLE);
                    holder.tv_subTitle.setVisibility(View.GONE);
                    holder.iv_imagePlusMinus.setImageResource(R.drawable.ic_creditplus);
                    break;

                case earned_brand_points:
                    label = "EARNED " + history.getStatus() + " E-STAMP(S)";

                    if (history.getRemarks() != null) {
                        String remarks2 = history.getRemarks();
                        holder.tv_subTitleLabel.setText(remarks2);
                    }

                    holder.tv_subTitleLabel.setVisibility(View.VISIBLE);
                    holder.tv_subTitle.setVisibility(View.GONE);
                    holder.iv_imagePlusMinus.setImageResource(R.drawable.ic_creditplus);
                    break;
                case sent_brand_points:
                    label = "SENT " + history.getStatus() + " E-STAMP(S)";
                    holder.tv_subTitleLabel.setText("To");
                    holder.tv_subTitleLabel.setVisibility(View.VISIBLE);
                    if (history.getRecipient() != null){
                        holder.tv_subTitle.setText(history.getRecipient().getMobileNumber());
                    }

                    holder.tv_subTitle.setVisibility(View.VISIBLE);
                    holder.iv_imagePlusMinus.setImageResource(R.drawable.ic_debitminus);
                    break;
                case received_brand_points:
                    label = "RECEIVED " + history.getStatus() + " E-STAMP(S)";
                    holder.tv_subTitleLabel.setText("From");
                    holder.tv_subTitleLabel.setVisibility(View.VISIBLE);

                    if (history.getSender() != null){
                        holder.tv_subTitle.setText(history.getSender().getMobileNumber());
                    }

                    holder.tv_subTitle.setVisibility(View.VISIBLE);
                    holder.iv_imagePlusMinus.setImageResource(R.drawable.ic_creditplus);
                    break;
                case spent_brand_points:
                    label = "SPENT " + history.getStatus() + " E-STAMP(S)";
                    holder.tv_subTitleLabel.setText("Redeemed Rewards");
                    String remarks3 = history.getRemarks();
                    if (remarks3 != null && !remarks3.isEmpty()) {
                        holder.tv_subTitleLabel.setText(remarks3);
                    }
                    holder.tv_subTitleLabel.setVisibility(View.VISIBLE);
                    holder.tv_subTitle.setVisibility(View.GONE);
                    holder.iv_imagePlusMinus.setImageResource(R.drawable.ic_debitminus);
                    break;
                case sent_gifts:
                    label = history.getTitle();
                    holder.tv_subTitleLabel.setText("To");
                    holder.tv_subTitleLabel.setVisibility(View.VISIBLE);
                    if (history.getRecipient() != null){
                        holder.tv_subTitle.setText(history.getRecipient().getMobileNumber());
                    }

                    // Only this gift type shows the relative "Date of Redemption" text. PrettyTime
                    // formats the creation date relative to now, for example as something like "3
                    // days ago", in English.
                    if (history.getGiftType().equals("Give To Friend with Wallet")) {
                        PrettyTime p = new PrettyTime(Locale.ENGLISH);
                        String exp = "Date of Redemption: " + p.format(history.getDateCreated());
                        holder.tv_thirdLabel.setText(exp);
                        holder.tv_thirdLabel.setVisibility(View.VISIBLE);
                    }
                    holder.tv_subTitle.setVisibility(View.VISIBLE);
                    holder.iv_imagePlusMinus.setImageResource(R.drawable.ic_debitminus);
                    break;
                case received_gifts:
                    label = history.getTitle();
                    holder.tv_subTitleLabel.setText("From");
                    holder.tv_subTitleLabel.setVisibility(View.VISIBLE);
                    if (history.getSender() != null){
                        holder.tv_subTitle.setText(history.getSender().getMobileNumber());
                    }
                    // For received gifts the relative date is always attempted, and any failure is
                    // printed and the third label stays hidden.
                    try {
                        PrettyTime  p = new PrettyTime(Locale.ENGLISH);
                        String exp = "Date of Redemption: " + p.format(history.getDateCreated());
                        holder.tv_thirdLabel.setText(exp);
                        holder.tv_thirdLabel.setVisibility(View.VISIBLE);
                    } catch (Exception e) {e.printStackTrace();}
                    holder.tv_subTitle.setVisibility(View.VISIBLE);
                    holder.iv_imagePlusMinus.setImageResource(R.drawable.ic_creditplus);
                    break;
                case topup_history:
                    holder.tv_subTitleLabel.setText("Convert to MB");
                    holder.iv_imagePlusMinus.setImageResource(R.drawable.ic_debitminus);

                    // A zero amount marks a free top-up: the caption becomes the status converted
                    // by Wifi.bytesToMb and formatted by BalanceUtils.display, and the minus icon
                    // is swapped for a plus.
                    if(history.getAmount().compareTo(BigDecimal.ZERO) == 0 ) {
                        holder.tv_subTitleLabel.setText("You received " + BalanceUtils.display(Wifi.bytesToMb(history.getStatus())) + " Mb for free!");
                        holder.iv_imagePlusMinus.setImageResource(R.drawable.ic_creditplus);
                    }
                    holder.tv_subTitleLabel.setVisibility(View.VISIBLE);
                    holder.tv_subTitle.setVisibility(View.GONE);
                    label = "ADDED WiFi CREDIT(S)";

                    break;
            }

            // Labels taken from data, such as a "Bonus Points" remark or a gift title, are
            // upper-cased here along with the fixed labels.
            holder.tv_label.setText(label.toUpperCase());

            if (history.getAmount() != null) {

                // The BigDecimal goes through its plain, exponent-free string into a Double, so
                // the formatting below works on a binary double value.
                Double amount =  Double.parseDouble(history.getAmount().toPlainString());

                String ePointsLabel = "";
                String pointsLabel;
                // Stamp and raffle deals use the status string as the unit. Every other type uses
                // "pt" only when the amount is exactly 1 and "pts" otherwise.
                if (history.getType().equals(History.HistoryType.deal_stamps) || history.getType().equals(History.HistoryType.deal_raffles)) {
                    pointsLabel =  history.getStatus();
                } else {
                    pointsLabel = amount == 1 ? "pt" : "pts";
                }

                // Always two decimals in US format. For example, an amount of 1 gives "1.00 pt",
                // 12.5 gives "12.50 pts", and a deal_stamps amount of 3 gives "3.00" followed by
                // the status.
                ePointsLabel = String.format(Locale.US, "%.2f", amount) + " " + pointsLabel;
                holder.tv_amount.setText(ePointsLabel);
            } else {
                // With no amount, the offer's required points are shown, except for received
                // gifts, which always show N/A. If the offer exists but has no required points,
                // tv_amount is left as it was.
                if (history.getOffer() != null && !history.getType().equals(History.HistoryType.received_gifts)) {
                    if (history.getOffer().getRequiredPoints() != null) {
                        String requiredPoints = history.getOffer().getRequiredPoints().toString();
                        // Only the exact string form "0 " (zero and a trailing space) counts as
                        // free and turns into N/A; other values are shown as their toString text.
                        if(requiredPoints.equals("0 ")){
                            holder.tv_amount.setText("N/A");
                        } else {
                            holder.tv_amount.setText(requiredPoints);
                        }
                    }
                } else {
                    holder.tv_amount.setText("N/A");
                }
            }

            // Clears any image and URL first; History rows never load a remote image and only get
            // a default drawable chosen by type below.
            holder.iv_img.setImageResource(0);
            holder.iv_img.setImageDrawable(null);
            holder.iv_img.setImageUrl(null, ImageCacheManager.getImageLoader());

            // Point types get the loyalty-points icon, brand types the brand-stamp icon, gift
            // types the gift icon, and top-ups the Wi-Fi icon. Types not listed keep whatever
            // default the holder already had.
            switch (history.getType()) {
                case sent_points:
                    holder.iv_img.setDefaultImageResId(R.drawable.ic_notif_loyaltypoints);
                    break;
                case received_points:
                    holder.iv_img.setDefaultImageResId(R.drawable.ic_notif_loyaltypoints);
                    break;
                case spent_points:
                    holder.iv_img.setDefaultImageResId(R.drawable.ic_notif_loyaltypoints);
                    break;
                case earned_points:
                case deal_stamps:
                case deal_raffles:
                    holder.iv_img.setDefaultImageResId(R.drawable.ic_notif_loyaltypoints);
                    break;
                case earned_brand_points:
                    holder.iv_img.setDefaultImageResId(R.drawable.ic_notif_brandstamp);
                    break;
                case sent_brand_points:
                    holder.iv_img.setDefaultImageResId(R.drawable.ic_notif_brandstamp);
                    break;
                case received_brand_points:
                    holder.iv_img.setDefaultImageResId(R.drawable.ic_notif_brandstamp);
                    break;
                case spent_brand_points:
                    holder.iv_img.setDefaultImageResId(R.drawable.ic_notif_brandstamp);
                    break;
                case sent_gifts:
                    holder.iv_img.setDefaultImageResId(R.drawable.ic_notif_gift);
                    break;
                case received_gifts:
                    holder.iv_img.setDefaultImageResId(R.drawable.ic_notif_gift);
                    break;
                case topup_history:
                    holder.iv_img.setDefaultImageResId(R.drawable.ic_wifi_addwifi);
                    break;
            }

        } else if (object instanceof AccountOffer) {
            AccountOffer offer = (AccountOffer)object;
            // The image is loaded only when the wrapped offer exists; otherwise the view keeps the
            // missing placeholder set when the holder was built.
            if (offer.getOffer() != null) { holder.setImage(offer.getOffer()); }
            holder.tv_label.setText(offer.getTitle());

            // Same "0 " to N/A rule as History rows. A missing offer or missing required points
            // shows a fixed "0.00 pts".
            if (offer.getOffer() != null && offer.getOffer().getRequiredPoints() != null) {
                String requiredPoints = offer.getOffer().getRequiredPoints().toString();
                if(requiredPoints.equals("0 ")) {
                    requiredPoints = "N/A";
                }
                holder.tv_amount.setText(requiredPoints);
            } else {
                holder.tv_amount.setText("0.00 pts");
            }

            holder.tv_fourthLabel.setVisibility(View.GONE);
            // Branches are checked in order, so an offer that is both expired and claimed with no
            // sender is shown as expired. Offers that are neither expired nor claimed leave the
            // subtitle views as the layout set them.
            if (offer.isExpired() && offer.getSender() == null) {
                holder.tv_subTitleLabel.setText("Expired on:");
                holder.tv_subTitleLabel.setVisibility(View.VISIBLE);
                holder.tv_subTitle.setText(displayFormat.format(offer.getDateExpired()));
                holder.tv_subTitle.setVisibility(View.VISIBLE);
                holder.iv_imagePlusMinus.setImageResource(R.drawable.ic_debitminus);
            } else if (offer.isClaimed() && offer.getSender() == null) {
                holder.tv_subTitleLabel.setText("This reward is already claimed.");
                holder.tv_subTitleLabel.setVisibility(View.VISIBLE);
                if (offer.getDateClaimed() != null) {
                    String claimed = "Claimed on: " + displayFormat.format(offer.getDateClaimed());
                    holder.tv_thirdLabel.setText(claimed);
                    holder.tv_thirdLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.tv_thirdLabel.setVisibility(View.GONE);
                }
                holder.tv_subTitle.setVisibility(View.GONE);
                holder.iv_imagePlusMinus.setImageResource(R.drawable.ic_debitminus);
            } else if (offer.isClaimed() && offer.getSender() != null) {
                String sender = "Gift from "+ offer.getSender();
                holder.tv_subTitleLabel.setText(sender);
                holder.tv_subTitleLabel.setVisibility(View.VISIBLE);
                holder.tv_subTitle.setVisibility(View.GONE);
                holder.tv_thirdLabel.setText("This reward is already claimed.");
                holder.tv_thirdLabel.setVisibility(View.VISIBLE);
                holder.iv_imagePlusMinus.setImageResource(R.drawable.ic_creditplus);
                if (offer.getDateClaimed() != null) {
                    String claimed = "Claimed on: " + displayFormat.format(offer.getDateClaimed());
                    holder.tv_fourthLabel.setText(claimed);
                    holder.tv_fourthLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.tv_fourthLabel.setVisibility(View.GONE);
                }
            } else if (offer.isExpired() && offer.getSender() != null) {
                String sender = "Gift from "+ offer.getSender();
                holder.tv_subTitleLabel.setText(sender);
                holder.tv_subTitleLabel.setVisibility(View.VISIBLE);
                holder.tv_subTitle.setVisibility(View.GONE);
                holder.tv_thirdLabel.setText("Expired");
                holder.tv_thirdLabel.setVisibility(View.VISIBLE);
                holder.iv_imagePlusMinus.setImageResource(R.drawable.ic_creditplus);
            }
        } else if (object instanceof AccountCliqqShopItem) {
            AccountCliqqShopItem accountCliqqShopItem = (AccountCliqqShopItem) object;

            CliqqShopItem item = accountCliqqShopItem.getCliqqShopItem();
            // Called even when the wrapped item is null; that overload then falls back to the
            // coupon placeholder with no URL.
            holder.setImage(accountCliqqShopItem.getCliqqShopItem());
            holder.tv_label.setText(accountCliqqShopItem.getTitle());

            if (accountCliqqShopItem.getCliqqShopItem()!= null &&
                    accountCliqqShopItem.getCliqqShopItem().getRequiredPoints() != null) {
                String requiredPoints;

                // The amount is set only when a price list exists, and initializeCSCosts runs
                // before the currency and cost getters are read. Without a price list, tv_amount
                // keeps the layout's own text.
                if (item.getPriceList() != null) {
                    item.initializeCSCosts();

                    requiredPoints = "";

                    String currency = item.getCurrency();
                    BigDecimal pointsCost = item.getPointsCost();
                    // The plural "s" is added only when the cost is greater than one. For example,
                    // 2 gives "pts", while 1 or 0.5 gives "pt".
                    String pts = (pointsCost.compareTo(BigDecimal.ONE) > 0? "s" : "");
                    String redeemPrice = BalanceUtils.displaySpecific(pointsCost) + " pt" + pts;
                    // For the MAXLPTS currency, the remaining cash is parsed from a string and
                    // added after a plus sign and a line break, with a peso sign in front. Any
                    // other currency shows points only.
                    if("MAXLPTS".equals(currency)) {
                        String cashPrice = "\u20b1 " + BalanceUtils.displaySpecific(BigDecimal.valueOf(Double.parseDouble(item.getRemainingCash())));
                        requiredPoints = redeemPrice + " +\n" + cashPrice;
                    } else {
                        requiredPoints = redeemPrice;
                    }
                    holder.tv_amount.setText(requiredPoints);
                }
            } else {
                holder.tv_amount.setText("0.00 pts");
            }

            holder.tv_fourthLabel.setVisibility(View.GONE);
            // A non-null status is required before the expired or claimed checks are made. Expired
            // is checked first, and items matching neither check keep the layout's subtitle views.
            if (accountCliqqShopItem.getStatus() != null && accountCliqqShopItem.isExpired()) {
                holder.tv_subTitleLabel.setText("Expired on:");
                holder.tv_subTitleLabel.setVisibility(View.VISIBLE);
                holder.tv_subTitle.setText(displayFormat.format(accountCliqqShopItem.getDateExpired()));
                holder.tv_subTitle.setVisibility(View.VISIBLE);
                holder.iv_imagePlusMinus.setImageResource(R.drawable.ic_debitminus);
            } else if (accountCliqqShopItem.getStatus() != null && accountCliqqShopItem.isClaimed()) {
                holder.tv_subTitleLabel.setText("This reward is already claimed.");
                holder.tv_subTitleLabel.setVisibility(View.VISIBLE);
                holder.tv_subTitle.setVisibility(View.GONE);
                if (accountCliqqShopItem.getClaimDate() != null) {
                    String claimed = "Claimed on: " + displayFormat.format(accountCliqqShopItem.getClaimDate());
                    holder.tv_thirdLabel.setText(claimed);
                    holder.tv_thirdLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.tv_thirdLabel.setVisibility(View.GONE);
                }
                holder.iv_imagePlusMinus.setImageResource(R.drawable.ic_debitminus);
            }
        }


    }

    // Create new views (invoked by the layout manager)
    @Override
    @NonNull
    public HistoryItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Create a new view.
        View view = inflater.inflate(layoutId, parent, false);

        // Return a new holder instance
        return new HistoryItemViewHolder(clickListener, view);
    }
}
