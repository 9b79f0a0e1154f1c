/*
 * Abstract base for a points card, built like FragmentCard but with a styled balance. onCreateView
 * colours the balance, its label and the rewards row by host activity type. It also attaches a
 * watcher that, outside OpToCliqqActivity, rewrites the balance as a small superscript "PTS "
 * prefix followed by the formatted number. onResume fills the balance from CacheManager and the
 * last-updated text from its timestamp. setOnClickListener stores or applies a listener depending
 * on whether the view exists.
 */
package com.soldevex.loyalty.Fragments.card;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Fragments.DataFragment;
import com.soldevex.loyalty.Fragments.main.FragmentRewards;
import com.soldevex.loyalty.Fragments.main.FragmentTabHome;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.MainActivity;
import com.soldevex.loyalty.screens.openpoints.OpToCliqqActivity;
import com.soldevex.loyalty.screens.utils.DataActivity;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.StringUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;

import java.util.Date;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;

import org.ocpsoft.prettytime.PrettyTime;

public abstract class FragmentCardExtension extends DataFragment
                                   implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * tv_cardBalance_label and rewards_linear_layout are only restyled here; tv_lastUpdated is
     * never looked up in this class.
     */
    public AutofitTextView tv_balance_label, tv_cardBalance_label;
    public AutofitTextView tv_cardBalance;
    public LinearLayout rewards_linear_layout;
    public TextView tv_lastUpdated;
    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    public View.OnClickListener onClickListener;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof DataActivity) {
            DataFragment fragment;
            DataActivity activity = (DataActivity) getActivity();

            // The home tab fragment is preferred; the rewards fragment's refresh layout is used
            // only when the home one is absent.
            fragment = (FragmentTabHome) activity.getFragment(FragmentTabHome.class);
            DataFragment fragment2 = (FragmentRewards) activity.getFragment(FragmentRewards.class);

            if (fragment != null)
                this.layout_swipeRefreshLayout = fragment.getSwipeRefreshLayout();
            else {
                if (fragment2 != null)
                    this.layout_swipeRefreshLayout = fragment2.getSwipeRefreshLayout();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(getLayoutID(), container, false);

        layout.setOnClickListener(onClickListener);

        // On API levels below 20 the root must be a CardView for corner-overlap padding to be
        // turned off; otherwise the cast fails and is printed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                ((CardView) layout).setPreventCornerOverlap(false);
            } catch (Exception e) { e.printStackTrace(); }
        }

        tv_balance_label = (AutofitTextView) layout.findViewById(R.id.tv_balance_label);
        tv_cardBalance_label = (AutofitTextView) layout.findViewById(R.id.tv_cardBalance_label);
        rewards_linear_layout = (LinearLayout) layout.findViewById(R.id.rewards_linear_layout);

        if (layout.findViewById(R.id.tv_cardBalance) != null) {
            tv_cardBalance = (AutofitTextView) layout.findViewById(R.id.tv_cardBalance);

            // MainActivity tints all three views cards_light, OpToCliqqActivity tints the balance
            // and the rewards row but leaves the label, and any other host uses light_gray. Both
            // extra views are used without null checks, so a layout with tv_cardBalance must
            // contain them too.
            if (getActivity() instanceof MainActivity)
            {
                tv_cardBalance_label.setBackgroundResource(R.color.cards_light);
                tv_cardBalance.setBackgroundResource(R.color.cards_light);
                rewards_linear_layout.setBackgroundResource(R.color.cards_light);
            } else if (getActivity() instanceof OpToCliqqActivity)
            {
                tv_cardBalance.setBackgroundResource(R.color.cards_light);
                rewards_linear_layout.setBackgroundResource(R.color.cards_light);
            } else
            {
                tv_cardBalance_label.setBackgroundResource(R.color.light_gray);
                tv_cardBalance.setBackgroundResource(R.color.light_gray);
                rewards_linear_layout.setBackgroundResource(R.color.light_gray);
            }

            tv_cardBalance.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    String originalString = tv_cardBalance.getText().toString();

                    // In OpToCliqqActivity the watcher does nothing, so the balance keeps exactly
                    // the text that was set.
                    if (!(getActivity() instanceof OpToCliqqActivity)) {
                        SpannableStringBuilder builder = new SpannableStringBuilder();

                        try {
                            //create spannablestring for the icon
                            SpannableString spannablestring = new SpannableString("PTS ");
                            // Spans 0 to 4 cover the four characters of "PTS ", raising them,
                            // halving their size and colouring them black.
                            spannablestring.setSpan(new SuperscriptSpan(), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannablestring.setSpan(new RelativeSizeSpan(0.5f), 0, 4, 0);
                            // getResources throws when the fragment is detached; the catch then
                            // leaves the builder without the prefix, and only the number is
                            // appended.
                            spannablestring.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.v12_black)), 0, 4, 0);
                            builder.append(spannablestring);
                            //create spannablestring for the text
                            spannablestring = new SpannableString(originalString);
                            spannablestring.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.v12_orange_outline)), 0, originalString.length(), 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Example: "1234" yields "PTS " plus the result of
                        // StringUtils.getDecimalFormattedString("1234"); empty text is appended
                        // unchanged.
                        if (!originalString.isEmpty()) {
                            builder.append(StringUtils.getDecimalFormattedString(originalString));
                        } else {
                            builder.append(originalString);
                        }
                    try {
                        // Removed so the setText calls below do not re-enter this watcher; it is
                        // reattached on both the normal and failure paths.
                        tv_cardBalance.removeTextChangedListener(this);

                        if (!originalString.equals("")) {
                            // Checks use the text as it was on entry: ".5" and "05" trigger these
                            // branches, and the final setText below writes the builder made from
                            // that same entry text.
                            if (originalString.startsWith(".")) {
                                tv_cardBalance.setText("0.");
                            }

                            if (originalString.startsWith("0") && !originalString.startsWith("0.")) {
                                tv_cardBalance.setText("");
                            }

                            // Set as a spannable buffer so the prefix spans are kept.
                            if (!originalString.equals(""))
                                tv_cardBalance.setText(builder, TextView.BufferType.SPANNABLE);
                        }

                        tv_cardBalance.addTextChangedListener(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                        tv_cardBalance.addTextChangedListener(this);
                    }
                }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });
        }

        return layout;
    }

    /**
     * Cache keys and layout id a subclass must supply; a null key skips the matching part of
     * onResume.
     */
    public abstract String getCacheBalance();
    public abstract String getCacheLastUpdatedKey();
    public abstract int getLayoutID();

    @Override
    public void onResume() {
        super.onResume();

        try {
            if (getCacheBalance() != null) {
                // A missing entry shows "0.00"; a parse failure is recorded and the raw cached
                // string is shown.
                String balance = CacheManager.get(getCacheBalance());

                try {
                    if(balance == null) balance = "0.00";
                    else balance =  BalanceUtils.displaySpecific(BalanceUtils.getBalance(balance));
                } catch (NumberFormatException ex) {
                    crashlytics.recordException(ex);
                }
                // Goes through the watcher, so outside OpToCliqqActivity the cached value is shown
                // with the "PTS " prefix.
                tv_cardBalance.setText(balance);
            }

            if (getCacheLastUpdatedKey() != null)
            {
                Date lastUpdated = CacheManager.getTimestamp(getCacheLastUpdatedKey());

                if (lastUpdated != null) {
                    // e.g. "Last updated 2 days ago", written only when a subclass has assigned
                    // tv_lastUpdated.
                    String text = "Last updated " + new PrettyTime(Locale.ENGLISH).format(lastUpdated);

                    if (tv_lastUpdated != null) {
                        tv_lastUpdated.setText(text);
                    }
                }
            }
        } catch (Exception ex) { }
    }

    /**
     * Before the view exists the listener is kept for onCreateView; afterwards it is set straight
     * on the root view and the field is not updated.
     */
    public void setOnClickListener(View.OnClickListener onClickListener)
    {
        if (layout == null) this.onClickListener = onClickListener;
        else layout.setOnClickListener(onClickListener);
    }
}
