/*
 * Shows the wallet balance on a card and refreshes it from the server. onRefresh starts a
 * one-second timer that counts app-side time, then runs WalletCredentialsII.doWalletActivity. On
 * success it requests the wallet balance through CliqqAPI, and a non-null balance is saved with
 * Wallet.setWalletBalance and cached under "wallet_balance" with a "wallet_last_updated"
 * timestamp. updateWalletDetails then reads the cache, stops loading, sends a "Wallet_Refresh_new"
 * event with both timer counts and shows the balance with a relative last-updated time. A text
 * watcher on the balance view reformats any text that is set.
 */
package com.soldevex.loyalty.Fragments.card;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Fragments.main.FragmentTabHome;
import com.soldevex.loyalty.Models.facade.Wallet;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.MainActivity;
import com.soldevex.loyalty.screens.utils.WalletCredentialsII;
import com.soldevex.loyalty.tools.StringUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.response.WalletBalanceResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

import me.grantland.widget.AutofitTextView;

import org.ocpsoft.prettytime.PrettyTime;

public class FragmentWalletCard extends FragmentCard {
    /**
     * Seconds counted by the refresh timers, each incremented on the UI thread once per tick and
     * sent with every refresh event; this class never resets them.
     */
    public int counterApp = 0;
    public int counterServer = 0;
    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private AutofitTextView tv_cardBalance;
    /**
     * Kept in a field so that a new refresh or onDestroy can cancel the app timer that is still
     * running.
     */
    private Timer timerApp;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        layout = inflater.inflate(getLayoutID(), container, false);

        layout.setOnClickListener(onClickListener);
        // formats the balance text whenever it changes
        if(layout.findViewById(R.id.tv_cardBalance) != null){
            tv_cardBalance = layout.findViewById(R.id.tv_cardBalance);
            tv_cardBalance.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }


                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        String originalString, originalStringWithoutComma="";
                        // The watcher removes itself before any setText and re-adds itself
                        // afterwards, in the catch as well, because setText would otherwise
                        // re-enter this method.
                        tv_cardBalance.removeTextChangedListener(this);
                        originalString = tv_cardBalance.getText().toString();
                        // Normalizes the start of the text: a leading "." is replaced by "0.", and
                        // a leading "0" not followed by "." clears the text, so "05" becomes
                        // empty.
                        if (!originalString.equals("")) {
                            if (originalString.startsWith(".")) {
                                tv_cardBalance.setText("0.");
                            }
                            if (originalString.startsWith("0")) {
                                if (!originalString.startsWith("0."))
                                    tv_cardBalance.setText("");
                            }
                        }

                        // Commas are stripped from the current, possibly normalized, text before
                        // StringUtils.getDecimalFormattedString formats it again; text that was
                        // empty to begin with stays empty.
                        originalStringWithoutComma = tv_cardBalance.getText().toString().replaceAll(",", "");
                        if (!originalString.equals("")) {
                            tv_cardBalance.setText(StringUtils.getDecimalFormattedString(originalStringWithoutComma));
                        }

