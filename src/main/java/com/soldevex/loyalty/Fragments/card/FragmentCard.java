/*
 * Abstract base for a card that shows a balance and when it was last updated. A subclass supplies
 * the layout and two cache keys. onCreateView inflates the layout, applies any click listener
 * stored earlier and attaches a watcher that reformats every text set on the balance view.
 * onResume fills that view from CacheManager. onActivityCreated copies the refresh layout of the
 * home or rewards fragment of a DataActivity host into the inherited layout_swipeRefreshLayout
 * field.
 */
package com.soldevex.loyalty.Fragments.card;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.soldevex.loyalty.screens.utils.DataActivity;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.StringUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;

import java.util.Date;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;

import org.ocpsoft.prettytime.PrettyTime;

public abstract class FragmentCard extends DataFragment
                                   implements SwipeRefreshLayout.OnRefreshListener {

    public AutofitTextView tv_balance_label;
    public AutofitTextView tv_cardBalance;
    public TextView tv_lastUpdated;
    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Listener saved by setOnClickListener before the view exists; onCreateView applies it to the
     * new root view.
     */
    public View.OnClickListener onClickListener;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof DataActivity) {
            DataFragment fragment;
            DataActivity activity = (DataActivity) getActivity();

            // The home tab fragment wins when both are present; the rewards fragment is used only
            // when the home one is missing.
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

        // Below API 20 the root is treated as a CardView and corner-overlap padding is turned off;
        // a root of another type makes the cast fail, which is only printed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                ((CardView) layout).setPreventCornerOverlap(false);
            } catch (Exception e) { e.printStackTrace(); }
        }

        tv_balance_label = (AutofitTextView) layout.findViewById(R.id.tv_balance_label);

        // Layouts without a tv_cardBalance view get no watcher and leave the field null.
        if (layout.findViewById(R.id.tv_cardBalance) != null) {
            tv_cardBalance = (AutofitTextView) layout.findViewById(R.id.tv_cardBalance);

            tv_cardBalance.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    String originalString = tv_cardBalance.getText().toString();

                    try {
                        // Detached while it rewrites the text so its own setText calls do not
                        // re-enter afterTextChanged; it is reattached on both the normal and the
                        // failure path.
                        tv_cardBalance.removeTextChangedListener(this);

                        if (!originalString.equals("")) {
                            // Both checks test the text as it was on entry: ".5" first becomes
                            // "0.", and "05" is cleared to an empty string before formatting.
                            if (originalString.startsWith(".")) {
                                tv_cardBalance.setText("0.");
                            }

                            if (originalString.startsWith("0") && !originalString.startsWith("0.")) {
                                tv_cardBalance.setText("");
                            }

                            // Separators from an earlier pass are stripped, e.g. "1,234.50" goes
                            // to the formatter as "1234.50".
                            String longval = tv_cardBalance.getText().toString().replaceAll(",", "");

                            tv_cardBalance.setText(StringUtils.getDecimalFormattedString(longval));
                        }

                        tv_cardBalance.addTextChangedListener(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                        tv_cardBalance.addTextChangedListener(this);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });
        }

        return layout;
    }

    /**
     * Cache key of the balance string, or null to skip showing a cached balance.
     */
    public abstract String getCacheBalance();
    /**
     * Cache key whose timestamp drives the last-updated text, or null to skip it.
     */
    public abstract String getCacheLastUpdatedKey();
    public abstract int getLayoutID();

    @Override
    public void onResume() {
        super.onResume();

        try {
            if (getCacheBalance() != null) {
                // A missing entry shows "0.00"; a stored value is parsed and redisplayed, and on
                // NumberFormatException the error is recorded and the raw string is shown.
                String balance = CacheManager.get(getCacheBalance());

                try {
                    if(balance == null) balance = "0.00";
                    else balance =  BalanceUtils.displaySpecific(BalanceUtils.getBalance(balance));
                } catch (NumberFormatException ex) {
                    crashlytics.recordException(ex);
                }
                // This setText passes through the watcher above, so the value is reformatted
                // again.
                tv_cardBalance.setText(balance);
            }

            if (getCacheLastUpdatedKey() != null)
            {
                Date lastUpdated = CacheManager.getTimestamp(getCacheLastUpdatedKey());

                if (lastUpdated != null) {
                    // PrettyTime gives a relative English phrase, e.g. "Last updated 3 hours ago";
                    // tv_lastUpdated is never looked up in this class, so the text appears only if
                    // a subclass assigns it.
                    String text = "Last updated " + new PrettyTime(Locale.ENGLISH).format(lastUpdated);

                    if (tv_lastUpdated != null) {
                        tv_lastUpdated.setText(text);
                    }
                }
            }
        } catch (Exception ex) { }
    }

    /**
     * Before onCreateView the listener is kept for later; afterwards it goes straight to the
     * current root view and the stored field is left unchanged.
     */
    public void setOnClickListener(View.OnClickListener onClickListener)
    {
        if (layout == null) this.onClickListener = onClickListener;
        else layout.setOnClickListener(onClickListener);
    }
}
