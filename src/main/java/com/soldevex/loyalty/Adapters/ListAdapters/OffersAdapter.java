/*
 * Binds a mixed list of Offer and AccountOffer items to card_offer views and opens a detail screen
 * when a card is tapped. onBindViewHolder looks at each item and the one after it to decide
 * whether a codeless entry acts as a visible section header or is hidden. It then hands off to
 * bind, which fills title, subtitle, colour, date and image through the nested
 * OfferListViewHolder. onClick picks the target screen from the offer's required-points base type
 * or coupon code, logging a product-view event for peso, peso-stamp and lotto rewards.
 */
package com.soldevex.loyalty.Adapters.ListAdapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.facebook.FacebookSdk;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.RequiredPoints;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.coupons.CouponsDetailsActivity;
import com.soldevex.loyalty.screens.rewards.PointsToPesoActivity;
import com.soldevex.loyalty.screens.rewards.RewardsDetailsActivity;
import com.soldevex.loyalty.screens.rewards.lotto.LottoRewardDetailsActivity;
import com.soldevex.loyalty.service.LogHandlerService;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.cache.ImageCacheManager;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * The list in data may hold both plain offers and account offers; any other IDisplayableContent is
 * bound with a null offer and gets its card hidden.
 */
public class OffersAdapter extends AbstractListAdapter {

    public OffersAdapter(Context context, List<IDisplayableContent> items) {
        super(context, items);
    }

