/*
 * Shows the rewards points balance on a card and refreshes it on demand. A refresh requests
 * account details through CliqqAPI. On success, the done callback re-reads the balance from
 * CacheManager, shows it and logs a tier event (Bronze, Silver or Gold) for the balance range. An
 * HTTP 401 error sends the user to login instead. Both outcomes pass through doneLoading, which
 * either reports the "rewards" refresh to the home tab or stops the swipe indicator, and onResume
 * shows the cached balance formatted through BigDecimal.
 */
package com.soldevex.loyalty.Fragments.card;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.facebook.FacebookSdk;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Exceptions.BadAccessTokenException;
import com.soldevex.loyalty.Fragments.main.FragmentTabHome;
import com.soldevex.loyalty.Listeners.Done;
import com.soldevex.loyalty.Listeners.RefreshAccountListener;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.MainActivity;
import com.soldevex.loyalty.screens.rewards.CliqqRewardsActivity;
import com.soldevex.loyalty.screens.rewards.PointsToPesoActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.service.LogHandlerService;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;

import java.math.BigDecimal;
import java.net.HttpURLConnection;

public class FragmentRewardsCard extends FragmentCardExtension {

    /**
     * Tier flags that gate the tier events in done(): an event is logged only while its flag is
     * false, and all three are reset to false when the server rejects the token.
     */
    private boolean isBronze = false;
    private boolean isSilver = false;
    private boolean isGold = false;
    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();


    /** Marks the rewards refresh as finished or stops the refresh indicator **/
    private void doneLoading() {
        try {
            FragmentActivity activity = getActivity();

            if(activity instanceof MainActivity) {
                ((MainActivity) activity).getFragment(FragmentTabHome.class).setRefreshed("rewards");
            } else {
                if (getActivity() != null && layout_swipeRefreshLayout!=null && !getActivity().isFinishing()) {
                    layout_swipeRefreshLayout.setRefreshing(false);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {

        // Loading stops first for every error; only a CliqqVolleyError with status 401 in a
        // CliqqActivity host goes further.
        final Response.ErrorListener errorRefreshAccount = error -> {
            doneLoading();
            if (error instanceof CliqqVolleyError) {
                CliqqVolleyError cliqqError = (CliqqVolleyError) error;
                int responseCode = cliqqError.getResponseStatus();

                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    if (getActivity() instanceof CliqqActivity) {
                        CliqqActivity activity = (CliqqActivity) getActivity();
                        // Clearing the tier flags lets the next successful refresh log a tier
                        // event again.
                        isBronze = false;
                        isSilver = false;
                        isGold = false;
                        activity.escortUserToLogin(new BadAccessTokenException(getActivity()));
                    }
                }
            }

        };


        // Runs once RefreshAccountListener is done; it reads the balance from the cache under
        // "rewards_balance", not from the response object.
        Done doneListener = new Done() {
            @Override
            public void done() {
                doneLoading();
                String rewardsBalance = CacheManager.get("rewards_balance");
                tv_cardBalance.setText(rewardsBalance);


                if(rewardsBalance != null) {
                    // Truncates the decimal balance to an int before the range checks: "149.75"
                    // becomes 149, which falls in 100 to 499 and logs App_Level_Silver. A balance
                    // under 50 logs nothing, and non-numeric text makes parseDouble throw.
                    int rewardsBalCheckLevel = (int) Double.parseDouble(rewardsBalance);
                    if (rewardsBalCheckLevel >= 50 && rewardsBalCheckLevel <= 99) {
                        if (!isBronze) {
                            LogHandlerService.logEvents(FacebookSdk.getApplicationContext(), "All", "App_Level_Bronze", null, null);
                        }
                    } else if (rewardsBalCheckLevel >= 100 && rewardsBalCheckLevel <= 499) {
                        if (!isSilver) {
                            LogHandlerService.logEvents(FacebookSdk.getApplicationContext(), "All", "App_Level_Silver", null, null);
                        }
                    } else if (rewardsBalCheckLevel >= 500) {
                        if (!isGold) {
                            LogHandlerService.logEvents(FacebookSdk.getApplicationContext(), "All", "App_Level_Gold", null, null);
                        }
                    }
                }

            }

            @Override
            public void error(int type) {
                doneLoading();
            }
        };


        // RefreshAccountListener gets the helper from getHelper() plus the done listener, and the
        // success and error listeners are handed together to getAccountDetails.
        RefreshAccountListener refreshListener = new RefreshAccountListener(getHelper(), doneListener);
        CliqqAPI cliqqAPI = CliqqAPI.getInstance(getContext());
        cliqqAPI.getAccountDetails(refreshListener, errorRefreshAccount);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the user is still in rewards card or points to peso then do not show the right navigation button.
        if(getActivity() instanceof CliqqRewardsActivity || getActivity() instanceof PointsToPesoActivity) layout.findViewById(R.id.img_right).setVisibility(View.GONE);
        String rewardsBalance = CacheManager.get("rewards_balance");


        try {
            // A missing cached balance shows an empty card rather than zero.
            if (rewardsBalance == null) {
                tv_cardBalance.setText("");
            } else {
                // The BigDecimal constructor rejects text that is not a plain decimal number; the
                // catch records that with Crashlytics and shows the raw cached string instead.
                BigDecimal bdRewardsBalance = new BigDecimal(rewardsBalance);
                tv_cardBalance.setText(BalanceUtils.displaySpecific(bdRewardsBalance));
            }
        } catch (Exception e) {
            crashlytics.recordException(e);
            tv_cardBalance.setText(rewardsBalance);
        }
    }

    @Override
    public String getCacheBalance() {
        return "rewards_balance";
    }

    @Override
    public String getCacheLastUpdatedKey() {
        return "rewards_last_updated";
    }

    @Override
    public int getLayoutID() {
        return R.layout.card_cliqqrewards_revamp;
    }
}
