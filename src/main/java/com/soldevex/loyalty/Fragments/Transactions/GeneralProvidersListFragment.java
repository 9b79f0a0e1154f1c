package com.soldevex.loyalty.Fragments.Transactions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Adapters.ListAdapters.ProvidersListAdapter;
import com.soldevex.loyalty.Models.Lists.BillerCategory;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.transactions.GeneralSelectProviderActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.RecyclerLinearWrapLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GeneralProvidersListFragment extends Fragment implements ProvidersListAdapter.ProvidersListViewHolder.ClickListener{
    private static final String BUY_E_MONEY = "ALL E-MONEY";
    private static final String BUY_LOAD_CATEGORY = "ALL LOAD";
    private static final String BUY_PINS_CATEGORY = "ALL E-PINS";

    private ArrayList<IDisplayableContent> data;  // Data to be shown with the adapter

    private ProvidersListAdapter adapter_providers;
    private RecyclerView rv_providers;                      // RecyclerView to show the data

    private String toDo;

    /**
     * Orders items by title with String.compareTo, so the order is case-sensitive: "Zeta" sorts
     * before "alpha" because uppercase letters come first.
     */
    public class DisplayableComparator implements Comparator<IDisplayableContent>{
        @Override
        public int compare(IDisplayableContent lhs, IDisplayableContent rhs){
            return lhs.getTitle().compareTo(rhs.getTitle());
        }
    }

    /**
     * Returns the children of the category named rootCategoryName, matched by parent id. The host
     * must be a CliqqActivity; a detached fragment gets an empty list, and any exception is
     * printed and the list built so far is returned.
     */
    private ArrayList<IDisplayableContent> getProviderCategories(ArrayList<IDisplayableContent> sourceList, String rootCategoryName) {
        ArrayList<IDisplayableContent> result = new ArrayList<>();

        if (getActivity() != null) {
            try {
                Dao<BillerCategory, Integer> billerCategoryDao = ((CliqqActivity) getActivity()).getHelper().getDao(BillerCategory.class);

                // Takes the first row with that name; with no such row get(0) throws and the catch
                // returns an empty list.
                BillerCategory rootCategory = (billerCategoryDao.queryForEq("categoryName", rootCategoryName)).get(0);

                // Sorted by "order", then by name, so the database branch yields children in that
                // order.
                List<BillerCategory> allBillerCategories = billerCategoryDao.queryBuilder().orderBy("order", true).orderBy("categoryName", true).query();

                // A supplied list is filtered in its own order and non-BillerCategory items are
                // skipped; only a null list falls back to the database.
                if (sourceList != null) {
                    for (IDisplayableContent item : sourceList) {
                        if (item instanceof BillerCategory) {
                            BillerCategory child = (BillerCategory) item;
                            BillerCategory parent = child.getParent();

                            if (parent != null && parent.getId() == rootCategory.getId())
                                result.add(child);
                        }
                    }
                } else {
                    for (BillerCategory child : allBillerCategories) {
                        if (child != null) {
                            BillerCategory parent = child.getParent();

                            if (parent != null && parent.getId() == rootCategory.getId())
                                result.add(child);
                        }
                    }
                }

                Collections.addAll(result, new IDisplayableContent[0]);
            } catch (Exception e) { e.printStackTrace(); }
        }

        return result;
    }

    @Override
    public void itemClicked(View view, int position) {
        Bundle args = new Bundle();

        // Indexes data with the adapter position, so data must be the list the adapter was given.
        args.putString("provider", data.get(position).getTitle());
        args.putString("toDo", toDo);

        Fragment f = new GeneralProviderOffersFragment();
        f.setArguments(args);

        // The casts require the host to be GeneralSelectProviderActivity; when detached the tap
        // does nothing.
        if (getActivity() != null) {
            ((GeneralSelectProviderActivity) getActivity()).setProviderFragment(f);
            ((GeneralSelectProviderActivity) getActivity()).setActivityTitle(data.get(position).getTitle());
        }
    }

    /**
     * Loads up the view with a {@link RecyclerView} populated with the providers that the user can load to.
     *
     * @return View to be shown to user.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* This method will inflate the layout that we assigned to the fragment and
           will then return the view so that the Activity can show the fragment. */
        View layout = inflater.inflate(R.layout.fragment_general_providers_list, container, false);
        // Without arguments nothing below runs, so data and the adapter stay unset.
        if (getArguments() != null) {
            toDo = getArguments().getString("toDo");

            if (toDo != null) {
                if (toDo.equals("buy_load"))
                    data = getProviderCategories((ArrayList<IDisplayableContent>)getArguments().getSerializable("response"), BUY_LOAD_CATEGORY);
                else if (toDo.equals("buy_pins"))
                    data = getProviderCategories((ArrayList<IDisplayableContent>)getArguments().getSerializable("response"), BUY_PINS_CATEGORY);
                else if (toDo.equals("e_money"))
                    data = getProviderCategories((ArrayList<IDisplayableContent>)getArguments().getSerializable("response"), BUY_E_MONEY);
            }

            if (data == null)
                data = new ArrayList<>();

            // Built once per fragment instance, with the list held at that time, and reused when
            // the view is recreated.
            if (adapter_providers == null)
                adapter_providers = new ProvidersListAdapter(getContext(), data, R.layout.row_providers);

            // A freshly inflated layout holds a new RecyclerView, so it is looked up and wired
            // again whenever it differs from the stored one.
            if (rv_providers == null || layout.findViewById(R.id.rv_providers_list) != rv_providers) {
                rv_providers = layout.findViewById(R.id.rv_providers_list);

                if (rv_providers != null) {
                    rv_providers.setFocusable(false);
                    rv_providers.setAdapter(adapter_providers);
                    rv_providers.setLayoutManager(new RecyclerLinearWrapLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                }
            }

            adapter_providers.notifyDataSetChanged();
            adapter_providers.setClickListener(this);
        }

        return layout;  // Fragment's view
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the fragment is shown, the adapter for the RecyclerView that shows the providers
        // is notified again.
        if (adapter_providers != null)
            adapter_providers.notifyDataSetChanged();
        else {
            // Reached when onCreateView ran without arguments and so never built the adapter.
            adapter_providers = new ProvidersListAdapter(getContext(), data, R.layout.row_providers);
            rv_providers.setAdapter(adapter_providers);
            adapter_providers.notifyDataSetChanged();
        }
    }
}
