/*
 * Shows the e-stamp balance for the point type passed as the "pointType" argument, on top of the
 * FragmentCard behaviour. onResume titles the card and reads the balance from the local rewards
 * data through getHelper. onRefresh asks CliqqAPI for account details, and the done callback given
 * to RefreshAccountListener rereads the balance for the same type. A 401 CliqqVolleyError sends
 * the user to log in.
 */
package com.soldevex.loyalty.Fragments.card;

import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Exceptions.BadAccessTokenException;
import com.soldevex.loyalty.Listeners.Done;
import com.soldevex.loyalty.Listeners.RefreshAccountListener;
import com.soldevex.loyalty.Models.facade.Rewards;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.rewards.CliqqRewardsActivity;
import com.soldevex.loyalty.screens.rewards.PointsToPesoActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;

import java.math.BigDecimal;

public class FragmentEstampCard extends FragmentCard {
    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Set in onResume and read by the refresh callback; while it is null a refresh leaves the
     * balance as it is.
     */
    private String stampPointType;

    @Override
    public void onRefresh() {
        Response.ErrorListener error = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof CliqqVolleyError) {
                    // Only a 401 from the API is handled, and only when the host is a
                    // CliqqActivity; other errors leave the card unchanged.
                    if (((CliqqVolleyError) error).getResponseStatus() == 401) {
                        if (getActivity() instanceof CliqqActivity) {
                            BadAccessTokenException badAccessTokenException = new BadAccessTokenException(getActivity());
                            ((CliqqActivity) getActivity()).escortUserToLogin(badAccessTokenException);
                        }
                    }
                }
            }
        };

        Done done = new Done() {
            @Override
            public void done() {
                BigDecimal balance;
                if (stampPointType != null) {
                    balance = Rewards.getMyBalance(FragmentEstampCard.this.getHelper(), stampPointType);
                    tv_cardBalance.setText(BalanceUtils.displaySpecific(balance));
                }
            }

            @Override
            public void error(int responseCode) {

            }
        };

        RefreshAccountListener refreshAccountListener = new RefreshAccountListener(getHelper(), done);
        CliqqAPI.getInstance(getContext()).getAccountDetails(refreshAccountListener, error);
    }

    @Override
    public void onResume() {
        // The base onResume first shows the cached "rewards_balance" value; the code below
        // replaces it with the balance for the argument's point type.
        super.onResume();
        BigDecimal balance;

        // On these two screens img_right is removed from the layout and tv_ptsLabel is hidden but
        // keeps its space.
        if (getActivity() instanceof CliqqRewardsActivity || getActivity() instanceof PointsToPesoActivity)
        {
            this.layout.findViewById(R.id.img_right).setVisibility(View.GONE);
            this.layout.findViewById(R.id.tv_ptsLabel).setVisibility(View.INVISIBLE);
        }

        try {
            // Missing arguments throw here; the catch records the exception and clears the
            // balance.
            stampPointType = getArguments().getString("pointType");

            if(stampPointType != null) {
                if (tv_balance_label != null) {
                    // e.g. pointType "ABC" gives "ABC E-Stamps Balance".
                    String text = stampPointType + " E-Stamps Balance";

                    tv_balance_label.setText(text);
                }
                balance = Rewards.getMyBalance(getHelper(), stampPointType);
                // Passes through the base watcher, which strips commas and reformats the text.
                tv_cardBalance.setText(BalanceUtils.displaySpecific(balance));
            }
        } catch (Exception ex) {
            crashlytics.recordException(ex);
            tv_cardBalance.setText("");
        }
    }

    /**
     * Keys the base onResume uses for the cached balance and its last-updated timestamp.
     */
    @Override
    public String getCacheBalance() {return "rewards_balance";}

    @Override
    public String getCacheLastUpdatedKey() {return "rewards_last_updated";}

    @Override
    public int getLayoutID() {
        return R.layout.card_cliqqrewards;
    }
}
