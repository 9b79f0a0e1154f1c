/*
 * Builds the rewards tab: it inflates the layout, embeds a FragmentRewardsCard child whose
 * pull-to-refresh comes from the tab's swipe layout, and wires each tile to start its own
 * activity. The points-to-peso tile appears only when StringConstants.Values.isActivePointsToPeso
 * is set. The OpenPoints tile instead runs a balance inquiry through CliqqAPI under a blocking
 * progress dialog. It then picks the next screen from the reply: membership when a point balance
 * comes back, binding when none does or the request fails with a CliqqVolleyError.
 */
package com.soldevex.loyalty.Fragments.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;
import com.soldevex.loyalty.Constants.StringConstants;
import com.soldevex.loyalty.Fragments.DataFragment;
import com.soldevex.loyalty.Fragments.card.FragmentRewardsCard;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.misc.webUrlActivity;
import com.soldevex.loyalty.screens.openpoints.OpenpointsBindingActivity;
import com.soldevex.loyalty.screens.openpoints.OpenpointsMembershipActivity;
import com.soldevex.loyalty.screens.rewards.PointsToPesoActivity;
import com.soldevex.loyalty.screens.rewards.RewardsCatalogActivity;
import com.soldevex.loyalty.screens.rewards.SendPointsActivity;
import com.soldevex.loyalty.screens.rewards.list.MyBrandPointsActivity;
import com.soldevex.loyalty.screens.rewards.list.MyRaffleTicketsActivity;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.openpoints.BalanceOpenPointsResponse;

public class FragmentRewards extends DataFragment {

    /**
     * Kept as a field so the asynchronous success and error callbacks can dismiss the dialog
     * opened by the latest tap.
     */
    private ProgressDialog progressDialog;

    private void checkIfExistingUser() {
        // Indeterminate and not cancelable, so the user cannot tap again while the balance inquiry
        // runs; every handled path below dismisses it, except a reply to a fragment no longer added.
        progressDialog = ProgressDialog.show(getActivity(), "Processing", "Please wait...", true);
        progressDialog.setCancelable(false);

        CliqqAPI.getInstance(FacebookSdk.getApplicationContext()).balanceInquiryOpenPoints((BalanceOpenPointsResponse response) -> {
            // A reply that arrives after the fragment left its activity (the screen turned) has no
            // screen to open.
            if (!isAdded()) {
                return;
            }
            // A reply counts as an existing member only when it carries User_Point; a null
            // response or a missing balance both lead to the binding screen.
            if (response != null && response.User_Point != null) {
                System.out.println(response.User_Point + response.statusMessage);
                // The OP_Gid from the reply is cached before the membership screen is started.
                CacheManager.setOpenPointsGid(response.OP_Gid);
                Intent intent = new Intent(getActivity(), OpenpointsMembershipActivity.class);
                progressDialog.dismiss();
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), OpenpointsBindingActivity.class);
                progressDialog.dismiss();
                startActivity(intent);
            }
        }, (VolleyError e) -> {
            // Every error dismisses the dialog; only a CliqqVolleyError opens binding.
            try {
                progressDialog.dismiss();
                // Any other VolleyError only closes the dialog and leaves the user on this tab.
                if (e instanceof CliqqVolleyError) {
                    Intent intent = new Intent(getActivity(), OpenpointsBindingActivity.class);
                    startActivity(intent);
                }
            } catch (Exception f) {
                progressDialog.dismiss();
                f.printStackTrace();
            }
        });
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Every findViewById below reads from this layout.
        layout = inflater.inflate(R.layout.fragment_rewards_openpoints, container, false);

        initializeContentView();

        // A failure while adding the card is only logged, so the tiles below are still wired.
        try {
            FragmentRewardsCard fragmentRewardsCard = new FragmentRewardsCard();
            fragmentRewardsCard.setswipeRefreshLayout(layout_swipeRefreshLayout);
            addFragment(fragmentRewardsCard, R.id.fragment_rewards_card);
            // The same swipe layout is handed to the card and also given the card as its refresh
            // listener, so a pull on this tab is handled by the card.
            layout_swipeRefreshLayout.setOnRefreshListener(fragmentRewardsCard);
        }catch (Exception e){
            e.printStackTrace();
        }

        LinearLayout layout_points_to_peso = layout.findViewById(R.id.layout_points_to_peso);
        // Besides showing the tile, the flag changes the news-and-promos row's weight sum; when
        // the flag is off the tile is gone and that row's weight sum is left untouched.
        if (StringConstants.Values.isActivePointsToPeso) {
            layout_points_to_peso.setVisibility(View.VISIBLE);

            ((LinearLayout) layout.findViewById(R.id.layout_news_and_promos)).setWeightSum(.145f);


            layout.findViewById(R.id.iv_points_to_peso).setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), PointsToPesoActivity.class);
                startActivity(intent);
            });
        }
        else
            layout_points_to_peso.setVisibility(View.GONE);

        layout.findViewById(R.id.iv_sendPoints).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SendPointsActivity.class);
            startActivity(intent);
        });

        layout.findViewById(R.id.iv_rewardsCatalog).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), RewardsCatalogActivity.class);
            startActivity(intent);
        });

        layout.findViewById(R.id.iv_stamps).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), MyBrandPointsActivity.class);
            startActivity(intent);
        });

        layout.findViewById(R.id.iv_raffle).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), MyRaffleTicketsActivity.class);
            startActivity(intent);
        });

        layout.findViewById(R.id.iv_news_and_promos).setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), webUrlActivity.class);
            // The news tile passes NEWS_CATALOG under the urlPath extra; every other tile starts
            // its activity with no extras.
            intent.putExtra("urlPath", "NEWS_CATALOG");
            startActivity(intent);
        });

        layout.findViewById(R.id.iv_openpoints).setOnClickListener(view -> {
            // Unlike the other tiles, this one opens no screen itself; checkIfExistingUser chooses
            // between membership and binding once the inquiry returns.
            checkIfExistingUser();
        });

        return layout;

    }
}
