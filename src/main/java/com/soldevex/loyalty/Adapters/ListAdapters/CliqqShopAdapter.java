/*
 * A list adapter for shop offers, with rows that are either a CliqqShopItem or an
 * AccountCliqqShopItem wrapping one. onBindViewHolder decides from the next row whether this row
 * gets a separator. bind then fills the title, a subtitle (reference or status for account items,
 * otherwise cost or description), an "until" date and an image. onClick opens
 * CliqqShopDetailsActivity, passing the item under a key chosen by its kind. bind casts holders to
 * CliqqShopListViewHolder, which onCreateViewHolder always creates.
 */
package com.soldevex.loyalty.Adapters.ListAdapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.soldevex.loyalty.Models.Lists.AccountCliqqShopItem;
import com.soldevex.loyalty.Models.Lists.CliqqShopItem;
import com.soldevex.loyalty.Models.RequiredPoints;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.rewards.CliqqShopDetailsActivity;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.cache.ImageCacheManager;

import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class CliqqShopAdapter extends AbstractListAdapter {

    /**
     * Adds an "until" date line to the base row views. It also uses iv_img and tv_subtitle from
     * ListViewHolder.
     */
    public class CliqqShopListViewHolder extends ListViewHolder {
        private final TextView tv_displayUntilDate;

        public CliqqShopListViewHolder(Context context, @NonNull View itemView) {
            super(context, itemView);
            tv_displayUntilDate = itemView.findViewById(R.id.tv_displayUntilDate);
        }

        /**
         * Integer division truncates the millisecond gap to whole days. More than 6 days uses a
         * calendar date, otherwise a relative phrase from PrettyTime in English. For example, 3
         * days 5 hours ahead gives diffInDays 3, so the text is relative. Past dates give negative
         * days and also take the relative form. A null date clears the text so a recycled row does
         * not keep an old date.
         */
        public void setDisplayDate(Date date, boolean isRewards) {
            if (date != null) {
                Date todayDate = Calendar.getInstance().getTime();
                Long difference = date.getTime() - todayDate.getTime();
                Long diffSeconds = difference / 1000;
                Long diffMinutes = diffSeconds / 60;
                Long diffHours = diffMinutes / 60;
                Long diffInDays = diffHours / 24;

                String stringDate;

                if (diffInDays > 6) {
                    stringDate = DateUtils.displayGeneralDate(date);
                } else {
                    PrettyTime prettyTime = new PrettyTime(Locale.ENGLISH);
                    stringDate = prettyTime.format(date);
                }
                if (isRewards) {
                    stringDate = "Claim until " + stringDate;
                } else {
                    stringDate = "Available until " + stringDate;
                }
                tv_displayUntilDate.setText(stringDate);
            } else {
                tv_displayUntilDate.setText("");
            }
        }

        /**
         * Coupons and rewards each get their own placeholder and error drawable. A null or
         * malformed URL lands in the inner catch, which clears any pending load so the placeholder
         * shows. OutOfMemoryError is only printed.
         */
        public void setImage(CliqqShopItem cliqqShopItem) {
            try {
                if (iv_img != null) {
                    iv_img.setImageDrawable(null);

                    if(!cliqqShopItem.isCoupon()) {
                        iv_img.setDefaultImageResId(R.drawable.redeem_default_rewards);
                        iv_img.setErrorImageResId(R.drawable.redeem_default_rewards);
                    } else {
                        iv_img.setDefaultImageResId(R.drawable.redeem_default_coupon);
                        iv_img.setErrorImageResId(R.drawable.redeem_default_coupon);
                    }

                    iv_img.setImageResource(0);
                    try {
                        String imageURL = cliqqShopItem.getImageURL();
                        if (imageURL == null) {
                            throw new NullPointerException();
                        } else {
                            // Built only so that a malformed address throws MalformedURLException
                            // before any load starts. The object itself is not used.
                            URL url = new URL(imageURL);
                            iv_img.setImageUrl(imageURL, ImageCacheManager.getImageLoader());
                        }

                    } catch (Exception e) {
                        iv_img.setImageResource(0);
                        iv_img.setImageDrawable(null);
                        iv_img.setImageUrl(null, ImageCacheManager.getImageLoader());
                    }
                }
            } catch (java.lang.OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        /**
         * resourceId is a color resource, resolved through the adapter's context.
         */
        public void setSubtitleColor(int resourceId) {
            tv_subtitle.setTextColor(ContextCompat.getColor(CliqqShopAdapter.this.getContext(), resourceId));
        }

    }

    public CliqqShopAdapter(Context context, List<IDisplayableContent> items) {
        super(context, items);
    }


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void bind(CliqqShopListViewHolder holder, IDisplayableContent content, Boolean enableDivider) {
        CliqqShopItem cliqqShopItem = null;
        AccountCliqqShopItem accountCliqqShopItem = null;

        if (content instanceof CliqqShopItem) {
            cliqqShopItem = (CliqqShopItem) content;
        } else if (content instanceof AccountCliqqShopItem) {
            accountCliqqShopItem = (AccountCliqqShopItem) content;
            cliqqShopItem = accountCliqqShopItem.getCliqqShopItem();
        }

        holder.setTitle(cliqqShopItem == null ? null : cliqqShopItem.getTitle());
        // Only used for account item
        if (accountCliqqShopItem != null) {
            // Account rows without a reference number hide the offer, and rows with one hide the
            // separator.
            if(accountCliqqShopItem.getReferenceNumber() == null) {
                holder.hideOffer();
            } else {
                holder.hideSeparator();
            }
            holder.setSubtitleColor(android.R.color.black);
            // An expired item shows the expired message even if it is also claimed, and the
            // reference number shows only when neither applies.
            String subtitle = "Reference number: "+accountCliqqShopItem.getReferenceNumber();
            if (accountCliqqShopItem.isExpired()) {
                subtitle = "This reward is already expired.";
            } else if (accountCliqqShopItem.isClaimed()) {
                subtitle = "This reward is already claimed.";
            }
            holder.setSubtitle(subtitle);
            holder.setDisplayDate(accountCliqqShopItem.getDateExpired(), true);
        } else {
            if (cliqqShopItem != null) {
                // enableDivider comes from onBindViewHolder's look at the next row.
                if (enableDivider) {
                    // Code is null means it is a Reward. Separate with code items
                    if (cliqqShopItem.getCode() == null) {
                        holder.setSeparator(cliqqShopItem.getTitle());
                    } else {
                        holder.hideSeparator();
                    }
                } else {
                    // Code element is present, then it's a coupon...
                    if (cliqqShopItem.getCode() == null) {
                        holder.hideOffer();
                    } else {
                        holder.hideSeparator();
                    }
                }
            } else {
                holder.hideOffer();
            }
            RequiredPoints requiredPoints = (cliqqShopItem == null ? null : cliqqShopItem.getRequiredPoints());
            // <editor-fold = #Require Points. Points which are POINTS or MAXLPTS (Coupon/Rewards) >
            if(cliqqShopItem != null) {

                if (cliqqShopItem.getPriceList() != null) {
                    // Called before the currency and points cost are read.
                    cliqqShopItem.initializeCSCosts();

                    String currency = cliqqShopItem.getCurrency();
                    BigDecimal pointsCost = cliqqShopItem.getPointsCost();
                    // The plural "s" is added only when the cost is above 1. For example, a cost
                    // of 1, or 0, reads "Point" and a cost of 2 reads "Points".
                    String plural = pointsCost.compareTo(BigDecimal.ONE) > 0 ? "s" : "";
                    // The subtitle is built as font markup in orange rather than plain text.
                    String displayPoints = "<font color='#fc7f04'>" + BalanceUtils.display(pointsCost) + " Point"+plural+"</font>";

                    if("MAXLPTS".equals(currency)) {

                        // getRemainingCash must hold a numeric string here. A null or non-number
                        // throws, and nothing in this method catches it.
                        double remainingCash = Double.parseDouble(cliqqShopItem.getRemainingCash());
                        String displayCash = BalanceUtils.displaySpecific(BigDecimal.valueOf(remainingCash));

                        // The cash part is appended only when cash remains. For example, a
                        // remaining cash of 0 shows the points alone.
                        if(remainingCash > 0) {
                            displayPoints += "<font color='#fc7f04'> + ₱ " + displayCash + "</font>";
                        }

                    }

                    holder.setSubtitle(displayPoints);

                } else {
                    holder.setSubtitleColor(android.R.color.black);
                    String secondTitle = cliqqShopItem.getDescription();
                    holder.setSubtitle(secondTitle);
                }
            } else if (requiredPoints != null) {
                if(requiredPoints.getBaseType().equals(Balance.BaseType.promo)) {
                    holder.setSubtitle("Promo");
                } else {
                    BigDecimal zero = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
                    BigDecimal requiredPointsValue = requiredPoints.getAmount();
                    if ( requiredPointsValue == null || requiredPointsValue.equals(zero)) {
                        holder.setSubtitle(cliqqShopItem.getDescription());
                    } else {
                        holder.setSubtitle(requiredPoints.toString());
                    }
                }
                holder.setSubtitleColor(android.R.color.holo_red_dark);
            } else {
                holder.setSubtitleColor(android.R.color.black);
                // Rows without a shop item get a null subtitle in black.
                String secondTitle = cliqqShopItem == null ? null : cliqqShopItem.getDescription();
                holder.setSubtitle(secondTitle);
            }
            // </editor-fold>
            holder.setDisplayDate(cliqqShopItem != null ? cliqqShopItem.getDisplayUntil() : null, false);
        }
        // No image is set for rows without a shop item, so they keep their previous image state.
        if (cliqqShopItem != null) {
            holder.setImage(cliqqShopItem);
        }
    }

    @Override
    public void onClick(AbstractListAdapter.ListViewHolder holder, IDisplayableContent displayableContent) {
        // The adapter's context must be an Activity, or this cast fails.
        Activity activity = (Activity) getContext();
        Serializable cliqqShopItem = null;
        Serializable accountCliqqShopItem = null;
        if (displayableContent instanceof CliqqShopItem) {
            cliqqShopItem = (CliqqShopItem) displayableContent;
        } else if (displayableContent instanceof AccountCliqqShopItem) {
            accountCliqqShopItem = (AccountCliqqShopItem) displayableContent;
            cliqqShopItem = ((AccountCliqqShopItem) displayableContent).getCliqqShopItem();
        }

        // Rows that are neither kind of item do nothing when clicked.
        if(cliqqShopItem == null) return;

        // Required points are checked before the code, so an item with both opens under "reward".
        // Account items always go under their own key instead. Items with neither required points
        // nor a code do nothing.
        if(((CliqqShopItem) cliqqShopItem).getRequiredPoints() != null) {
            Intent i = new Intent(activity, CliqqShopDetailsActivity.class);
            if (accountCliqqShopItem != null) {
                i.putExtra("account_cliqq_shop_item", accountCliqqShopItem);
            } else {
                i.putExtra("reward", cliqqShopItem);
            }
            activity.startActivity(i);
        } else if (((CliqqShopItem) cliqqShopItem).getCode() != null) {
            Intent i = new Intent(activity, CliqqShopDetailsActivity.class);

            if (accountCliqqShopItem != null) {
                i.putExtra("account_cliqq_shop_item", accountCliqqShopItem);
            } else {
                i.putExtra("coupon", cliqqShopItem);
            }
            activity.startActivity(i);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ListViewHolder holder, int position) {
        // Positions beyond the list are skipped rather than throwing.
        if (data != null && data.size() > position) {
            IDisplayableContent cliqqShopItem = data.get(position);
            boolean enableSeparator = true;

            // A reward (no code) followed by another reward gets no separator, so a run of rewards
            // passes true only on its last row. For example, with rows [R1, R2, C1]: R1 gets false
            // and bind hides its offer, R2 gets true and shows a separator with its title, and C1,
            // being last, gets false and hides its separator. Account rows follow the same rule
            // with a null reference number.
            if (position != data.size() - 1) {
                if(cliqqShopItem instanceof CliqqShopItem) {
                    // If not Coupons.
                    if (((CliqqShopItem) cliqqShopItem).getCode() == null) {
                        IDisplayableContent nextCliqqShopItem = data.get(position + 1);
                        if (nextCliqqShopItem instanceof CliqqShopItem && ((CliqqShopItem) nextCliqqShopItem).getCode() == null) {
                            enableSeparator = false;
                        }
                    }
                } else if (cliqqShopItem instanceof AccountCliqqShopItem) {
                    if (((AccountCliqqShopItem) cliqqShopItem).getReferenceNumber() == null) {
                        IDisplayableContent nextCliqqShopItem = data.get(position + 1);
                        if (nextCliqqShopItem instanceof AccountCliqqShopItem && ((AccountCliqqShopItem) nextCliqqShopItem).getReferenceNumber() == null) {
                            enableSeparator = false;
                        }
                    }

                }
            } else {
                // The last row never gets a separator
                enableSeparator = false;
            }

            // The cast holds because onCreateViewHolder only ever creates CliqqShopListViewHolder.
            bind((CliqqShopAdapter.CliqqShopListViewHolder) holder, cliqqShopItem, enableSeparator);
        }
    }

    @NonNull
    @Override
    public ListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(getLayout(), parent, false);
        // The inflater's context is the one passed to the adapter, which setSubtitleColor and
        // onClick also use.
        return new CliqqShopAdapter.CliqqShopListViewHolder(inflater.getContext(), view);
    }

    @Override
    public int getLayout() {
        return R.layout.card_offer;
    }

}
