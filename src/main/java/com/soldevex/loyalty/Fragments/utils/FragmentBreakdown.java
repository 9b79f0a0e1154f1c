/*
 * Shows labelled cost rows, the balance of a selected type, that balance minus the total of the
 * costs, and an optional remaining cash amount. All state lives in the fragment's argument Bundle:
 * the parallel "costLabel" and "cost" string lists, plus "type", "typeIcon", "featureType",
 * "isECMS", "remainingCash" and "hasMaxLpts". The setters and add methods write these values, and
 * onCreateView and update read them. hm_costs maps each label to its row view so that update can
 * rewrite the amounts. onCreateView picks one of two layouts by "isECMS", builds the rows and the
 * header, and calls update; update needs those views to exist.
 */
package com.soldevex.loyalty.Fragments.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.Models.facade.Rewards;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/*
    Shows a breakdown of the costs of a transaction against the current balance
    of the selected type.

    Use addCost() or addCostCliqqShop() to set the costs of the transaction, then
    update() so that the breakdown reflects the amount spent.
*/
public class FragmentBreakdown extends Fragment {

    /**
     * Null until onCreateView runs; update and the show/hide methods write to views found in it,
     * so call them only after the view is created.
     */
    public View layout;
    public TextView tv_currentBalance, tv_updatedBalance, tv_remainingAmount, tv_remainingAmountLabel;

    /**
     * One row view per distinct cost label. Registering a label here stops update from inflating a
     * second row for it.
     */
    public final HashMap<String, View> hm_costs = new HashMap<>();

    /**
     * Starts with empty parallel lists so that addCost can append before the fragment is shown.
     */
    public FragmentBreakdown() {
        Bundle b = new Bundle();
        b.putStringArrayList("costLabel", new ArrayList<String>());
        b.putStringArrayList("cost", new ArrayList<String>());
        setArguments(b);
    }

    /**
     * Finds the first label equal to label and parses the cost at the same index. A null list, a
     * shorter cost list or a non-numeric cost makes it return ZERO. For example, labels
     * ["Fee","Item"] with costs ["5","20.50"] give 20.50 for "Item".
     */
    private BigDecimal getCost(String label, ArrayList<String> cost_list,
                          ArrayList<String> costLabel_list){
        try {
            int size = costLabel_list.size();
            for (int i = 0; i < size; i++) {
                if (costLabel_list.get(i).equals(label)) {
                    return new BigDecimal(cost_list.get(i));
                }
            }
        } catch (Exception e){

        }
        return BigDecimal.ZERO;
    }

    /**
     * Returns null when "type" was never set; it returns "" only when the fragment has no
     * arguments.
     */
    private String getType(){
        if (getArguments() != null) {
            return getArguments().getString("type");
        }
        return "";
    }

    /**
     * Builds rows the same way as initializeCosts, but uses the shop row layout and applies the
     * accent color to every row, not only to wallet items.
     */
    private void initializeCliqqCosts(View view){
        ViewGroup layout_costs = view.findViewById(R.id.layout_costs);
        Bundle bundle = getArguments();
        if (getActivity() != null && bundle != null) {
            LayoutInflater inflater;
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ArrayList<String> l_costLabel = bundle.getStringArrayList("costLabel");
            ArrayList<String> l_costs = bundle.getStringArrayList("cost");
            int batasMeron;
            try {
                // The loop bound comes from the cost list. If the label list is shorter, get
                // throws, the catch below handles it, and rows added so far stay in place.
                batasMeron = (l_costs == null) ? 0 : l_costs.size();
                for (int i = 0; i < batasMeron; i++) {
                    if (inflater != null) {
                        // Inflated with a null root, so the row takes its layout params from
                        // layout_costs when it is added.
                        View v_cost = inflater.inflate(R.layout.layout_cliqqshop_cost, null);
                        TextView tv_costLabel = v_cost.findViewById(R.id.tv_costLabel);
                        TextView tv_cost = v_cost.findViewById(R.id.tv_cost);
                        String costLabel = (l_costLabel == null) ? null : l_costLabel.get(i);
                        tv_costLabel.setText(costLabel);
                        // Costs are shown negated by prefixing "-": "20.00" shows as "-20.00", or
                        // "Php -20.00" for a wallet item. update later replaces this text.
                        String cost = "-" + l_costs.get(i);

                        tv_cost.setTextColor(getResources().getColor(R.color.seven_eleven_orange));
                        tv_cost.setText(cost);
                        Context context = getContext();
                        if (getType().equals("Wallet Item") && context != null) {
                            //Change color and prefix for "Wallet Item"

                            int color = ContextCompat.getColor(context, R.color.seven_eleven_orange);
                            tv_cost.setTextColor(color);
                            cost = "Php " + cost;
                            tv_cost.setText(cost);
                        }
                        hm_costs.put(costLabel, v_cost);
                        layout_costs.addView(v_cost);
                    }
                }
            } catch (Exception e){
                Log.e("FragmentBreakdown",null,e);
            }
        }
        // The balance views are looked up even when there are no arguments or activity, so update
        // can still write to them.
        tv_currentBalance = view.findViewById(R.id.tv_currentBalance);
        tv_updatedBalance = view.findViewById(R.id.tv_updatedBalance);
    }