    @TargetApi(14)
    private void bind(final OfferListViewHolder holder, IDisplayableContent item, Boolean isClaim) {
        Offer offer = null;
        AccountOffer accOffer = null;

        if (item instanceof Offer) {
            offer = (Offer) item;
        } else if (item instanceof AccountOffer) {
            accOffer = (AccountOffer) item;
            offer = accOffer.getOffer();
        }

        // Runs before the branches so the title is set, or cleared with null, even when the item
        // is neither offer type.
        holder.setTitle(offer == null ? null : offer.getTitle());

        if (accOffer != null) {
            if (isClaim) {
                if (accOffer.getReferenceNumber() == null) {
                    holder.setSeparator(accOffer.getMessage());
                } else {
                    holder.hideSeparator();
                }
            }
            else {
                if (accOffer.getReferenceNumber() == null) {
                    holder.hideOffer();
                } else {
                    holder.hideSeparator();
                }
            }
            // Expired takes priority over claimed, and either message replaces the reference line.
            String reference = "Reference number: " + accOffer.getReferenceNumber();
            holder.setSubtitleColor(android.R.color.black);
            if (accOffer.isExpired()) {
                reference = "This reward is already expired.";
            } else if (accOffer.isClaimed()) {
                reference = "This reward is already claimed.";
            }
            // A sender line is put above the reference text, joined by a BR tag, and gets a
            // leading plus when the sender's text passes the global phone number check.
            if (accOffer.getSender()!=null && accOffer.getSender().getMobileNumber() != null) {
                if(PhoneNumberUtils.isGlobalPhoneNumber(accOffer.getSender().toString())){
                    reference = "Gift from +" + accOffer.getSender() + "<BR />" + reference;
                }else{
                    reference = "Gift from " + accOffer.getSender() + "<BR />" + reference;
                }
            }

            holder.setSubtitle(reference);
            // The true flag selects the claim wording, and a null expiry shows the in-wallet
            // message instead of a date.
            holder.setDisplayDate(accOffer.getDateExpired(), true);

        } else {
            if (offer != null) {
                if (isClaim) {
                    if (offer.getCode() == null) {
                        holder.setSeparator(offer.getTitle());
                    } else {
                        holder.hideSeparator();
                    }
                } else {
                    if (offer.getCode() == null) {
                        holder.hideOffer();
                    } else {
                        holder.hideSeparator();
                    }
                }
            } else {
                holder.hideOffer();
            }

            RequiredPoints rp = null;
            if (offer != null) {
                rp = offer.getRequiredPoints();
            }
            if (rp != null) {
                // The promo check uses getBaseType, while the wallet_item and lotto checks below
                // use getType.
                boolean isPago = rp.getBaseType().equals(Balance.BaseType.promo);
                // Sets a red default that the wallet_item branch then replaces with light orange.
                holder.setSubtitleColor(android.R.color.holo_red_dark);
                if (isPago) {
                    holder.setSubtitle(rp.toString());
                } else if (rp.getType().equals(Balance.BaseType.wallet_item)) {
                    // Show the amount followed by the CLIQQ Pay logo
                    String points = rp.toString() + "  ";
                    SpannableStringBuilder ssb = new SpannableStringBuilder(points);
                    Drawable d;
                    d = getContext().getResources().getDrawable(R.drawable.img_cliqqpaylogo_v2);
                    // The logo is scaled to the subtitle's line height and made three times as
                    // wide, so it stays sized to the text.
                    int width = holder.getSpannableSubtitleHeight() * 3;
                    int height = holder.getSpannableSubtitleHeight();
                    d.setBounds(0, 0, width, height);
                    ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                    ssb.setSpan(span, rp.toString().length()
                                    + 1
                            , rp.toString().length()
                                    + 2
                            , Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    holder.setSpannableSubtitle(ssb, TextView.BufferType.SPANNABLE);
                    holder.setSubtitleColor(R.color.lightOrange);
                } else {
                    // BigDecimal.equals also compares scale, so only an amount equal to 0.00 at
                    // scale 2 falls through to the description. A zero with another scale shows
                    // the amount text instead.
                    BigDecimal zero = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
                    if (rp.getAmount() != null && !rp.getAmount().equals(zero)) {
                        if (rp.getType().equals(Balance.BaseType.lotto)) {
                            holder.setSubtitle(rp.getBalanceAndLabel(offer));
                        } else {
                            holder.setSubtitle(rp.toString());
                        }
                    } else {
                        holder.setSubtitle(offer.getDescription());
                    }
                }
            } else {
                holder.setSubtitleColor(android.R.color.black);
                holder.setSubtitle(offer == null ? null : offer.getDescription());
            }

            // Non-account offers use the Available until wording, and a null display date is
            // treated as now.
            holder.setDisplayDate(offer == null ? null : offer.getDisplayUntil(), false);

            // Past the display date: hide the date and point to the entries instead.
            if (offer != null) {
                Date today = Calendar.getInstance().getTime();
                Date dateExpiry = offer.getDisplayUntil();

                // This runs after the subtitle and date are set so it overrides both. For example,
                // with displayUntil set to yesterday the date label turns invisible and the
                // subtitle reads View Entries.
                if (dateExpiry != null && today.after(dateExpiry)) {
                    holder.hideDisplayUntil();
                    holder.setSubtitle("View Entries");
                }
            }

        }

        if (offer != null) {
            holder.setImage(offer);
        }
    }



    /**
     * Packs the title, type and points into an attribute map under product_name, category and
     * price, then sends it as one tracked event.
     */
    public void NetcoreEventHandler (String Title, String Type, String Pts)
    {
        HashMap<String, Object> eventAttributes = new HashMap<>();
        eventAttributes.put("product_name", Title);
        eventAttributes.put("category", Type);
        eventAttributes.put("price", Pts);

        NetcoreUtils nc = new NetcoreUtils();
        nc.trackEvent("App_Redemption_RC_ProductView", eventAttributes);
    }

    @Override
    public void onClick(ListViewHolder holder, IDisplayableContent item) {

        // Attribute names line up by index with each LogValues array built below.
        String[] LogAttributes = new String[]{"Product Name","Category", "Price"};

        Offer offer = null;
        AccountOffer accountOffer = null;
        // The cast requires the adapter to be built with an Activity context; any other Context
        // throws ClassCastException here.
        Activity context = (Activity) getContext();

        if (item instanceof Offer) {
            offer = (Offer) item;
        } else if (item instanceof AccountOffer) {
            accountOffer = (AccountOffer) item;
            offer = ((AccountOffer) item).getOffer();
        }

        // A null offer, for example from an account offer with no offer or an unknown item type,
        // makes the tap do nothing.
        if (offer == null) return;

        // Peso and peso-stamp rewards go to the points-to-peso screen whether the item is a plain
        // offer or an account offer. The early return keeps them out of the lotto and generic
        // branches below.
        if (offer.getRequiredPoints() != null
                && (offer.getRequiredPoints().getBaseType().equals(Balance.BaseType.peso)
                || offer.getRequiredPoints().getBaseType().equals(Balance.BaseType.peso_stamp))) {

            if(offer.getRequiredPoints().getBaseType().equals(Balance.BaseType.peso))
            {
                String[] LogValues = new String[]{offer.getDisplayName(),"PESO",offer.getRequiredPoints().toString()};
                LogHandlerService.logEvents(FacebookSdk.getApplicationContext(), "All",
                        "App_Redemption_RC_ProductView", LogAttributes, LogValues);
            }
            else
            {
                String[] LogValues = new String[]{offer.getDisplayName(),"PESO STAMP",offer.getRequiredPoints().toString()};
                LogHandlerService.logEvents(FacebookSdk.getApplicationContext(), "All",
                        "App_Redemption_RC_ProductView", LogAttributes, LogValues);
            }

            Intent inte = new Intent(context, PointsToPesoActivity.class);
            String pointType = offer.getRequiredPoints().getName();
            // Only peso-stamp rewards pass the required-points name as pointType.
            if (offer.getRequiredPoints().getBaseType().equals(Balance.BaseType.peso_stamp)) {
                inte.putExtra("pointType", pointType);
            }

            inte.putExtra("reward", offer);
            context.startActivity(inte);

            return;

        }
        // Order of checks decides the screen: peso types first, then lotto, then any other
        // required points, and finally coupons with a code. An offer with neither required points
        // nor a code opens nothing.
        if (offer.getRequiredPoints() != null
                && offer.getRequiredPoints().getBaseType().equals(Balance.BaseType.lotto)) {

            String[] LogValues = new String[]{offer.getDisplayName(),"LOTTO",offer.getRequiredPoints().toString()};
            LogHandlerService.logEvents(FacebookSdk.getApplicationContext(), "All",
                    "App_Redemption_RC_ProductView", LogAttributes, LogValues);

            Intent inte = new Intent(context, LottoRewardDetailsActivity.class);
            inte.putExtra("reward", offer);
            context.startActivity(inte);

        } else if (offer.getRequiredPoints() != null) {

            Intent i = new Intent(context, RewardsDetailsActivity.class);
            // Account offers are passed whole under account_offer. Plain offers go under reward
            // here and under coupon in the coupon branch.
            if (accountOffer != null) i.putExtra("account_offer", accountOffer);
            else i.putExtra("reward", (Serializable) offer);
            context.startActivity(i);
        } else if (offer.getCode() != null) {

            Intent i = new Intent(context, CouponsDetailsActivity.class);
            if (accountOffer != null) i.putExtra("account_offer", accountOffer);
            else i.putExtra("coupon", (Serializable) offer);
            context.startActivity(i);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ListViewHolder holder, int position) {
        // Guards against binding a position past the end of the current data.
        if (data == null || data.size() <= position) return;
        IDisplayableContent item = data.get(position);
        boolean isClaimList;
        // The last item always gets false, so a trailing codeless header is hidden. For example,
        // for the sequence header (no code), item A (code), header2 (no code), header3 (no code):
        // the first header gets true because A has a code; header2 gets false because header3 has
        // none; header3 is last. Only the first header shows.
        if (position != data.size() - 1) {
            if (item instanceof Offer) {
                if (((Offer) item).getCode() == null) {

                    IDisplayableContent nextItem = data.get(position + 1);
                    if (nextItem instanceof Offer) {
                        isClaimList = ((Offer) nextItem).getCode() != null;
                    } else {
                        isClaimList = true;
                    }
                } else {
                    // Items that already have a code or reference number get true, but bind hides
                    // their separator either way, so the flag only matters for header entries.
                    isClaimList = true;
                }
            } else if (item instanceof AccountOffer) {
                if (((AccountOffer) item).getReferenceNumber() == null) {

                    IDisplayableContent nextItem = data.get(position + 1);
                    if (nextItem instanceof AccountOffer) {
                        isClaimList = ((AccountOffer) nextItem).getReferenceNumber() != null;
                    } else {
                        // When the next item is of the other type, the header is kept visible.
                        isClaimList = true;
                    }
                } else {
                    isClaimList = true;
                }
            } else {
                isClaimList = true;
            }
        } else {
            isClaimList = false;
        }

        // The cast holds because onCreateViewHolder only ever creates OfferListViewHolder.
        bind((OfferListViewHolder) holder, item, isClaimList);
    }

    @NonNull
    @Override
    public ListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(getLayout(), parent, false);
        // Uses the inflater's context for the holder. Colours in setSubtitleColor are resolved
        // through the adapter's context instead.
        return new OfferListViewHolder(inflater.getContext(), view);
    }

    @Override
    public int getLayout() {
        return R.layout.card_offer;
    }

    /**
     * Adds the display-until label to the base holder along with date, image and colour helpers
     * used by bind.
     */
    public class OfferListViewHolder extends AbstractListAdapter.ListViewHolder {

        private final TextView tv_displayUntilDate;

        public OfferListViewHolder(Context inflaterContext, View view) {
            super(inflaterContext, view);
            tv_displayUntilDate = view.findViewById(R.id.tv_displayUntilDate);
        }

        public void hideDisplayUntil() {
            // INVISIBLE keeps the label's space in the layout, so the card height does not change.
            this.tv_displayUntilDate.setVisibility(View.INVISIBLE);
        }

        public void setDisplayDate(Date dateExpired, boolean isClaimedList) {

            // For a claimed entry with no expiry, a fixed wallet message replaces any date text.
            if (isClaimedList && dateExpired == null) {
                tv_displayUntilDate.setText("Currently in your wallet. Use this coupon now!");
                return;
            }

            String text;
            if (dateExpired == null)
                dateExpired = Calendar.getInstance().getTime();

            Date dateNow = Calendar.getInstance().getTime();

            Calendar dateEx = Calendar.getInstance();
            dateEx.setTime(dateExpired);
            // Moves the expiry back seven days to mark the start of its last week. With an expiry
            // ten days away, now is still before that point and the plain date format is used.
            // With an expiry three days away, now is past it and a relative English phrase is used
            // instead.
            dateEx.add(Calendar.DAY_OF_MONTH, -7);
            text = isClaimedList ? "Claim until " : "Available until ";

            if (dateNow.after(dateEx.getTime())) {
                text += (new PrettyTime(Locale.ENGLISH)).format(dateExpired);
            } else {
                text += DateUtils.displayGeneralDate(dateExpired);
            }
            tv_displayUntilDate.setText(text);
        }

        public void setImage(Offer offer) {
            try {
                if (iv_img != null) {
                    iv_img.setImageDrawable(null);
                    // Coupons and rewards get different fallback images, used both while loading
                    // and on error.
                    if (offer.isCoupon()) {
                        iv_img.setDefaultImageResId(R.drawable.redeem_default_coupon);
                        iv_img.setErrorImageResId(R.drawable.redeem_default_coupon);
                    } else {
                        iv_img.setDefaultImageResId(R.drawable.redeem_default_rewards);
                        iv_img.setErrorImageResId(R.drawable.redeem_default_rewards);
                    }
                    // Clearing the resource and drawable first stops a recycled view from briefly
                    // showing the previous item's image.
                    iv_img.setImageResource(0);
                    try {
                        String imageURL = offer.getImageURL();
                        if (imageURL == null) {
                            // A null URL is turned into an exception so it takes the same reset
                            // path as a malformed URL.
                            throw new NullPointerException();
                        }
                        // Validates the URL; throws for malformed ones
                        new URL(imageURL);
                        iv_img.setImageUrl(imageURL, ImageCacheManager.getImageLoader());
                    } catch (NullPointerException ex) {
                        iv_img.setImageResource(0);
                        iv_img.setImageDrawable(null);
                        iv_img.setImageUrl(null, ImageCacheManager.getImageLoader());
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

        public void setSubtitleColor(int colorId) {
            // Expects a colour resource id such as android.R.color.black, not a colour value, and
            // resolves it against the adapter's context.
            tv_subtitle.setTextColor(ContextCompat.getColor(OffersAdapter.this.getContext(), colorId));
        }
    }
}
