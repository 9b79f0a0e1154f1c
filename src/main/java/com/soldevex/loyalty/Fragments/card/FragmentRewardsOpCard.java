/*
 * Shows the open points balance on a card, using the same refresh flow as the rewards card.
 * onRefresh requests account details through CliqqAPI, the done callback reads
 * CacheManager.getOpenPointsBalance() and displays it, and an HTTP 401 error sends the user to
 * login. doneLoading reports the "rewards" refresh to the home tab inside MainActivity or stops
 * the swipe indicator elsewhere. onResume shows the cached open points formatted and underlined.
 */
package com.soldevex.loyalty.Fragments.card;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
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
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;

import java.math.BigDecimal;
import java.net.HttpURLConnection;

public class FragmentRewardsOpCard extends FragmentCardExtension {

    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Any exception here is printed and swallowed; outside MainActivity the swipe indicator stops
     * only while the host activity exists and is not finishing.
     */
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

        // Only a CliqqVolleyError with status 401 in a CliqqActivity host escorts the user to
        // login; every other error just stops loading.
        final Response.ErrorListener errorRefreshAccount = error -> {
            doneLoading();

            if (error instanceof CliqqVolleyError) {
                CliqqVolleyError cliqqError = (CliqqVolleyError) error;
                int responseCode = cliqqError.getResponseStatus();

                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    if (getActivity() instanceof CliqqActivity) {
                        CliqqActivity activity = (CliqqActivity) getActivity();
                        activity.escortUserToLogin(new BadAccessTokenException(getActivity()));
                    }
                }
            }

        };


        Done doneListener = new Done() {
            @Override
            public void done() {
                doneLoading();
                // A null open points balance shows "0.00"; otherwise the cached string is shown as
                // is, without the BigDecimal formatting that onResume applies.
                if (CacheManager.getOpenPointsBalance() != null) {
                    String openPointsBalance = CacheManager.getOpenPointsBalance();
                    tv_cardBalance.setText(openPointsBalance);

                } else {
                    tv_cardBalance.setText("0.00");
                }

            }

            @Override
            public void error(int type) {
                doneLoading();
            }
        };

        // The helper from getHelper() goes to RefreshAccountListener, and the success and error
        // listeners built above are passed together to getAccountDetails.
        RefreshAccountListener refreshListener = new RefreshAccountListener(getHelper(), doneListener);
        CliqqAPI cliqqAPI = CliqqAPI.getInstance(getContext());
        cliqqAPI.getAccountDetails(refreshListener, errorRefreshAccount);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the user is still in rewards card or points to peso then do not show the right navigation button.
        if(getActivity() instanceof CliqqRewardsActivity || getActivity() instanceof PointsToPesoActivity) layout.findViewById(R.id.img_right).setVisibility(View.GONE);
        String opPointsBal = CacheManager.getOpenPointsBalance();


        try {
            // Null shows an empty card here, unlike done(), which shows "0.00".
            if (opPointsBal == null) {
                tv_cardBalance.setText("");
            } else {
                // Non-numeric text makes the BigDecimal constructor throw; the catch records it
                // and shows the raw string, and the orange underline is then not applied.
                BigDecimal bdOpenPoints = new BigDecimal(opPointsBal);
                tv_cardBalance.setText(BalanceUtils.displaySpecific(bdOpenPoints));
                tv_cardBalance.setBackgroundResource(R.drawable.orange_underline_white_background);
            }
        } catch (Exception e) {
            crashlytics.recordException(e);
            tv_cardBalance.setText(opPointsBal);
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
        return R.layout.card_cliqqrewards_op;
    }
}
