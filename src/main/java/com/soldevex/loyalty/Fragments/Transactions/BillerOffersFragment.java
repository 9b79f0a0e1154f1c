/*
 * Lists billers for a chosen category from the app's ORMLite database, lets the user filter them
 * from a search box that belongs to the host activity, and opens a payment screen for a tapped
 * entry. onCreateView reads the "selected" argument and uses one of three sources: all
 * RecentBiller rows for "Recently Paid", the billers of the named category for any other name, or
 * the billers of every child category under "ALL BILLERS" for "ALL" or a missing value. That list
 * goes into an adapter kept for the fragment's life and shown in a RecyclerView that is bound to
 * each new view. Typing filters the adapter, and ten seconds later the search is reported as an
 * analytics event. onDestroyView detaches the search listener again.
 */
package com.soldevex.loyalty.Fragments.Transactions;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.soldevex.loyalty.Adapters.ListAdapters.BillerOffersAdapter;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Models.Lists.Biller;
import com.soldevex.loyalty.Models.Lists.BillerCategory;
import com.soldevex.loyalty.Models.RecentBiller;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.misc.ContactUsActivity;
import com.soldevex.loyalty.screens.transactions.BillersActivity;
import com.soldevex.loyalty.screens.transactions.PayBillsTransaction;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.RecyclerLinearWrapLayoutManager;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as the adapter's click listener so taps reach itemClicked. The adapter, search
 * box and watcher are kept in fields so that later views and onDestroyView can reach them.
 */
public class BillerOffersFragment extends Fragment implements BillerOffersAdapter.BillerOffersViewHolder.ClickListener {

    private RecyclerView rv_biller_offers;
    private BillerOffersAdapter adapter_biller_offers;
    /**
     * Name of the root category whose direct children make up the list for "ALL". It has to equal
     * a categoryName value stored in the BillerCategory table.
     */
    private static final String CATEGORY_NAME = "ALL BILLERS";

    private EditText et_searchBox;
    /**
     * Kept so onDestroyView can remove exactly the listener that onCreateView added.
     */
    private TextWatcher searchWatcher;

    public BillerOffersFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Raw list so both RecentBiller and Biller rows can go in. It stays empty when any query
        // or sort below throws, because the catch only prints the error.
        ArrayList dataLst = new ArrayList<>();
        View view = inflater.inflate(R.layout.fragment_biller_offers, container, false);

