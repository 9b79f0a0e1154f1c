package com.soldevex.loyalty.Fragments.Transactions;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.soldevex.loyalty.Adapters.ListAdapters.ProviderOffersAdapter;
import com.soldevex.loyalty.Models.Lists.Biller;
import com.soldevex.loyalty.Models.Lists.BillerCategory;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.transactions.GeneralMobileNumberTransactions;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.RecyclerLinearWrapLayoutManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GeneralProviderOffersFragment extends Fragment implements ProviderOffersAdapter.ProvidersOffersViewHolder.ClickListener {

    private RecyclerView rv_provider_offers;
    private ProviderOffersAdapter adapter_provider_offers;
    /**
     * The list the adapter was built with and the list itemClicked indexes into. onResume refills
     * it in place rather than assigning a new list.
     */
    private ArrayList<IDisplayableContent> data;

    public GeneralProviderOffersFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_general_provider_offers, container, false);

        if (getArguments() != null) {
            String category = getArguments().getString("provider");

            // data is reassigned on every view creation, while the adapter from the first call
            // keeps the list it was given then.
            data = getData();

            if (adapter_provider_offers == null) {
                String toDo = "";
                if (getArguments() != null) {
                    toDo = getArguments().getString("toDo");
                }
                adapter_provider_offers = new ProviderOffersAdapter(getContext(), data, R.layout.row_catalog, category, toDo);
            }

            if (rv_provider_offers == null) {
                rv_provider_offers = view.findViewById(R.id.rv_provider_offers);

                if (rv_provider_offers != null) {
                    rv_provider_offers.setFocusable(false);
                    rv_provider_offers.setAdapter(adapter_provider_offers);
                    RecyclerLinearWrapLayoutManager lm = new RecyclerLinearWrapLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                    rv_provider_offers.setLayoutManager(lm);
                }
            }

            // Notifies the adapter on every view creation, including when the adapter was reused
            // from an earlier view.
            adapter_provider_offers.notifyDataSetChanged();
            adapter_provider_offers.setClickListener(this);
        }
        return view;
    }

    /**
     * Returns a new list on each call. It is empty when there are no arguments, no host, or when
     * any step throws, because the catch only prints the error.
     */
    private ArrayList<IDisplayableContent> getData(){
        ArrayList<IDisplayableContent> dataLst = new ArrayList<>();

        if (getArguments() != null) {
            String category = getArguments().getString("provider");

            if (getActivity() != null) {
                try {

                    OrmLiteSqliteOpenHelper helper = ((CliqqActivity) getActivity()).getHelper();
                    // Only the first category with this name is used. An empty result makes get(0)
                    // throw, and the method returns an empty list.
                    List<BillerCategory> provider = helper.getDao(BillerCategory.class).queryForEq("categoryName", category);

                    QueryBuilder<Biller, ?> queryBuilder = helper.getDao(Biller.class).queryBuilder();
                    Where<Biller, ?> where = queryBuilder.where();
                    where.eq("subCategory_id", provider.get(0).getId());

                    List<Biller> billers = queryBuilder.query();
                    // Same ordering rule as the biller list, but on display names. "Load 5" comes
                    // before "Load 20" because 5 - 20 is negative. Names that differ beyond their
                    // digits use case-sensitive compareTo, and a null name compares as equal.
                    Collections.sort(billers, new Comparator<Biller>() {
                        @Override
                        public int compare(Biller o1, Biller o2) {
                            if (o1.getDisplay_name() != null && o2.getDisplay_name() != null) {

                                if(o1.getDisplay_name().replaceAll("\\d","").equalsIgnoreCase(o2.getDisplay_name().replaceAll("\\d",""))){
                                    return extractInt(o1.getDisplay_name()) - extractInt(o2.getDisplay_name());
                                }

                                return o1.getDisplay_name().compareTo(o2.getDisplay_name());
                            }

                            return 0;
                        }

                        // Joins every digit of the name into one number, for example "Top 1 Up 5"
                        // gives 15. A digit run past the int range throws, and getData then
                        // returns an empty list.
                        int extractInt(String s) {
                            String num = s.replaceAll("\\D", "");
                            // return 0 if no digits found
                            return num.isEmpty() ? 0 : Integer.parseInt(num);
                        }
                    });
                    dataLst.addAll(billers);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return dataLst;
    }

    @Override
    public void itemClicked(View view, int position) {
        Intent i = new Intent(getActivity(), GeneralMobileNumberTransactions.class);
        Bundle bundle = new Bundle();
        // Indexes the fragment's own data list, so the position must follow that list's order.
        bundle.putSerializable("details", (Serializable) data.get(position));

        if(getArguments() != null){
            String toDo = getArguments().getString("toDo");
            bundle.putString("toDo", toDo);
        }

        i.putExtras(bundle);

        startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            // Clearing and then adding keeps the same list object. Any failure here, including
            // data or the adapter still being null because onCreateView ran without arguments, is
            // caught and printed.
            data.clear();
            data.addAll(getData());
            adapter_provider_offers.notifyDataSetChanged();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
