/*
 * Shows a grid of category image buttons and, on a tap, opens the biller list for that category
 * inside BillersActivity. Each button maps to one fixed category name. That name becomes the
 * "selected" argument of a new BillerOffersFragment and also the activity title.
 * BillerOffersFragment matches these names exactly against categoryName in the category table, so
 * editing a constant changes which rows are found.
 */
package com.soldevex.loyalty.Fragments.Transactions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.transactions.BillersActivity;

/**
 * Handles all of its buttons through one onClick and tells them apart by comparing the clicked
 * view with the stored fields.
 */
public class BillersCategoriesFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept as fields only so onClick can tell which button was pressed.
     */
    private ImageButton btn_electricity, btn_water, btn_tuition, btn_loans, btn_insurance, btn_government, btn_cabletv, btn_internet, btn_collections, btn_creditCard, btn_airlines, btn_games, btn_ecommerce, btn_emoney, btn_telco, btn_transpo, btn_aid;

    /**
     * Each constant is both the title shown and the value looked up as a categoryName. Its text
     * must match a stored category row exactly, or the list screen finds nothing.
     */
    public static final String ELECTRICITY = "Electricity", WATER = "Water", TUITION = "Tuition", LOANS = "Loans", INSURANCE = "Insurance", GOVERNMENT = "Government", CABLE_TV = "Cable TV", INTERNET = "Internet", COLLECTIONS = "Collections", CREDIT_CARD = "Credit Card", AIRLINES = "Airlines", GAMES_PIN = "Games or Pins", E_COMMERCE = "eCommerce", E_MONEY = "eMoney", TELCO = "Telco", TRANSPO_TOLL = "Transpo or Toll", AID_OR_DONATION = "Aid or Donation";
    public BillersCategoriesFragment() {}



    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_billers_categories, container, false);

        // A host that is not a BillersActivity only logs the ClassCastException, and the title
        // stays unchanged.
        if(getActivity() != null){
            try{
                ((BillersActivity)getActivity()).setActivityTitle("Billing Partners");
            } catch(ClassCastException exception){
                exception.printStackTrace();
            }
        }

        // Each findViewById result is used at once, so every id must exist in
        // fragment_billers_categories. A missing id throws a NullPointerException and view
        // creation stops.
        btn_aid = view.findViewById(R.id.btn_aid);
        btn_aid.setOnClickListener(this);

        btn_airlines = view.findViewById(R.id.btn_airlines);
        btn_airlines.setOnClickListener(this);

        btn_cabletv = view.findViewById(R.id.btn_cabletv);
        btn_cabletv.setOnClickListener(this);

        btn_collections = view.findViewById(R.id.btn_collections);
        btn_collections.setOnClickListener(this);

        btn_creditCard = view.findViewById(R.id.btn_credit_card);
        btn_creditCard.setOnClickListener(this);

        btn_ecommerce = view.findViewById(R.id.btn_ecommerce);
        btn_ecommerce.setOnClickListener(this);

        btn_electricity = view.findViewById(R.id.btn_electricity);
        btn_electricity.setOnClickListener(this);

        btn_emoney = view.findViewById(R.id.btn_emoney);
        btn_emoney.setOnClickListener(this);

        btn_games = view.findViewById(R.id.btn_games);
        btn_games.setOnClickListener(this);

        btn_government = view.findViewById(R.id.btn_government);
        btn_government.setOnClickListener(this);

        btn_insurance = view.findViewById(R.id.btn_insurance);
        btn_insurance.setOnClickListener(this);

        btn_internet = view.findViewById(R.id.btn_internet);
        btn_internet.setOnClickListener(this);

        btn_loans = view.findViewById(R.id.btn_loans);
        btn_loans.setOnClickListener(this);

        btn_telco = view.findViewById(R.id.btn_telco);
        btn_telco.setOnClickListener(this);

        btn_transpo = view.findViewById(R.id.btn_transpo);
        btn_transpo.setOnClickListener(this);

        btn_tuition = view.findViewById(R.id.btn_tuition);
        btn_tuition.setOnClickListener(this);

        btn_water = view.findViewById(R.id.btn_water);
        btn_water.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {

        // A fresh fragment is built on each tap, carrying its category as its only argument.
        Fragment fragment = new BillerOffersFragment();
        Bundle bundle = new Bundle();

        // Stays empty when the view matches no button. The list screen then treats it as a
        // specific category name, not as "ALL".
        String category = "";

        // Buttons are tested in a fixed chain, and the first stored button that equals the clicked
        // view decides the category.
        if(view.equals(btn_aid)){
            category = AID_OR_DONATION;
        } else if (view.equals(btn_airlines)) {
            category = AIRLINES;
        } else if (view.equals(btn_cabletv)) {
            category = CABLE_TV;
        } else if (view.equals(btn_collections)) {
            category = COLLECTIONS;
        } else if (view.equals(btn_creditCard)) {
            category = CREDIT_CARD;
        } else if (view.equals(btn_ecommerce)) {
            category = E_COMMERCE;
        } else if (view.equals(btn_electricity)) {
            category = ELECTRICITY;
        } else if (view.equals(btn_emoney)) {
            category = E_MONEY;
        } else if (view.equals(btn_games)) {
            category = GAMES_PIN;
        } else if (view.equals(btn_government)) {
            category = GOVERNMENT;
        } else if (view.equals(btn_insurance)) {
            category = INSURANCE;
        } else if (view.equals(btn_internet)) {
            category = INTERNET;
        } else if (view.equals(btn_loans)) {
            category = LOANS;
        } else if (view.equals(btn_telco)) {
            category = TELCO;
        } else if (view.equals(btn_transpo)) {
            category = TRANSPO_TOLL;
        } else if (view.equals(btn_tuition)) {
            category = TUITION;
        } else if (view.equals(btn_water)) {
            category = WATER;
        }

        // "selected" is the key that BillerOffersFragment reads in onCreateView.
        bundle.putString("selected", category);
        fragment.setArguments(bundle);

        // The title is set before the fragment swap. Any failure, such as a host of another type,
        // is printed and the tap does nothing more.
        if(getActivity() != null){
            try{
                ((BillersActivity)getActivity()).setActivityTitle(category);
                ((BillersActivity)getActivity()).setBillersFragment(fragment);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
