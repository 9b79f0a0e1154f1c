/*
 * Collects cost lines into a new FragmentBreakdown, then adds that fragment to a container through
 * a FragmentManager. Callers call create(), then the addCost and setter methods, then build().
 * Both build overloads attach the fragment in a transaction.
 */
package com.soldevex.loyalty.Fragments.factory;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.soldevex.loyalty.Fragments.utils.FragmentBreakdown;
import com.soldevex.loyalty.R;

import java.math.BigDecimal;

public class FragmentBreakdownBuilder {
    public static final String OPEN_POINTS = "Open Points";
    public static final String STAMPS_TO_PESO = "Stamps to Peso";
    public static final String REWARD_POINTS = "Points";
    public static final String REWARD_PROMO = "Promo";
    public static final String WALLET_ITEM = "Wallet Item";
    public static final String MONEY = "Cliqq Money";

    private final boolean isFinished;
    private final FragmentBreakdown fragmentBreakdown;

    private FragmentBreakdownBuilder() {
        isFinished = false;
        fragmentBreakdown = new FragmentBreakdown();
    }

    public static FragmentBreakdownBuilder create() {
        return new FragmentBreakdownBuilder();
    }

    public void addCost(String title, String price) {
        try {
            // A line is dropped only when its title contains lowercase "fee" and its price equals
            // zero with scale 0, such as "0". A price like "0.00" is kept because
            // BigDecimal.equals also compares scale. An unparseable price or a null title throws,
            // and the catch skips the line.
            if (title.contains("fee") && new BigDecimal(price).equals(BigDecimal.ZERO)) {
                return;
            }

            fragmentBreakdown.addCost(title, price);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addCostCliqqShop(String title, String price, String subtitle, boolean transform) {
        try {
            if (title.contains("fee") && new BigDecimal(price).equals(BigDecimal.ZERO)) {
                return;
            }

            fragmentBreakdown.addCostCliqqShop(title, price, subtitle, transform);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public FragmentBreakdown build(int id, FragmentManager fragmentManager) {
        try {
            // isFinished is final and set to false, so each call tries the transaction. Any
            // exception returns null, and so does a second call on the same builder if the add
            // fails.
            if (!isFinished) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(id, fragmentBreakdown);
                // Allows the commit even after the activity has saved its state, at the risk of
                // losing the add on restore.
                fragmentTransaction.commitAllowingStateLoss();
                return fragmentBreakdown;
            }
        } catch (Exception ignored) {}
        return null;
    }

    public void setFeatureType(String type) {
        fragmentBreakdown.setFeatureType(type);
    }
    public void setType(String type) {
        fragmentBreakdown.setType(type);
    }

    /**
     * Uses the default breakdown container id.
     */
    public FragmentBreakdown build(FragmentManager fragmentManager) {
        return build(R.id.fragment_breakdown, fragmentManager);
    }
}