    /**
     * Inflates one plain cost row per entry of the parallel lists and registers each row in
     * hm_costs under its label.
     */
    private void initializeCosts(View view){
        ViewGroup layout_costs = view.findViewById(R.id.layout_costs);
        Bundle bundle = getArguments();
        if(getActivity() != null && bundle != null) {

            LayoutInflater inflater;
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ArrayList<String> l_costLabel = bundle.getStringArrayList("costLabel");

            ArrayList<String> l_costs = bundle.getStringArrayList("cost");
            int batasMeron;
            try{

                batasMeron = (l_costs == null) ? 0 : l_costs.size();
                for (int i = 0; i < batasMeron; i++){
                    if(inflater != null){
                        View v_cost = inflater.inflate(R.layout.layout_cost, null);
                        TextView tv_costLabel = v_cost.findViewById(R.id.tv_costLabel);
                        TextView tv_cost = v_cost.findViewById(R.id.tv_cost);

                        String costLabel = (l_costLabel == null) ? null : l_costLabel.get(i);
                        tv_costLabel.setText(costLabel);
                        String cost = "-" + l_costs.get(i);
                        tv_cost.setText(cost);
                        Context context = getContext();
                        if (getType().equals("Wallet Item") && context != null) {
                            //Change color and prefix for "Wallet Item"
                            int color = ContextCompat.getColor(context, R.color.lightOrange);
                            tv_cost.setTextColor(color);
                            cost = "Php " + cost;
                            tv_cost.setText(cost);
                        }
                        hm_costs.put(costLabel, v_cost);
                        layout_costs.addView(v_cost);
                    }
                }
            } catch (Exception e){
                Log.e("FragmentBreakdown",null,e);
            }

        }
        tv_currentBalance = view.findViewById(R.id.tv_currentBalance);
        tv_updatedBalance = view.findViewById(R.id.tv_updatedBalance);
    }

    /**
     * Types other than the five fixed balance names are store names and get " e-Stamps" appended,
     * so "Brand" becomes "Brand e-Stamps". featureType can then replace the icon.
     */
    private void initializeType(View view){
        Bundle bundle = getArguments();
        if(bundle != null){
            String type = bundle.getString("type");
            String typeIcon = bundle.getString("typeIcon");
            String featureType = getFeatureType();

            if(type != null
                    && !type.equals("Open Points")
                    && !type.equals("Points")
                    && !type.equals("Cliqq Money")
                    && !type.equals("Wallet Item")
                    && !type.equals("Promo")){
                type += " e-Stamps";
            }
            TextView tv_pointsType = view.findViewById(R.id.tv_pointsType);
            tv_pointsType.setText(type);

            //Show the CliqqPay logo in place of the type text
            if (type != null && type.equals("Wallet Item")) {
                // A one-space string carries the ImageSpan. The drawable is three line heights
                // wide and one tall; a 40px line gives a 120 x 40 logo.
                Spannable amountSpan = new SpannableStringBuilder(" ");

                Drawable pLogo = getResources().getDrawable(R.drawable.img_cliqqpaylogo_v2);
                pLogo.setBounds(0, 0, tv_pointsType.getLineHeight() * 3, tv_pointsType.getLineHeight());

                ImageSpan pLogoSpan = new ImageSpan(pLogo, ImageSpan.ALIGN_BOTTOM);
                amountSpan.setSpan(pLogoSpan, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                tv_pointsType.setText(amountSpan, TextView.BufferType.SPANNABLE);
            }

            ImageView iv_amountTypeIcon = view.findViewById(R.id.iv_amountTypeIcon);
            try {
                if(typeIcon != null && getContext() != null){
                    // typeIcon holds a drawable resource id that setType stored as a String. A
                    // non-numeric or unknown id throws, and the error is ignored, leaving the icon
                    // unchanged.
                    iv_amountTypeIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), Integer.valueOf(typeIcon)));
                }
            } catch (Exception ignored){}