        // Without arguments the inflated layout is returned bare, with no adapter, list binding or
        // search listener.
        if(getArguments() != null){
            final String selected = getArguments().getString("selected");

            try{
                if(selected != null && !(selected.equalsIgnoreCase("ALL"))){

                    if(getActivity() != null){
                        if (selected.equalsIgnoreCase("Recently Paid")){

                            // Only the recent list moves this guideline to 72% of the parent and
                            // wires the contact button, which opens ContactUsActivity.
                            Guideline guideline = view.findViewById(R.id.guideline);
                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
                            params.guidePercent = 0.72f;

                            guideline.setLayoutParams(params);

                            Button btnContactUs = view.findViewById(R.id.btn_contactUs);

                            btnContactUs.setOnClickListener(v -> {
                                Intent intent = new Intent(getActivity(), ContactUsActivity.class);
                                startActivity(intent);
                            });

                            // Loads every stored RecentBiller row with no filter. The cast
                            // requires the host to be a CliqqActivity; a ClassCastException is
                            // caught below and the list stays empty.
                            List<RecentBiller> recentBillers = ((CliqqActivity)getActivity()).getHelper().getDao(RecentBiller.class).queryBuilder().query();

                            // Titles that differ only in their digits, ignoring case, are ordered
                            // by their numeric part. So "Plan 2" comes before "Plan 10" (2 - 10 =
                            // -8), where plain compareTo would put "Plan 10" first because '1'
                            // sorts before '2'. Other pairs use case-sensitive compareTo, and a
                            // null title compares as equal to anything.
                            Collections.sort(recentBillers, new Comparator<RecentBiller>() {
                                @Override
                                public int compare(RecentBiller biller1, RecentBiller biller2) {

                                    if (biller1.getTitle() != null && biller2.getTitle() != null) {
                                        if(biller1.getTitle().replaceAll("\\d","").equalsIgnoreCase(biller2.getTitle().replaceAll("\\d",""))){
                                            return extractInt(biller1.getTitle()) - extractInt(biller2.getTitle());
                                        }
                                        return biller1.getTitle().compareTo(biller2.getTitle());
                                    }

                                    return 0;
                                }

                                // Joins all digits of the title into one number, so "A1B2" gives
                                // 12 and a title with no digits gives 0. Digits past the int range
                                // make parseInt throw; the outer catch absorbs this, so the list
                                // stays empty.
                                int extractInt(String s) {
                                    String num = s.replaceAll("\\D", "");
                                    return num.isEmpty() ? 0 : Integer.parseInt(num);
                                }
                            });

                            dataLst.addAll(recentBillers);

                        } else {

                            // For a specific category, the row is found by exact categoryName. The
                            // name is passed as a SelectArg, so it goes to the query as a bound
                            // argument and is not spliced into the SQL text.
                            OrmLiteSqliteOpenHelper helper = ((CliqqActivity)getActivity()).getHelper();

                            Dao<BillerCategory, Integer> dao1 = helper.getDao(BillerCategory.class);

                            BillerCategory category = dao1.queryForFirst(dao1.queryBuilder().where().eq("categoryName", new SelectArg(selected)).prepare());

                            Dao<Biller, Integer> dao = helper.getDao(Biller.class);
                            QueryBuilder<Biller, Integer> queryBuilder = dao.queryBuilder();

                            // Billers link to their category through subCategory_id. When no
                            // category matched, category is null, the exception from getId is
                            // caught below, and the list stays empty.
                            Where<Biller, Integer> where = queryBuilder.where();
                            where.eq("subCategory_id", category.getId());


                            List<Biller> billers = queryBuilder.query();

                            // Same digit-aware ordering as the recent list, applied here to Biller
                            // titles.
                            Collections.sort(billers, new Comparator<Biller>() {
                                @Override
                                public int compare(Biller biller1, Biller biller2) {

                                    if (biller1.getTitle() != null && biller2.getTitle() != null) {
                                        if(biller1.getTitle().replaceAll("\\d","").equalsIgnoreCase(biller2.getTitle().replaceAll("\\d",""))){
                                            return extractInt(biller1.getTitle()) - extractInt(biller2.getTitle());
                                        }
                                        return biller1.getTitle().compareTo(biller2.getTitle());
                                    }

                                    return 0;
                                }

                                int extractInt(String s) {
                                    String num = s.replaceAll("\\D", "");
                                    return num.isEmpty() ? 0 : Integer.parseInt(num);
                                }
                            });

                            dataLst.addAll(billers);

                        }
                    }
                } else {

                    if(getActivity() != null) {

                        // Gathers the billers of each child of the root category in the order the
                        // children are returned, with no sorting. If the root is missing, get(0)
                        // throws and the catch leaves the list empty.
                        List<Biller> data = new ArrayList<>();

                        OrmLiteSqliteOpenHelper helper = ((CliqqActivity)getActivity()).getHelper();

                        Dao<BillerCategory, Integer> dao1 = helper.getDao(BillerCategory.class);
                        Dao<Biller, Integer> dao = helper.getDao(Biller.class);

                        List<BillerCategory> subCategories = dao1.queryForEq("categoryName", CATEGORY_NAME);

                        // Children are found by a parent_id equal to the root's id. If several
                        // rows share the root name, only the first is used.
                        List<BillerCategory> categories = dao1.queryForEq("parent_id", subCategories.get(0).getId());

                        for(BillerCategory category : categories){
                            List<Biller> list = dao.queryForEq("subCategory_id", category.getId());

                            if(list.size() > 0){
                                data.addAll(list);
                            }
                        }

                        dataLst.addAll(data);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // The adapter is built once per fragment instance. On later onCreateView calls the
            // old adapter keeps its first data, and the new view's RecyclerView is looked up
            // again because onDestroyView clears rv_biller_offers.
            if(adapter_biller_offers == null){
                try {
                    // getHelper can throw ClosedDatabaseHelperException here. The view is then
                    // returned with no adapter, no RecyclerView binding and no search listener.
                    DatabaseHelper databaseHelper = ((CliqqActivity)getActivity()).getHelper();
                    adapter_biller_offers = new BillerOffersAdapter(getContext(), dataLst, selected, databaseHelper);
                } catch (ClosedDatabaseHelperException e) {
                    e.printStackTrace();
                    return view;
                }
            }

            if(rv_biller_offers == null){

                rv_biller_offers = view.findViewById(R.id.rv_biller_offers);

                if (rv_biller_offers != null) {
                    // The list itself is made unfocusable before the adapter and a vertical
                    // wrap-content layout manager are attached.
                    rv_biller_offers.setFocusable(false);
                    rv_biller_offers.setAdapter(adapter_biller_offers);
                    RecyclerLinearWrapLayoutManager lm = new RecyclerLinearWrapLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                    rv_biller_offers.setLayoutManager(lm);
                }
            }

            // Reached only with an adapter; if creation failed above, for example on a
            // ClosedDatabaseHelperException, the empty view has already been returned.
            adapter_biller_offers.notifyDataSetChanged();
            // The fragment registers itself again after every view creation, so taps keep reaching
            // itemClicked.
            adapter_biller_offers.setClickListener(this);

            if(getActivity() != null){

                // The search box lives in the host activity, not this fragment's layout, so the
                // listener added here is removed again in onDestroyView.
                et_searchBox = getActivity().findViewById(R.id.et_searchBox);
                searchWatcher = new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    // With "ALL" selected, clearing the box swaps the host back to the category
                    // grid; any other change goes to the adapter's filter.
                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                        /* Page Change */
                        if (
                                selected != null &&
                                et_searchBox.getText().length() == 0 &&
                                selected.equalsIgnoreCase("ALL") &&
                                getActivity() != null){
                            // Replaces this fragment through BillersActivity, so the host must be
                            // of that type here.
                            BillersCategoriesFragment fragment = new BillersCategoriesFragment();
                            ((BillersActivity)getActivity()).setBillersFragment(fragment);
                        } else {
                            adapter_biller_offers.getFilter().filter(s);

                            // Each text change starts a new ten-second timer whose one-second
                            // ticks do nothing, and only the newest timer is stored in
                            // countDownTimer. Every started timer still reports when it finishes,
                            // using the box text and filter results at that moment.
                            countDownTimer = new CountDownTimer(10000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                }

                                @Override
                                public void onFinish() {
                                    try {
                                        // Empty strings are sent when a filter result is null. If
                                        // the results throw ConcurrentModificationException while
                                        // being turned into text, the event for that timer is
                                        // dropped.
                                        String filteredName = (adapter_biller_offers.getFilteredDataName() != null) ? adapter_biller_offers.getFilteredDataName().toString() : "";
                                        String filteredCategory = (adapter_biller_offers.getFilteredDataCategory() != null) ? adapter_biller_offers.getFilteredDataCategory().toString() : "";

                                        /* Clevertap Event */
                                        clevertapEventHandler(et_searchBox.getText().toString(), filteredCategory, filteredName);
                                    } catch (ConcurrentModificationException e){
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {}
                };
                et_searchBox.addTextChangedListener(searchWatcher);
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The search box belongs to the activity and outlives this view. Without this removal,
        // every recreated view would add another watcher to it.
        if (et_searchBox != null && searchWatcher != null) {
            et_searchBox.removeTextChangedListener(searchWatcher);
        }
        searchWatcher = null;
        rv_biller_offers = null;
    }

    private CountDownTimer countDownTimer;

    /**
     * Sends one "Pay_Bill_Search" event holding the typed keyword, the filtered categories and the
     * filtered names. String.join with a single string returns that string unchanged, so the real
     * change is stripping square brackets: a value printed as [Water, Internet] is sent as Water,
     * Internet.
     */
    private void clevertapEventHandler(String filter, String category, String catalog){
        NetcoreUtils netcoreUtils =  new NetcoreUtils();
        HashMap<String, Object> props = new HashMap<>();

        String category_list =  (category != null) ? String.join(", ", category) : "";
        String catalog_list = (catalog != null) ? String.join(", ", catalog) : "";

        category_list = category_list.replaceAll("[\\[\\]]", "");
        catalog_list = catalog_list.replaceAll("[\\[\\]]", "");

        props.put("keyword", filter);
        props.put("category", category_list);
        props.put("catalog", catalog_list);

        netcoreUtils.trackEvent("Pay_Bill_Search", props);
    }

    @Override
    public void itemClicked(View view, int position) {
        // The tapped item comes from the adapter's getData list at that position and must be
        // Serializable to travel as the "details" extra. The "type" extra is added only when the
        // list shows recently paid billers.
        Intent i = new Intent(getActivity(), PayBillsTransaction.class);
        i.putExtra("details", (Serializable) adapter_biller_offers.getData().get(position));

        if(getArguments() != null){
            String value = getArguments().getString("selected");
            if(value != null){
                if(value.equalsIgnoreCase("Recently Paid")){
                    i.putExtra("type", "Recently Paid");
                }
            }
        }

        startActivity(i);
    }
}
