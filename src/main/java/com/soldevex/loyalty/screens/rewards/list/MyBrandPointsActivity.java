/*
 * Shows the brand point balances stored in the local database as a vertical list, with "No records
 * found." when there are none. A swipe-to-refresh asks CliqqAPI for the account details through a
 * RefreshAccountListener; when that listener reports done, the list is rebuilt from the database
 * with a new adapter. The success, listener-error, Volley-error and exception paths each stop the
 * refresh spinner, unless the activity is finishing. onStop cancels pending GetAccountRequest
 * calls so that no refresh callback arrives after the screen is hidden.
 */
package com.soldevex.loyalty.screens.rewards.list;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldevex.loyalty.Adapters.ListAdapters.BalanceAdapter;
import com.soldevex.loyalty.Listeners.Done;
import com.soldevex.loyalty.Listeners.RefreshAccountListener;
import com.soldevex.loyalty.Models.facade.Rewards;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.utils.DataActivity;
import com.soldevex.loyalty.screens.utils.RecyclerLinearWrapLayoutManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.GetAccountRequest;

import java.util.ArrayList;
import java.util.List;

public class MyBrandPointsActivity extends DataActivity implements SwipeRefreshLayout.OnRefreshListener{


    /**
     * The raw (List) cast passes the Rewards result through unchecked as display items. Any
     * exception gives an empty list instead, but a null return from Rewards passes through
     * unchanged, which is why onCreate still checks for null.
     */
    private List<IDisplayableContent> getEstampData() {

        List<IDisplayableContent> data = null;
        try{
            data = (List<IDisplayableContent>) (List) Rewards.getBrandPoints(getHelper());
        }catch(Exception e){
            e.printStackTrace();
            data = new ArrayList<>();
        }

        return data;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_brand_points);
        this.initializeAppBar(this);

        RecyclerView rvBrandPoints = (RecyclerView) findViewById(R.id.rv_brand_points);

        // onRefresh only runs once this listener is set, so the pull gesture does nothing before
        // this point.
        layout_swipeRefreshLayout.setOnRefreshListener(this);

        List<IDisplayableContent> list = this.getEstampData();
        TextView error = (TextView) findViewById(R.id.tv_errorMessage);

        // The message view may be absent from the layout, so it is only updated when found.
        if (error != null) {
            if (list != null && !list.isEmpty()) {
                error.setText("");
            } else {
                error.setText("No records found.");
            }
        }

        // The adapter is built even for an empty or null list; the message above is the only
        // empty-state signal.
        BalanceAdapter vtpAdapter = new BalanceAdapter(this, list);

        if(rvBrandPoints != null){
            rvBrandPoints.setAdapter(vtpAdapter);
            rvBrandPoints.setLayoutManager(new RecyclerLinearWrapLayoutManager(this, RecyclerView.VERTICAL, false));
        }
    }


    @Override
    public void onRefresh() {

        RefreshAccountListener listener = null;
        try {
            // done() reloads from the database, so the list shows whatever rows are there after
            // the account refresh.
            listener = new RefreshAccountListener(getHelper(), new Done() {
                @Override
                public void done() {
                    if(! isFinishing()) {
                        layout_swipeRefreshLayout.setRefreshing(false);
                    }

                    RecyclerView rvBrandPoints = findViewById(R.id.rv_brand_points);
                    // A fresh adapter replaces the old one, and the layout manager set in onCreate
                    // stays attached.
                    rvBrandPoints.setAdapter(new BalanceAdapter(MyBrandPointsActivity.this, getEstampData()));
                }

                @Override
                public void error(int statusCode) {
                    if(! isFinishing()) {
                        layout_swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });

            // The listener receives the success response, and this ErrorListener handles Volley
            // failures. Together with error(int) in the listener, every failure stops the spinner.
            CliqqAPI.getInstance(getApplicationContext()).getAccountDetails(listener,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if(! isFinishing()) {
                                layout_swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    });

        } catch (Exception e) {
            // Catches failures while building the listener or issuing the call, so a pull never
            // leaves the spinner running.
            e.printStackTrace();
            if(! isFinishing()) {
                layout_swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cancel is keyed by request class, not by this activity.
        CliqqAPI.cancel(GetAccountRequest.class, this.getApplicationContext());
    }
}
