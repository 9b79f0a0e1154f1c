/*
 * Shows the raffle entry balances from the local database. The list is synced from the server on
 * every resume and on each swipe-to-refresh. A sync first zeroes every local raffle_entry Balance
 * row, then fetches the account raffles and adds each entry's count to the row with the same name,
 * creating the row when it is missing. It then rebuilds the list and the empty message. Zeroing
 * must come before the additions, or counts would pile up across refreshes. A banner urging the
 * user to complete the profile is shown or hidden from the account state in onCreate and again in
 * onResume.
 */
package com.soldevex.loyalty.screens.rewards.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.soldevex.loyalty.Adapters.ListAdapters.BalanceAdapter;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.Models.facade.Rewards;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.account.EditAddressActivity;
import com.soldevex.loyalty.screens.utils.DataActivity;
import com.soldevex.loyalty.screens.utils.RecyclerLinearWrapLayoutManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.response.AccountRaffleResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MyRaffleTicketsActivity extends DataActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Found in onCreate. onResume dereferences it directly, and any exception there is swallowed.
     */
    private View layout_recommend_update_profile;
    private TextView error;
    /**
     * The list from the last successful server response. setError reads this list, and it stays
     * null until the first response arrives.
     */
    private List<IDisplayableContent> data;

    private void checkIfAccountRaffleExist() {
        try {
            DatabaseHelper helper = getHelper();
            final Dao<Balance, Long> balanceDAO = helper.getDao(Balance.class);
            QueryBuilder<Balance, Long> qBuilder = balanceDAO.queryBuilder();
            // Example: a local row "A" holding 5 becomes 0 here. If the server then reports 3 for
            // "A", the row ends at 3, not 8. Names the server no longer reports stay at 0 rather
            // than being deleted.
            qBuilder.where().eq("baseType", Balance.BaseType.raffle_entry);
            List<Balance> balances = qBuilder.query();
            for (Balance balance : balances) {
                balance.setAmount(BigDecimal.ZERO);
                balanceDAO.update(balance);
            }

            // Volley delivers this callback on the main thread, so the views can be touched
            // directly inside it.
            CliqqAPI.getInstance(getApplicationContext()).getAccountRaffles(new Response.Listener<AccountRaffleResponse>() {
                @Override
                public void onResponse(AccountRaffleResponse response) {
                    try {
                        List<AccountRaffleResponse.RaffleEntry> raffleEntries = response.account.raffleEntries;
                        if (raffleEntries != null) {
                            for (AccountRaffleResponse.RaffleEntry raffleEntry : raffleEntries) {
                                QueryBuilder<Balance, Long> qBuilder = balanceDAO.queryBuilder();
                                // Both eq clauses are built on the same Where and joined by and().
                                // SelectArg binds the name as a query argument, so quotes in a
                                // raffle name do not break the SQL.
                                Where<Balance, Long> where = qBuilder.where();
                                where.and(
                                        where.eq("baseType", Balance.BaseType.raffle_entry),
                                        where.eq("name", new SelectArg(raffleEntry.name))
                                );
                                List<Balance> balances = qBuilder.query();
                                Balance balance = null;

                                // If several rows share the name, only the first is updated.
                                if (balances.size() > 0) {
                                    balance = balances.get(0);
                                } else {
                                    balance = new Balance();
                                    balance.setName(raffleEntry.name);
                                    balance.setImageURL(raffleEntry.imageUrl);
                                }
                                BigDecimal amount = balance.getAmount();
                                // Example: a zeroed row plus a count of 2 gives 2. If the response
                                // lists the same name twice, with counts 2 and 3, the second pass
                                // finds the row written by the first and ends at 5.
                                balance.setAmount(amount.add(raffleEntry.count));
                                balance.setBaseType(Balance.BaseType.raffle_entry);
                                // createOrUpdate inserts new rows and updates existing ones.
                                balanceDAO.createOrUpdate(balance);
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                        layout_swipeRefreshLayout.setRefreshing(false);
                    }
                    layout_swipeRefreshLayout.setRefreshing(false);
                    // Stored for setError. The adapter below reads the database a second time
                    // rather than reusing this list.
                    data = getRaffleEntriesData();
                    RecyclerView rvRaffleTickets = (RecyclerView) findViewById(R.id.rv_raffle_tickets);
                    BalanceAdapter vtpAdapter = new BalanceAdapter(MyRaffleTicketsActivity.this, getRaffleEntriesData());
                    if (rvRaffleTickets != null) {
                        rvRaffleTickets.setAdapter(vtpAdapter);
                        rvRaffleTickets.setLayoutManager(new RecyclerLinearWrapLayoutManager(MyRaffleTicketsActivity.this, RecyclerView.VERTICAL, false));
                        rvRaffleTickets.setFocusable(false);
                        rvRaffleTickets.setFocusableInTouchMode(false);
                    }
                    setError();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network error the local rows stay zeroed from the step above, and the
                    // list on screen is not rebuilt.
                    layout_swipeRefreshLayout.setRefreshing(false);
                }
            }
        );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides from the field data, not from a fresh query, so it reflects the last server
     * response.
     */
    private void setError() {
        this.error = (TextView) findViewById(R.id.tv_errorMessage);

        if (error != null) {
            if (data != null && !data.isEmpty()) {
                error.setText("");
            } else {
                error.setText("No records found.");
            }
        }

    }
    private List<IDisplayableContent> getRaffleEntriesData() {

        // Starts empty, so an exception from Rewards still yields an empty list, but a null return
        // replaces it.
        List<IDisplayableContent> data = new ArrayList<>();

        try {
            data = (List<IDisplayableContent>) (List) Rewards.getRaffleTickets(getHelper());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_raffle_tickets);
        this.initializeAppBar(this);

        // Looked up early so that the incomplete-profile branch can clear the message.
        this.error = (TextView) findViewById(R.id.tv_errorMessage);

        layout_swipeRefreshLayout.setOnRefreshListener(this);

        try {
            Account account = AccountManager.getInstance(getHelper());

            // A null account is treated like a complete profile, so the banner is hidden.
            if (account != null && !account.hasCompleteProfile()) {
                this.layout_recommend_update_profile = findViewById(R.id.layout_recommend_update_profile);
                if (this.layout_recommend_update_profile != null) {
                    layout_recommend_update_profile.setVisibility(View.VISIBLE);
                    layout_recommend_update_profile.requestFocus();
                }
                // hide error message
                if (error != null) {
                    error.setText("");
                }

                Button btnUpdateProfile = (Button) findViewById(R.id.btn_update_profile);

                if (btnUpdateProfile != null) {
                    btnUpdateProfile.setOnClickListener(v -> {
                        // Inside the lambda, this is the activity, so it serves as the Intent's
                        // context.
                        startActivity(new Intent(this, EditAddressActivity.class));
                    });
                }
            } else {
                this.layout_recommend_update_profile = findViewById(R.id.layout_recommend_update_profile);
                if (this.layout_recommend_update_profile != null) {
                    layout_recommend_update_profile.setVisibility(View.GONE);
                }

            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onRefresh() {
        checkIfAccountRaffleExist();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            Account account = AccountManager.getInstance(getHelper());

            // Repeated here so the banner updates after the user returns from EditAddressActivity.
            if (account != null && !account.hasCompleteProfile()) {
                this.layout_recommend_update_profile.setVisibility(View.VISIBLE);
            } else {
                this.layout_recommend_update_profile.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
        // post defers the call until the view is attached, so setRefreshing(true) shows the
        // spinner. The sync then runs on every resume, which is the only first load, since
        // onCreate does not fill the list.
        layout_swipeRefreshLayout.post(
                () -> {
                    layout_swipeRefreshLayout.setRefreshing(true);
                    checkIfAccountRaffleExist();
                }
        );
    }

}
