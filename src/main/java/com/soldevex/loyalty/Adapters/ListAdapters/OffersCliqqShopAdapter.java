/*
 * Binds a mixed list of Offer, AccountOffer, CliqqShopItem and AccountCliqqShopItem entries into
 * offer cards, and opens a details screen when a card is tapped. onBindViewHolder looks at the
 * next entry to decide whether a header row may show as a separator, then bind sorts the entry
 * into one of the four types and fills the title, subtitle, subtitle colour, date line and image
 * through OfferListViewHolder. Entries with a null code or reference number act as section
 * headers: they show as separators or their card is hidden. onClick repeats the type sorting,
 * reloads an incomplete account shop item from the local ORMLite database, and starts an activity
 * with the entry as an extra.
 */
package com.soldevex.loyalty.Adapters.ListAdapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Lists.AccountCliqqShopItem;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Lists.CliqqShopItem;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.RequiredPoints;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.coupons.CouponsDetailsActivity;
import com.soldevex.loyalty.screens.rewards.CliqqShopDetailsActivity;
import com.soldevex.loyalty.screens.rewards.RewardsDetailsActivity;
import com.soldevex.loyalty.tools.StringUtils;
import com.soldevex.loyalty.tools.cache.ImageCacheManager;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OffersCliqqShopAdapter extends AbstractListAdapter {

    /**
     * Card layout inflated for each row. The three-argument constructor replaces it, and getLayout
     * returns it to onCreateViewHolder.
     */
    private int layoutId = R.layout.card_offer;
    /**
     * Status keys that bind passes to setDisplayDate to choose the wording of the date line. They
     * are only compared with each other as switch cases.
     */
    private static final String AVAILABLE="AVAILABLE";
    private static final String CLAIMED="CLAIMED";
    private static final String EXPIRED="EXPIRED";
    private static final String FOR_PICKUP="FOR_PICKUP";
    private static final String IN_TRANSIT = "IN_TRANSIT";

    /**
     * Holder for one card. It adds the date line to the views of the base holder and loads images
     * with a placeholder chosen by type.
     */
    public class OfferListViewHolder extends AbstractListAdapter.ListViewHolder {

        private final TextView tv_displayUntilDate;

        public OfferListViewHolder(Context context, View itemView) {
            super(context, itemView);
            tv_displayUntilDate = (TextView) itemView.findViewById(R.id.tv_displayUntilDate);
        }

        /**
         * A claimed entry with no date gets a fixed wallet message and returns early. Otherwise a
         * null date falls back to the current time, and the date is formatted in the US locale
         * with month abbreviation, day, year and 12-hour time. AVAILABLE, FOR_PICKUP and any
         * unknown status give Claim until when isClaimed is true and Available until when it is
         * false. CLAIMED and EXPIRED ignore the flag. status must not be null, since a Java switch
         * on a null String throws NullPointerException.
         */
        public void setDisplayDate(Date d, boolean isClaimed, String status) {
            if (isClaimed && d==null){
                tv_displayUntilDate.setText("Currently in your wallet. Use this coupon now!");
                return;
            }
            // Example: a plain offer with no display-until date reaches here with isClaimed false,
            // so its line reads Available until followed by the current moment.
            if (d==null) d = Calendar.getInstance().getTime();
            String dateStr = new SimpleDateFormat("MMM dd yyyy hh:mm a",Locale.US).format(d);
            switch (status){
                case AVAILABLE:
                    tv_displayUntilDate.setText((isClaimed ? "Claim until " : "Available until ") +dateStr);
                    break;
                case CLAIMED:
                    tv_displayUntilDate.setText("Claimed on " +dateStr);
                    break;
                case FOR_PICKUP:
                    tv_displayUntilDate.setText((!isClaimed ? "Available until " : "Claim until ") +dateStr);
                    break;
                case EXPIRED:
                    tv_displayUntilDate.setText("Expired on " +dateStr);
                    break;
                default:
                    tv_displayUntilDate.setText((isClaimed ? "Claim until " : "Available until ") +dateStr);
                    break;
            }
        }

        /**
         * Chooses the rewards or the coupon placeholder by isCoupon and sets it as both the
         * default and the error image, then loads the URL through the shared image loader. An
         * OutOfMemoryError raised during these steps is printed, and the card keeps whatever the
         * view shows at that point.
         */
        public void setImage(Offer offer) {
            try {
                if (iv_img != null) {
                    iv_img.setImageDrawable(null);
                    if (!offer.isCoupon()) {
                        iv_img.setDefaultImageResId(R.drawable.redeem_default_rewards);
                        iv_img.setErrorImageResId(R.drawable.redeem_default_rewards);
                    }else{
                        iv_img.setDefaultImageResId(R.drawable.redeem_default_coupon);
                        iv_img.setErrorImageResId(R.drawable.redeem_default_coupon);
                    }
                    // Clears any earlier picture before the new load starts.
                    iv_img.setImageResource(0);
                    try {
                        String url = offer.getImageURL();
                        // A null URL is turned into an exception, and the URL constructor below
                        // throws on a malformed string. Both cases reach the catch, which clears
                        // the view and passes a null URL, so the default image set above is used.
                        if (url == null) throw new NullPointerException();
                        new URL(url);
                        iv_img.setImageUrl(url, ImageCacheManager.getImageLoader());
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

        /**
         * Takes a colour resource id, not a colour value, and resolves it against the adapter's
         * context.
         */
        public void setSubtitleColor(int color) {
            tv_subtitle.setTextColor(ContextCompat.getColor(OffersCliqqShopAdapter.this.getContext(), color));
        }

        /**
         * Same steps as setImage(Offer), driven by the shop item's coupon flag and image URL.
         */
        public void setImage(CliqqShopItem cliqqShopItem) {
            try {
                if (iv_img != null) {
                    iv_img.setImageDrawable(null);
                    if (!cliqqShopItem.isCoupon()) {
                        iv_img.setDefaultImageResId(R.drawable.redeem_default_rewards);
                        iv_img.setErrorImageResId(R.drawable.redeem_default_rewards);
                    }else{
                        iv_img.setDefaultImageResId(R.drawable.redeem_default_coupon);
                        iv_img.setErrorImageResId(R.drawable.redeem_default_coupon);
                    }
                    iv_img.setImageResource(0);
                    try {
                        String url = cliqqShopItem.getImageURL();
                        if (url == null) throw new NullPointerException();
                        new URL(url);
                        iv_img.setImageUrl(url, ImageCacheManager.getImageLoader());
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

    /**
     * Uses the default card layout.
     */
    public OffersCliqqShopAdapter(Context context, List<IDisplayableContent> data) {
        super(context, data);
    }

    /**
     * Any layout passed here must contain the views that OfferListViewHolder and its base class
     * look up.
     */
    public OffersCliqqShopAdapter(Context context, List<IDisplayableContent> data, int layoutId) {
        super(context, data);
        this.layoutId = layoutId;
    }

    @Override
    public int getLayout() {
        return layoutId;
    }

    /**
     * Fills one card. For account entries the wrapped Offer or CliqqShopItem is taken from the
     * wrapper, so offer or cliqqShopItem is set in both the plain and the account case. showSpacer
     * controls header rows: when true the header shows as a separator with the given text, when
     * false the card is hidden. The branches below test accountOffer before offer, so only a plain
     * Offer reaches the second branch. An entry of none of the four types gets no field set at
     * all.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void bind(OfferListViewHolder holder, IDisplayableContent c,Boolean showSpacer) {

        CliqqShopItem cliqqShopItem = null;
        AccountCliqqShopItem accountCliqqShopItem = null;
        Offer offer = null;
        AccountOffer accountOffer = null;
        // Set only for a plain Offer. An AccountOffer is recognised by instanceof where needed.
        Boolean isOffer = false;

        if (c instanceof Offer) {
            isOffer = true;
            offer = (Offer) c;
        }
        else if( c instanceof AccountOffer) {
            accountOffer = (AccountOffer) c;
            offer = accountOffer.getOffer();
        }
        else if( c instanceof CliqqShopItem) {
            cliqqShopItem = (CliqqShopItem) c;
        }
        else if( c instanceof AccountCliqqShopItem) {
            accountCliqqShopItem = (AccountCliqqShopItem) c;
            cliqqShopItem = accountCliqqShopItem.getCliqqShopItem();
        }

        if (isOffer||c instanceof AccountOffer) {
            holder.setTitle(offer != null ? offer.getTitle() : null);
        } else if (c instanceof CliqqShopItem||c instanceof AccountCliqqShopItem ) {
            holder.setTitle(cliqqShopItem != null ? cliqqShopItem.getTitle() : null);
        }

        // In this branch, rows with a reference number are real entries and rows without one are
        // headers.
        if (accountOffer!=null) {

            if (showSpacer) {
                if (accountOffer.getReferenceNumber() == null)
                    holder.setSeparator(accountOffer.getMessage());
                else
                    holder.hideSeparator();
            } else {
                if (accountOffer.getReferenceNumber() == null)
                    holder.hideOffer();
                else
                    holder.hideSeparator();
            }
            // The status starts as AVAILABLE with the reference line as subtitle. Expired is
            // tested before claimed, so it wins when both flags are set.
            holder.setSubtitleColor(android.R.color.holo_red_dark);
            String defaultSubtext = "Reference number: " + accountOffer.getReferenceNumber();
            String status = AVAILABLE;
            String subtext = defaultSubtext;
            if (accountOffer.isExpired()) {
                status = EXPIRED;
                subtext = "This reward is already expired.";
            }else if (accountOffer.isClaimed()) {
                status = CLAIMED;
                subtext = "This reward is already claimed.";
            }

            // A sender with a mobile number puts a gift line in front of the subtitle, joined by a
            // <BR /> tag. A plus sign is added when the sender's text passes the global phone
            // number check. Example: for a claimed gift the subtitle becomes the Gift from line,
            // then This reward is already claimed.
            if (accountOffer.getSender() != null && accountOffer.getSender().getMobileNumber() != null) {
                if (PhoneNumberUtils.isGlobalPhoneNumber(accountOffer.getSender().toString()))
                    subtext = "Gift from +" + accountOffer.getSender().toString() + "<BR />" + subtext;
                else
                    subtext = "Gift from " + accountOffer.getSender().toString() + "<BR />" + subtext;
            }
            holder.setSubtitle(subtext);
            // Always uses the expiry date with isClaimed true, so an account offer with no expiry
            // date shows the wallet message instead of a date.
            holder.setDisplayDate(accountOffer.getDateExpired(),true,status);
            if (offer != null) {
                holder.setImage(offer);
            }
        }else if (offer!=null){
            if (showSpacer) {
                if (offer.getCode() == null) holder.setSeparator(offer.getTitle());
                else holder.hideSeparator();
            } else {
                if (offer.getCode() == null) holder.hideOffer();
                else holder.hideSeparator();
            }
            // A promo base type shows Promo. Otherwise a null amount, or an amount equal to zero,
            // shows the description, and any other amount shows the RequiredPoints text. The zero
            // test uses BigDecimal.equals, which also compares scale, so only a scale-2 value such
            // as 0.00 counts as zero here.
            if (offer.getRequiredPoints() != null) {
                if (offer.getRequiredPoints().getBaseType().equals(Balance.BaseType.promo)) {
                    holder.setSubtitle("Promo");
                }
                else {
                    BigDecimal DECIMAL_ZERO = BigDecimal.ZERO.setScale(2 , BigDecimal.ROUND_HALF_UP);
                    BigDecimal CREDITS = offer.getRequiredPoints().getAmount();
                    if (CREDITS==null||CREDITS.equals(DECIMAL_ZERO)) {
                        holder.setSubtitle(offer.getDescription());
                    }
                    else{
                        String s = offer.getRequiredPoints().toString();
                        holder.setSubtitle(s);
                    }
                }
                holder.setSubtitleColor(android.R.color.holo_red_dark);
            }
            else {
                holder.setSubtitleColor(android.R.color.holo_red_dark);
                holder.setSubtitle(offer.getDescription());
            }
            // isClaimed is false, so a null display-until date reads Available until the current
            // time.
            holder.setDisplayDate(offer.getDisplayUntil(),false,AVAILABLE);
            holder.setImage(offer);
        }
        else if( accountCliqqShopItem !=null||c instanceof AccountCliqqShopItem ) {
            if(accountCliqqShopItem.getReferenceNumber()==null) holder.hideOffer();else holder.hideSeparator();
            String defaultSubtext = "Tracking #: " + StringUtils.hypenize(accountCliqqShopItem.getTrackingNumber()) + "<BR />" +"Ref#: "+ accountCliqqShopItem.getReferenceNumber() ;
            String status = AVAILABLE;
            String subtext = defaultSubtext;
            // Account shop items use a black subtitle. The other three cases use red.
            holder.setSubtitleColor(android.R.color.black);
            // Precedence is expired, then claimed, then a For_Pickup status. For_Pickup and any
            // other status keep the tracking subtitle, and any other status also keeps AVAILABLE.
            if (accountCliqqShopItem.isExpired()) {
                subtext = "This reward is already expired.";
                status = EXPIRED;
            }else if (accountCliqqShopItem.isClaimed()) {
                subtext = "This reward is already claimed.";
                status = CLAIMED;
            }else if(accountCliqqShopItem.getStatus() == AccountCliqqShopItem.Status.For_Pickup) {
                status = FOR_PICKUP;
            }
            holder.setSubtitle(subtext);
            // For-pickup and expired rows show the expiry date, and claimed rows show the claim
            // date. An AVAILABLE row does not call setDisplayDate, so its date view keeps the text
            // it already had.
            switch (status){
                case FOR_PICKUP :
                case EXPIRED :
                    holder.setDisplayDate(accountCliqqShopItem.getDateExpired(),true,status);
                    break;
                case CLAIMED :
                    holder.setDisplayDate(accountCliqqShopItem.getClaimDate(),true,status);
                    break;
            }
            if (cliqqShopItem !=null) {
                holder.setImage(cliqqShopItem);
            }
        }
        else if (cliqqShopItem !=null) {
            if (showSpacer) {
                if (cliqqShopItem.getCode() == null) holder.setSeparator(cliqqShopItem.getTitle());
                else holder.hideSeparator();
            } else {
                if (cliqqShopItem.getCode() == null) holder.hideOffer();
                else holder.hideSeparator();
            }
            if (cliqqShopItem.getRequiredPoints() != null) {
                if (cliqqShopItem.getRequiredPoints().getBaseType().equals(Balance.BaseType.promo)) {
                    holder.setSubtitle("Promo");
                }
                else {
                    BigDecimal DECIMAL_ZERO = BigDecimal.ZERO.setScale(2 , BigDecimal.ROUND_HALF_UP);
                    BigDecimal CREDITS = cliqqShopItem.getRequiredPoints().getAmount();
                    if (CREDITS==null||CREDITS.equals(DECIMAL_ZERO)) {
                        holder.setSubtitle(cliqqShopItem.getDescription());
                    }
                    else{
                        String s = cliqqShopItem.getRequiredPoints().toString();
                        holder.setSubtitle(s);
                    }
                }
                holder.setSubtitleColor(android.R.color.holo_red_dark);
            }
            else {
                holder.setSubtitleColor(android.R.color.holo_red_dark);
                holder.setSubtitle(cliqqShopItem.getDescription());
            }
            holder.setDisplayDate(cliqqShopItem.getDisplayUntil(),false,AVAILABLE);
            holder.setImage(cliqqShopItem);
        }
    }

    /**
     * Builds the showSpacer flag for bind. The last row always gets false. A header row followed
     * directly by a header row of the same type also gets false and is hidden, so only the last
     * header of a run shows as a separator. Example: for [header A, header B, item], A gets false
     * and is hidden, and B gets true and shows its title. The item gets false as the last row, but
     * an entry with a code only has its separator hidden either way.
     */
    @Override
    public void onBindViewHolder(@NonNull ListViewHolder holder, int position) {
        // The holder is marked non-recyclable, so RecyclerView creates new holders instead of
        // reusing this one with its earlier state.
        holder.setIsRecyclable(false);
        // A null list or a position past the end leaves the holder untouched.
        if (data != null&& data.size() > position) {
            IDisplayableContent c = data.get(position);
            Boolean b = true;
            if (position == data.size() - 1) {
                b = false;
            }
            else{
                if (c instanceof Offer) {
                    if (((Offer) c).getCode() == null) {
                        IDisplayableContent d_next = data.get(position + 1);
                        if (d_next instanceof Offer)
                            if (((Offer) d_next).getCode() == null) b = false;
                    }
                } else if (c instanceof AccountOffer) {
                    if (((AccountOffer) c).getReferenceNumber() == null) {
                        IDisplayableContent d_next = data.get(position + 1);
                        if (d_next instanceof AccountOffer)
                            if (((AccountOffer) d_next).getReferenceNumber() == null) b = false;
                    }
                } else if (c instanceof CliqqShopItem) {
                    if (((CliqqShopItem) c).getCode() == null) {
                        IDisplayableContent d_next = data.get(position + 1);
                        if (d_next instanceof CliqqShopItem)
                            if (((CliqqShopItem) d_next).getCode() == null) b = false;
                    }
                } else if (c instanceof AccountCliqqShopItem) {
                    if (((AccountCliqqShopItem) c).getReferenceNumber() == null) {
                        IDisplayableContent d_next = data.get(position + 1);
                        if (d_next instanceof AccountCliqqShopItem) {
                            if (((AccountCliqqShopItem) d_next).getReferenceNumber() == null) b = false;
                        }
                    }
                }
            }
            // The cast holds because onCreateViewHolder only creates OfferListViewHolder.
            bind((OfferListViewHolder)holder, c,b);
        }
    }

    /**
     * Inflates getLayout() without attaching it to the parent, as RecyclerView requires, and wraps
     * it in the holder type that bind casts to.
     */
    @Override
    @NonNull
    public ListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        View v = inflater.inflate(getLayout(), parent, false);
        return new OfferListViewHolder(inflater.getContext(),v);
    }

    /**
     * Opens the details screen for the tapped entry. Offers and account offers go to the first two
     * branches and shop items to the last two. Required points are checked before code, so an
     * entry with both opens the points screen. Account entries go under an account key, and plain
     * ones go under reward or coupon.
     */
    @Override
    public void onClick(AbstractListAdapter.ListViewHolder holder, IDisplayableContent c1) {

        Boolean isOffer = false;
        CliqqShopItem cliqqShopItem = null;
        AccountCliqqShopItem accountCliqqShopItem = null;
        Offer offer = null;
        AccountOffer accountOffer = null;

        if (c1 instanceof Offer) {
            offer = (Offer) c1;
            isOffer = true;
        }
        else if( c1 instanceof AccountOffer) {
            // Unlike in bind, isOffer also covers account offers here, so both are routed to the
            // offer screens.
            isOffer = true;
            accountOffer = (AccountOffer) c1;
            offer = accountOffer.getOffer();
        }
        else if( c1 instanceof CliqqShopItem) {
            cliqqShopItem = (CliqqShopItem) c1;
        }
        else if( c1 instanceof AccountCliqqShopItem) {
            accountCliqqShopItem = (AccountCliqqShopItem) c1;
            cliqqShopItem = accountCliqqShopItem.getCliqqShopItem();
            // without required points the shop item is incomplete, so reload it from the database
            if (cliqqShopItem!=null&&cliqqShopItem.getRequiredPoints()==null) {
                // Looks the row up by reference number, which this DAO uses as its id. A null
                // result or an SQLException keeps the item already in hand.
                DatabaseHelper helper = (DatabaseHelper) OpenHelperManager.getHelper(getContext());
                try {
                    Dao<AccountCliqqShopItem, String> accountCliqqShopItemDao = helper.getDao(AccountCliqqShopItem.class);
                    AccountCliqqShopItem refreshedItem = accountCliqqShopItemDao.queryForId(accountCliqqShopItem.getReferenceNumber());
                    if (refreshedItem!=null) {
                        accountCliqqShopItem = refreshedItem;
                        cliqqShopItem = accountCliqqShopItem.getCliqqShopItem();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        // An entry of another type does nothing, and so does an account entry whose wrapped offer
        // or shop item is null.
        if (offer==null&&cliqqShopItem==null) return;

        // An entry with neither required points nor a code matches no branch, so nothing opens.
        if (isOffer&&offer.getRequiredPoints() !=null) {
            Intent intent = new Intent(getContext(), RewardsDetailsActivity.class);
            if (accountOffer!=null) intent.putExtra("account_offer",accountOffer);
            else intent.putExtra("reward", offer);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
        else if (isOffer&&offer.getCode() !=null) {
            Intent intent = new Intent(getContext(), CouponsDetailsActivity.class);
            if (accountOffer!=null) intent.putExtra("account_offer",accountOffer);
            else intent.putExtra("coupon", offer);
            getContext().startActivity(intent);
        }
        else if (!isOffer&&cliqqShopItem.getRequiredPoints() !=null) {
            Intent intent = new Intent(getContext(), CliqqShopDetailsActivity.class);
            if (accountCliqqShopItem!=null) {
                intent.putExtra("account_cliqq_shop_item", accountCliqqShopItem);
                intent.putExtra("isHistory", true);
            }else intent.putExtra("reward", cliqqShopItem);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
        else if (!isOffer&&cliqqShopItem.getCode() !=null) {
            Intent intent = new Intent(getContext(), CliqqShopDetailsActivity.class);
            if (accountCliqqShopItem!=null) {
                intent.putExtra("account_cliqq_shop_item", accountCliqqShopItem);
                intent.putExtra("isHistory", true);
            }else intent.putExtra("reward", cliqqShopItem);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }
}