                        tv_cardBalance.addTextChangedListener(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                        tv_cardBalance.addTextChangedListener(this);
                    }

                }
            });
        }

        return layout;
    }

    /**
     * Builds the event map: the status is fixed to "ACTIVE", the two counters go in as ints and
     * the balance is parsed with Float.parseFloat. A balance that is not a number makes parseFloat
     * throw, and updateWalletDetails catches it.
     */
    private void clevertapRefreshEvent(int counterServer, int counterApp, String walletBalance) {

        HashMap<String,Object> map = new HashMap<>();
        map.put("connection_status","ACTIVE");
        map.put("time_to_server_response", counterServer);
        map.put("time_to_app_response", counterApp);
        map.put("balance",Float.parseFloat(walletBalance));
        new NetcoreUtils().trackEvent("Wallet_Refresh_new",map);
    }





    /**
     * Unlike the rewards cards, the swipe indicator stops whenever it exists, whatever the host
     * activity; an exception while notifying the home tab is printed and does not block that step.
     */
    private void doneLoading() {
        try {
            FragmentActivity activity = getActivity();

            if (activity instanceof MainActivity) {
                ((MainActivity) activity).getFragment(FragmentTabHome.class).setRefreshed("wallet");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (layout_swipeRefreshLayout != null)
            layout_swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // this timer counts how much time was spent on server side (calling api) code
        Timer timerOne = new Timer();

        // this timer counts how much time was spent on app side code
        if (timerApp != null) timerApp.cancel();
        // The cancel just above keeps only one app timer ticking across repeated refreshes.
        timerApp = new Timer();
        // A delay of 0 with a 1000 ms period runs the first tick at once, then one tick per second
        // until cancelled. Ticks run on the Timer's own thread, so the increment is posted to the
        // UI thread, and only while the fragment is added.
        timerApp.schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            try {
                                getActivity().runOnUiThread(() -> {
                                    counterApp++;
                                });
                            } catch (NullPointerException npe) {
                                npe.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                0, 1000);


        if (getActivity() != null) {
            // doWalletActivity takes success, error and event listeners plus the context. The
            // balance request is made only from its success callback, and errors at either stage
            // leave the cached display as it is.
            WalletCredentialsII.doWalletActivity(getHelper(),
                    successListener -> {
                        CliqqAPI cliqqAPI = CliqqAPI.getInstance(getContext());

                        // update balance
                        cliqqAPI.getWalletBalance(
                                response -> {
                                    // The server timer is scheduled when the balance response
                                    // arrives, and it ticks every second until the balance is
                                    // stored, where it is cancelled.
                                    timerOne.schedule(
                                            new java.util.TimerTask() {
                                                @Override
                                                public void run() {
                                                    if (isAdded()) {
                                                        try {
                                                            getActivity().runOnUiThread(() -> {
                                                                counterServer++;
                                                            });
                                                        } catch (NullPointerException npe) {
                                                            npe.printStackTrace();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            },
                                            0, 1000);

                                    if (getActivity() != null) {
                                        WalletBalanceResponse walletBalance = response;

                                        if (walletBalance != null) {
                                            WalletBalanceResponse.WalletBalance balance = walletBalance.data;

                                            // Only a response with non-null data and a non-null
                                            // balance updates storage and the display; anything
                                            // else leaves the previous cache untouched.
                                            if (balance != null && balance.balance != null) {
                                                Wallet.setWalletBalance(getHelper(), walletBalance.data.balance);
                                                // toPlainString keeps exponent notation out of the
                                                // cached text, so a BigDecimal of 1E+3 is stored as
                                                // "1000".
                                                String walletBalBigDecimal = walletBalance.data.balance.toPlainString();

                                                CacheManager.put("wallet_balance", walletBalBigDecimal);
                                                CacheManager.timestamp("wallet_last_updated");
                                                timerOne.cancel();
                                                updateWalletDetails();
                                            }
                                        }
                                    }
                                }, error -> {

                                }
                        );
                    }, error -> {
                    }, event -> {
                    },
                    getContext());

            // Shows the cached balance at once, before the asynchronous balance request answers;
            // updateWalletDetails runs again when a balance arrives.
            updateWalletDetails();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateWalletDetails();
    }

    @Override
    public void onDestroy() {
        // Stops the app timer so it does not keep posting ticks after the fragment is destroyed.
        if (timerApp != null) timerApp.cancel();
        super.onDestroy();
    }

    public void updateWalletDetails() {
        // Loading stops first, so the indicator clears even if reading the cache or sending the
        // event fails.
        doneLoading();
        try {
            // update tv_cardbalance value
            String walletBalance = CacheManager.get("wallet_balance");
            // A missing balance is shown and reported as empty text.
            if (walletBalance == null) walletBalance = "";

            // reports the server and app counter values through the refresh event
            clevertapRefreshEvent(counterServer, counterApp, walletBalance);

            tv_cardBalance.setText(walletBalance);

            // update tv_lastupdated value
            if (tv_lastUpdated != null) {
                Date dtLastUpdate = CacheManager.getTimestamp("wallet_last_updated");
                if (dtLastUpdate == null) {
                    tv_lastUpdated.setText("");
                } else {
                    // PrettyTime formats the timestamp relative to now in English, giving text
                    // such as "Last updated 5 minutes ago".
                    PrettyTime p = new PrettyTime(new Locale("en"));
                    String lastUpdated = "Last updated " + p.format(dtLastUpdate);
                    tv_lastUpdated.setText(lastUpdated);
                }
            }

        } catch (Exception e) {
            // On any failure the exception goes to Crashlytics, and the card shows blank balance
            // and last-updated text rather than stale values.
            crashlytics.recordException(e);
            tv_cardBalance.setText("");
            if (tv_lastUpdated != null) tv_lastUpdated.setText("");
        }
    }

    @Override
    public String getCacheBalance() {
        return "wallet_balance";
    }

    @Override
    public String getCacheLastUpdatedKey() {
        return "wallet_last_updated";
    }

    @Override
    public int getLayoutID() {
        return R.layout.card_cliqqwallet;
    }
}
