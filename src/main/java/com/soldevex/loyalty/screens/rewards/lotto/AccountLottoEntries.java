/*
 * Shows the account's lotto entries as rows of numbered balls beside a column of their creation
 * dates, read from the local database and refreshed from the server. onCreate draws whatever is
 * stored straight away. onResume, and each swipe-to-refresh that passes the network check, calls
 * refresh. When the server holds at least as many entries as are stored, its response replaces
 * them. Success and error both end by hiding the progress indicators and calling query, which
 * reloads up to 100 rows and rebuilds the screen through initializeLayout, while onStop cancels
 * the latest response listener.
 */
package com.soldevex.loyalty.screens.rewards.lotto;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Models.Lotto.Lotto;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.utils.DataActivity;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.response.AsyncResponseListener;
import com.soldevex.loyalty.tools.httprequest.response.lotto.LottoEntriesResponse;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class AccountLottoEntries extends DataActivity implements View.OnClickListener {

    /**
     * Kept as a field so onStop can cancel the listener of the latest refresh; each refresh
     * replaces it with a new one.
     */
    private AsyncResponseListener<LottoEntriesResponse, ArrayList<Lotto>> successListenerAsync;
    public ImageButton btn_close;

    /**
     * Rebuilds the screen from listLotto, calling removeAllViews first so repeated calls replace
     * the rows instead of adding to them. Two columns are added side by side, entries then dates.
     * They line up row by row only because both use the same row height (_80sdp) and the same 10px
     * top and bottom margins. An empty list still adds both column containers, just with no rows.
     */
    private void initializeLayout(List<Lotto> listLotto) {
        LinearLayout layout = findViewById(R.id.layout_account_lotto);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.removeAllViews();
        // The 32px come off before scaling. Example: a 1080px-wide display gives floor(1048 *
        // 0.88) = 922, split into floor(922 * 0.70) = 645 for the entries column and floor(922 *
        // 0.30) = 276 for the dates column.
        double screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels - 32;
        int layoutWidth = (int) Math.floor(screenWidth * 0.88);

        // #1 Entries Layout Start
        int entries_layout_width = (int) Math.floor(layoutWidth * 0.70);
        RelativeLayout layout_entries = new RelativeLayout(AccountLottoEntries.this);
        RelativeLayout.LayoutParams entries_params = new RelativeLayout.LayoutParams(entries_layout_width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout_entries.setTag("layoutEntries");
        layout_entries.setGravity(Gravity.CENTER);
        layout_entries.setLayoutParams(entries_params);
        //Inner Entries Layout for vertical alignment
        LinearLayout entries_stack = new LinearLayout(AccountLottoEntries.this);
        LinearLayout.LayoutParams entries_stack_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        entries_stack.setOrientation(LinearLayout.VERTICAL);
        entries_stack.setGravity(Gravity.CENTER);
        entries_stack.setLayoutParams(entries_stack_params);

        int entries_items_height =  (int) getResources().getDimension(R.dimen._80sdp);
        // One row per Lotto, in list order, which query supplies newest first.
        for (int j = 0; j < listLotto.size(); j++) {
            LinearLayout layout_entries_items = new LinearLayout(AccountLottoEntries.this);
            LinearLayout.LayoutParams entries_items_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, entries_items_height);
            entries_items_params.setMargins(0, 10, 0, 10);
            layout_entries_items.setOrientation(LinearLayout.HORIZONTAL);
            layout_entries_items.setGravity(Gravity.CENTER);
            layout_entries_items.setBackgroundColor(Color.WHITE);
            layout_entries_items.setBackgroundResource(R.drawable.lotto_entries_layout_left);
            layout_entries_items.setLayoutParams(entries_items_params);


            // Each row's numbers sit in their own horizontal scroll view, so an entry wider than
            // the column can be scrolled sideways.
            HorizontalScrollView horizontalScrollView = new HorizontalScrollView(AccountLottoEntries.this);
            FrameLayout.LayoutParams horizontalScrollViewParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, entries_items_height, Gravity.CENTER);
            horizontalScrollView.setLayoutParams(horizontalScrollViewParam);

            LinearLayout.LayoutParams layoutParamHorizontal = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  entries_items_height);
            layoutParamHorizontal.setMargins(0, 10, 0, 10);
            LinearLayout l_horizontal = new LinearLayout(AccountLottoEntries.this);
            l_horizontal.setOrientation(LinearLayout.HORIZONTAL);
            l_horizontal.setGravity(Gravity.CENTER);
            l_horizontal.setLayoutParams(layoutParamHorizontal);

            int nNumbers = listLotto.get(j).getLottoEntries().length;
            int entry_width = (int) (getResources().getDimension(R.dimen._50sdp));
            // The first number gets the given-number drawable; the rest alternate by position, so
            // k = 1 uses the odd drawable and k = 2 the even one. The first and last balls get a
            // 10px left and 5px right margin, those between 4px on each side.
            for (int k = 0; k < nNumbers; k++) {
                Button btn = new Button(AccountLottoEntries.this, null, android.R.attr.buttonStyleSmall);
                if(k == 0){
                    btn.setBackgroundResource(R.drawable.lotto_given_button);
                }else{
                    if(k %2 == 0){
                        btn.setBackgroundResource(R.drawable.lotto_selected_even_button);
                    }else{
                        btn.setBackgroundResource(R.drawable.lotto_selected_odd_button);
                    }
                }
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(entry_width, entry_width);

                if (k == 0 || k == (nNumbers - 1)) {
                    p.setMargins(10, 0, 5, 0);
                } else {
                    p.setMargins(4, 0, 4, 0);
                }

                btn.setLayoutParams(p);
                btn.setGravity(Gravity.CENTER);
                btn.setTextColor(Color.WHITE);
                // Concatenating with an empty string turns the element into text before it is
                // trimmed.
                btn.setText(("" + listLotto.get(j).getLottoEntries()[k]).trim());
                btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                l_horizontal.addView(btn);
            }
            horizontalScrollView.addView(l_horizontal);
            layout_entries_items.addView(horizontalScrollView);
            entries_stack.addView(layout_entries_items);
        }
        layout_entries.addView(entries_stack);
        layout.addView(layout_entries);
        // #1 Entries Layout End

        // #2 Dates Layout Start
        int date_layout_width = (int) Math.floor(layoutWidth * 0.30);
        RelativeLayout layout_dates = new RelativeLayout(AccountLottoEntries.this);
        RelativeLayout.LayoutParams date_params = new RelativeLayout.LayoutParams(date_layout_width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout_dates.setTag("layoutEntries");
        layout_dates.setGravity(Gravity.CENTER);
        layout_dates.setLayoutParams(date_params);

        //Inner Dates Layout for vertical alignment
        LinearLayout dates_stack = new LinearLayout(AccountLottoEntries.this);
        LinearLayout.LayoutParams dates_stack_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dates_stack.setOrientation(LinearLayout.VERTICAL);
        dates_stack.setGravity(Gravity.CENTER);
        dates_stack.setLayoutParams(dates_stack_params);

        int date_items_height = (int) getResources().getDimension(R.dimen._80sdp);
        // Same row count, height and margins as the entries loop, so date k sits beside entry row
        // k.
        for (int k = 0; k < listLotto.size(); k++) {
            LinearLayout layout_dates_items = new LinearLayout(AccountLottoEntries.this);
            LinearLayout.LayoutParams date_items_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, date_items_height);
            date_items_params.setMargins(0, 10, 0, 10);
            layout_dates_items.setOrientation(LinearLayout.VERTICAL);
            layout_dates_items.setGravity(Gravity.CENTER);
            layout_dates_items.setBackgroundColor(Color.WHITE);
            layout_dates_items.setBackgroundResource(R.drawable.lotto_entries_layout_right);
            layout_dates_items.setLayoutParams(date_items_params);

            AutofitTextView dateCreated = new AutofitTextView(AccountLottoEntries.this);
            // One auto-fitted line per row, with the date formatted by DateUtils from
            // getDateCreated.
            dateCreated.setText(DateUtils.displayGeneralDateUTC(listLotto.get(k).getDateCreated()));
            dateCreated.setTextColor(Color.WHITE);
            dateCreated.setTextSize((getResources().getDimension(R.dimen._5ssp)));
            dateCreated.setPadding(5,0,5,0);
            dateCreated.setGravity(Gravity.CENTER);
            dateCreated.setMaxLines(1);
            layout_dates_items.addView(dateCreated);

            dates_stack.addView(layout_dates_items);
        }
        layout_dates.addView(dates_stack);

        layout.addView(layout_dates);
        // #2 Dates Layout End
    }

    /**
     * Reads at most 100 stored Lotto rows, newest dateCreated first, and passes them to
     * initializeLayout. Any failure, in the database or while building views, is only printed, so
     * the screen keeps whatever was drawn before it.
     */
    private void query()
    {
        try
        {
            Dao<Lotto, Long> lotto = getHelper().getDao(Lotto.class);
            QueryBuilder<Lotto, Long> qb = lotto.queryBuilder();
            qb.orderBy("dateCreated", false);
            qb.limit((long) 100);

            List<Lotto> list = qb.query();
            initializeLayout(list);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts one server request for the account's entries. The work step syncs the response into
     * the database. onFinished and the error listener then do the same three things: hide the
     * progress bar unless the activity is finishing, stop the swipe indicator, and redraw from the
     * database with query. The screen therefore shows stored data even when the request fails.
     */
    private void refresh() {
        successListenerAsync = new AsyncResponseListener<LottoEntriesResponse, ArrayList<Lotto>>() {

            @Override
            public ArrayList<Lotto> work(LottoEntriesResponse response) {
                ArrayList<Lotto> lottoList = new ArrayList<>();
                try {
                    if (response != null && response.data != null) {
                        Dao<Lotto, Long> itemDao = getHelper().getDao(Lotto.class);
                        QueryBuilder<Lotto, Long> qbItemDao = itemDao.queryBuilder();

                        // if local count is less than or equal to server count -> clear account lotto
                        qbItemDao.orderBy("dateCreated", false);
                        // All stored rows are loaded only to compare their count with the
                        // server's. Example: 5 from the server against 5 stored clears and
                        // rewrites them, while 4 against 5 leaves the stored rows untouched and
                        // returns an empty list.
                        List<Lotto> accLotto = qbItemDao.query();


                        if(response.data.size() >= accLotto.size()){
                            getHelper().clearAccountLotto();

                            for(LottoEntriesResponse.LottoEntry entry : response.data){
                                // Each server entry is written through createOrUpdate and the
                                // returned Lotto collected. onFinished does not use this list; it
                                // redraws from the database through query.
                                lottoList.add(entry.createOrUpdate(getHelper()));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The list is empty when the response or its data is null, when the server has
                // fewer entries than are stored, or when a step throws before any entry is added.
                return lottoList;
            }

            @Override
            public void onFinished(ArrayList<Lotto> items) {
                ProgressBar pb = findViewById(R.id.pb_loading);
                if((pb != null) && !isFinishing())
                {
                    pb.setVisibility(View.GONE);
                }

                if(layout_swipeRefreshLayout != null) {
                    layout_swipeRefreshLayout.setRefreshing(false);
                }

                query();
            }
        };

        Response.ErrorListener errorListener = error -> {
            ProgressBar pb = findViewById(R.id.pb_loading);
            if((pb != null) && !isFinishing())
            {
                pb.setVisibility(View.GONE);
            }
            if(layout_swipeRefreshLayout != null) {
                layout_swipeRefreshLayout.setRefreshing(false);
            }
            query();
        };

        try {
            CliqqAPI.getInstance(AccountLottoEntries.this.getApplicationContext()).getLottoEntries(successListenerAsync, errorListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the close button is routed here, and it ends the activity.
        if(view.equals(btn_close)){
            finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_lotto);

        // Each swipe first checks the network. If that check throws CliqqException, the indicator
        // stops at once and no request is made.
        layout_swipeRefreshLayout.setOnRefreshListener(() -> {
            System.out.println("Layout swipe refresh calling all offers");
            try {
                CliqqApp.ensureNetworkIsAvailable(AccountLottoEntries.this, "REFRESH");
                AccountLottoEntries.this.refresh();
            } catch (CliqqException e) {
                layout_swipeRefreshLayout.setRefreshing(false);
            }
        });

        btn_close = findViewById(R.id.btn_close);
        if (btn_close != null) {
            btn_close.setOnClickListener(AccountLottoEntries.this);
        }

        // Draws stored entries immediately; onResume follows with the network refresh.
        query();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The progress bar is shown before each refresh and hidden again by whichever listener
        // runs.
        ProgressBar pb = findViewById(R.id.pb_loading);
        if((pb != null) && !isFinishing())
        {
            pb.setVisibility(View.VISIBLE);
        }

        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the listener of the most recent refresh; the field is null only if no refresh
        // has run yet.
        if(successListenerAsync != null) successListenerAsync.cancel();
    }
}