            // For "Stamps to Peso", the header text is hidden and the points icon replaces the one
            // set above.
            if (featureType != null && featureType.equals("Stamps to Peso")){
                hidePointTypeLabel(view);
                setImageType("Points",view);
            }

            if (featureType != null && featureType.equals("Open Points"))
                setImageType("Open Points",view);
        }
    }

    /**
     * Replaces the cost of an existing label in place; otherwise appends the label and cost to
     * both lists. For example, with ["Fee"]/["5"], addCost("Fee","7") leaves ["7"], and
     * addCost("Item","20") appends. Only the Bundle changes; call update to refresh the screen.
     */
    public void addCost(String costLabel, String cost){
        final Bundle bundle = getArguments();
        if(bundle != null) {
            ArrayList<String> l_costLabel = bundle.getStringArrayList("costLabel");
            ArrayList<String> l_cost = bundle.getStringArrayList("cost");
            int batasMeron;
            try {
                batasMeron = (l_cost == null) ? 0 : l_cost.size();
                for(int i = 0; i < batasMeron; i++){
                    if(l_costLabel != null && costLabel.equals(l_costLabel.get(i))) {
                        l_cost.set(i, cost);
                        return;
                    }
                }
            } catch (Exception e){
                Log.e("FragmentBreakdown","Uneven costs");
            }
            if(l_costLabel != null) {
                l_costLabel.add(costLabel);
            }
            if(l_cost != null) {
                l_cost.add(cost);
            }
        }
    }

    /**
     * Works like addCost but also sets isECMS, which selects the shop layout only if set before
     * onCreateView. When hasToShowRmnCash is true, it stores remainingCash and sets hasMaxLpts so
     * that update can show the amount. These flags are written even when the call only replaces an
     * existing cost.
     */
    public void addCostCliqqShop(String costLabel, String cost, String remainingToPay, boolean hasToShowRmnCash){
        final Bundle bundle = getArguments();
        if(bundle != null) {
            ArrayList<String> l_costLabel = bundle.getStringArrayList("costLabel");
            ArrayList<String> l_cost = bundle.getStringArrayList("cost");
            bundle.putBoolean("isECMS", true);
            if(hasToShowRmnCash){
                bundle.putString("remainingCash", remainingToPay);
                bundle.putBoolean("hasMaxLpts", true);
            }
            int batasMeron;
            try {
                batasMeron = (l_cost == null) ? 0 : l_cost.size();
                for(int i = 0; i < batasMeron; i++){
                    if(l_costLabel != null && costLabel.equals(l_costLabel.get(i))) {
                        l_cost.set(i, cost);
                        return;
                    }
                }
            } catch (Exception e){
                Log.e("FragmentBreakdown","Uneven costs");
            }
            if(l_costLabel != null) {
                l_costLabel.add(costLabel);
            }
            if(l_cost != null) {
                l_cost.add(cost);
            }
        }
    }

    @SuppressWarnings("unused")
    public String getFeatureType() {
        if (getArguments()!= null){
            return getArguments().getString("featureType");
        }
        return "";
    }

    public void hidePointTypeLabel(View view){
        TextView pointType = view.findViewById(R.id.tv_pointsType);
        pointType.setVisibility(View.GONE);
    }

    @SuppressWarnings("unused")
    public void hideRemainingCash(){
        // These views are assigned in onCreateView, so this must not run before it.
        tv_remainingAmount.setVisibility(View.GONE);
        tv_remainingAmountLabel.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if(bundle != null){
            if(!bundle.getBoolean("isECMS")) {
                layout = inflater.inflate(R.layout.fragment_breakdown, container, false);
                initializeCosts(layout);
            }
            else{
                layout = inflater.inflate(R.layout.fragment_breakdown_cshop, container, false);
                initializeCliqqCosts(layout);
            }
        }
        tv_remainingAmount = layout.findViewById(R.id.tv_remainingAmount);
        tv_remainingAmountLabel = layout.findViewById(R.id.tv_remainingAmountLabel);
        // The header is applied here, and update applies it again at its end.
        initializeType(layout);
        update();
        return layout;
    }

    public void setFeatureType(String data) {
        Bundle bundle = getArguments();
        if(bundle != null){
            bundle.putString("featureType",data);
        }
    }

    /**
     * Maps a type name to a drawable id, routed through a String to match the typeIcon format.
     * Names not listed get the brand-stamp icon.
     */
    public void setImageType(String data,View view){
        ImageView iv_amountTypeIcon = view.findViewById(R.id.iv_amountTypeIcon);
        try {
            String genericImageID;
            switch (data) {
                case "Open Points":
                    genericImageID = String.valueOf(R.drawable.op_icon);
                    break;
                case "Points":
                    genericImageID = String.valueOf(R.drawable.ic_notif_loyaltypoints);
                    break;
                case "Cliqq Money":
                    genericImageID = String.valueOf(R.drawable.ic_notif_money);
                    break;
                case "Promo":
                    genericImageID = String.valueOf(R.drawable.ic_notif_loyaltypoints);
                    break;
                case "Wallet Item":
                    genericImageID = String.valueOf(R.drawable.ic_notif_loyaltypoints);
                    break;
                default:
                    genericImageID = String.valueOf(R.drawable.ic_notif_brandstamp);
            }

            if (genericImageID != null && getContext() != null) {
                iv_amountTypeIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), Integer.valueOf(genericImageID)));
            }
        } catch (Exception ignored){}

    }

    /**
     * Stores the type and its icon id in the Bundle. "Open Points" has no case here, so it gets
     * the brand-stamp icon unless featureType later replaces it. A null type makes the switch
     * throw.
     */
    public void setType(String type){
        //Type is a balance type or the brand name of a particular store.
        Bundle bundle = getArguments();
        if(bundle != null){
            bundle.putString("type", type);
            String icon;
            switch(type){
                case "Points":
                    icon = String.valueOf(R.drawable.ic_notif_loyaltypoints);
                    bundle.putString("typeIcon", icon);
                    break;
                case "Cliqq Money":
                    icon = String.valueOf(R.drawable.ic_notif_money);
                    bundle.putString("typeIcon", icon);
                    break;
                case "Wallet Item":
                    icon = String.valueOf(R.drawable.ic_notif_loyaltypoints);
                    bundle.putString("typeIcon", icon);
                    break;
                case "Promo":
                    icon = String.valueOf(R.drawable.ic_notif_loyaltypoints);
                    bundle.putString("typeIcon", icon);
                    break;
                default:
                    icon = String.valueOf(R.drawable.ic_notif_brandstamp);
                    bundle.putString("typeIcon", icon);
                    break;

            }
        }
    }

    public void showRemainingCash(){
        tv_remainingAmount.setVisibility(View.VISIBLE);
        tv_remainingAmountLabel.setVisibility(View.VISIBLE);
    }

    /**
     * First gives a row to every label that lacks one, then rewrites each row from the lists while
     * summing the costs. It then reads the current balance by type, shows the current balance
     * minus the total in green or red, and shows or hides the remaining cash.
     */
    public void update(){
        final Bundle bundle = getArguments();
        if(bundle != null){
            ArrayList<String> l_costLabel = bundle.getStringArrayList("costLabel");
            ArrayList<String> l_cost = bundle.getStringArrayList("cost");
            boolean hasToShowRmnCash = bundle.getBoolean("hasMaxLpts");
            String remainingCash = bundle.getString("remainingCash");
            if (l_costLabel != null && layout != null && getContext() != null) {
                ViewGroup layout_costs = layout.findViewById(R.id.layout_costs);
                for (String label : l_costLabel) {
                    if (!hm_costs.containsKey(label)) {
                        // Labels added after the view was created get a row whose layout matches
                        // the "isECMS" flag.
                        View v_cost = LayoutInflater.from(getContext()).inflate(bundle.getBoolean("isECMS") ? R.layout.layout_cliqqshop_cost : R.layout.layout_cost, null);
                        hm_costs.put(label, v_cost);
                        layout_costs.addView(v_cost);
                    }
                }
            }
            Set<String> keys = hm_costs.keySet();
            BigDecimal total = BigDecimal.ZERO;
            // The parsed cost replaces the "-" and "Php" text set during initialization. Costs of
            // 5 and 20.50 give a total of 25.50.
            for(String key : keys) {
                View cost = hm_costs.get(key);
                BigDecimal meron = getCost(key, l_cost, l_costLabel);
                String sMeron = BalanceUtils.displaySpecific(meron);
                ((TextView)cost.findViewById(R.id.tv_cost)).setText(sMeron);
                ((TextView)cost.findViewById(R.id.tv_costLabel)).setText(key);
                total = total.add(meron);
            }
            // Casts the host to the activity type that supplies the database helper.
            CliqqActivity activity = (CliqqActivity) getActivity();
            BigDecimal currentBalance = null;
            if(activity != null) {
                try {
                    DatabaseHelper databaseHelper = activity.getHelper();
                    // The cached wallet balance is read once. Both wallet types parse it, and a
                    // missing value counts as zero.
                    String easyPayBalance = CacheManager.get("wallet_balance");
                    switch (getType()) {
                        case "Points":
                            currentBalance = Rewards.getTotalPoints(databaseHelper);
                            break;
                        case "Cliqq Money":
                            if (easyPayBalance == null){
                                currentBalance = BigDecimal.ZERO;
                            } else {
                                currentBalance = new BigDecimal(easyPayBalance);
                            }
                            break;
                        case "Wallet Item":
                            if (easyPayBalance == null){
                                currentBalance = BigDecimal.ZERO;
                            } else {
                                currentBalance = new BigDecimal(easyPayBalance);
                            }
                            break;
                        case "Promo":
                            currentBalance = Rewards.getTotalPoints(databaseHelper);
                            break;
                        case "Open Points":
                            String openPointsCache = CacheManager.getOpenPointsBalance();
                            // The cached open points string is rounded to two decimals, so
                            // "12.345" becomes 12.35. A null cache throws, and currentBalance
                            // stays null.
                            BigDecimal openPoints = new BigDecimal(openPointsCache).setScale(2, RoundingMode.HALF_UP);
                            currentBalance = openPoints;
                            break;
                        default:
                            // Brand e-Stamps balance
                            Balance balance = Rewards.getSpecificBrandPoint(databaseHelper, getType());
                            if (balance != null){
                                currentBalance = balance.getAmount();
                            } else {
                                currentBalance = BigDecimal.ZERO;
                            }
                            break;
                    }

                } catch(Exception ex){
                    // After any failure here, currentBalance stays null, and the displays below
                    // fall back to -1.
                    ex.printStackTrace();
                }
            }
            String currBal = BalanceUtils.displaySpecific(currentBalance);
            tv_currentBalance.setText(currBal);
            // Wallet items overwrite the generic text with wallet formatting.
            if("Wallet Item".equals(getType())){
                String formattedBalance = BalanceUtils.displayWalletValue(currentBalance);
                tv_currentBalance.setText(formattedBalance);
            }
                BigDecimal updatedBalance;
                if(currentBalance == null) {
                    // With no balance available, -1 is shown, which counts as negative and is
                    // colored red.
                    updatedBalance = new BigDecimal(-1);
                } else{
                    // For example, a balance of 100 with a total of 25.50 gives 74.50 in green; a
                    // total of 120 gives -20 in red.
                    updatedBalance = currentBalance.subtract(total);
                }
                // Green and red coloring applies only to the non-shop layout.
                if(!bundle.getBoolean("isECMS") && getContext() != null) {
                    if (updatedBalance.compareTo(BigDecimal.ZERO) >= 0) {
                        int color = ContextCompat.getColor(getContext(), R.color.updatedCashGreen);
                        tv_updatedBalance.setTextColor(color);
                    } else {
                        int color = ContextCompat.getColor(getContext(), R.color.notEnoughCashRed);
                        tv_updatedBalance.setTextColor(color);
                    }
                }
                String sUpdatedBalance = BalanceUtils.displaySpecific(updatedBalance);
                tv_updatedBalance.setText(sUpdatedBalance);
                if(getType().equals("Wallet Item")){
                    String formattedBalance = BalanceUtils.displayWalletValue(updatedBalance);
                    tv_updatedBalance.setText(formattedBalance);
                }

                // The remaining cash shows only when hasMaxLpts is set and remainingCash parses to
                // more than zero. For example, "15.5" becomes the peso sign followed by the
                // formatted 15.5.
                if(!hasToShowRmnCash){
                    hideRemainingCash();
                }else{
                    if(remainingCash != null && !remainingCash.isEmpty()){
                        double rmnCash = Double.parseDouble(remainingCash);
                        if (rmnCash > 0){
                            String amount = "\u20b1 " + BalanceUtils.displaySpecific(BigDecimal.valueOf(rmnCash));
                            tv_remainingAmount.setText(amount);
                            showRemainingCash();
                        }else{
                            hideRemainingCash();
                        }
                    }else{
                        hideRemainingCash();
                    }
                }
            }

        // Re-applies the header so that a type or featureType set after creation is reflected.
        initializeType(layout);
    }
}
