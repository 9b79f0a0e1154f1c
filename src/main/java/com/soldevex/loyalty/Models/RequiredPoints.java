/*
 * Stores the cost of an item as an ORMLite row and turns it into display labels; a cost is a
 * balance type, an amount, a name and an optional peso part. Zero reads the shared row with id -1,
 * creating it on first use. toString builds the label from the amount and displayName, reshapes it
 * for promo and wallet items, and appends any peso part. getBalanceAndLabel reuses that label
 * except for lotto costs, whose wording comes from the offer's lotto type.
 */
package com.soldevex.loyalty.Models;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.interfaces.IBalance;
import com.soldevex.loyalty.interfaces.ITextualContent;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;

@DatabaseTable(tableName = "required_points")
public class RequiredPoints implements IBalance, ITextualContent, Serializable {

    /**
     * Static, so it is neither a column nor part of serialized state; Zero uses it to report
     * database errors.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    // Inserts may give an id of their own, as Zero does with -1.
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int id;

    @DatabaseField
    private Balance.BaseType type;

    @DatabaseField
    private BigDecimal currentCost;

    @DatabaseField
    private String name;

    /**
     * Optional cash part of the cost; toString appends it only when it is non-null and above zero.
     */
    @DatabaseField
    private BigDecimal reducedPesoCost;

    /**
     * Builds the -1 row on first call as a rewards_card cost of zero with an empty name and no
     * peso part. On SQLException it logs and returns null, so callers must handle null.
     */
    public static RequiredPoints Zero(DatabaseHelper databaseHelper) {
        Dao<RequiredPoints,Integer> requiredPointsDao = databaseHelper.getRequiredPointsDao();
        try{
            RequiredPoints required_points = requiredPointsDao.queryForId(-1);
            if(required_points == null){
                required_points = new RequiredPoints();
                required_points.setId(-1);
                required_points.setType(Balance.BaseType.rewards_card);
                required_points.setCurrentCost(BigDecimal.ZERO);
                required_points.setName("");
                requiredPointsDao.createOrUpdate(required_points);
            }
            return required_points;

        }catch (SQLException e){
            crashlytics.recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    private String displayName() {
        // The plural suffix appears only for amounts above one, so 1, 0 and 0.5 all stay singular;
        // currentCost must be non-null or compareTo throws.
        String s = (this.getAmount().compareTo(BigDecimal.ONE) > 0 ? "s" : "");
        // The label is built from a copy, so the stored name stays as it is.
        String name = this.name;
        if (name == null) {
            name = "";
        }
        // Stamp types return early, so the Points and Peso rewrites below never touch them; name
        // "Gold" with amount 2 gives "Gold e-Stamps".
        if (type == Balance.BaseType.brand_points || type == Balance.BaseType.peso_stamp) {
            return name + " e-Stamp" + s;
        }
        // This singularizes "Points" only at exactly one.
        if (name.equalsIgnoreCase("Points") && this.getAmount().compareTo(BigDecimal.ONE) == 0) {
            name = "Point";
        }
        // Peso, promo, wallet_item and raffle_entry costs are all labelled as points.
        if (name.equalsIgnoreCase("Peso") || type == Balance.BaseType.promo || type == Balance.BaseType.wallet_item) {
            name = "Point" + s;
        }
        if(type == Balance.BaseType.raffle_entry){
            name = "Point" + s;
        }
        return name;
    }

    private void setId(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RequiredPoints) {
            RequiredPoints compared = (RequiredPoints) obj;
            // Two RequiredPoints match when the other's base type name equals this object's name;
            // any other argument falls back to Object identity.
            return compared.getBaseType().toString().equals(this.getName());
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public BigDecimal getAmount() {
        return currentCost;
    }

    public String getBalanceAndLabel(Offer offer) {
        // For non-lotto types the offer is never read and the result is toString. A lotto type
        // containing both POINTS and ESTAMPS takes the POINTS branch, since that is tested first.
        String s = (this.getAmount().compareTo(BigDecimal.ONE) > 0 ? "s" : "");
        String result = toString();

        if (type == Balance.BaseType.lotto){
            if(offer.getLottoType().contains("POINTS")){
                result = BalanceUtils.display(this.getAmount()) + " Point" + s;
            }else if(offer.getLottoType().contains("ESTAMPS")){
                // Only this branch puts the stored name into the label; amount 5 and name "Gold"
                // give the displayed 5 followed by " Gold e-Stamps".
                result = BalanceUtils.display(this.getAmount()) + " " + name + " e-Stamp" + s;
            }else{
                result = BalanceUtils.display(this.getAmount()) + " Point" + s;
            }
        }

        return result;
    }

    @Override
    public Balance.BaseType getBaseType() {
        return type;
    }

    public BigDecimal getCurrentCost() {
        return currentCost;
    }

    @Override
    public String getDisplayName() {
        return getTitle();
    }

    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public BigDecimal getReducedPesoCost() {
        return reducedPesoCost;
    }

    @Override
    public String getSubtitle() {
        return BalanceUtils.display(currentCost);
    }

    @Override
    public String getTitle() {
        return getName();
    }

    public Balance.BaseType getType() {
        return type;
    }

    public void setCurrentCost(BigDecimal currentCost) {
        this.currentCost = currentCost;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReducedPesoCost(BigDecimal reducedPesoCost) {
        this.reducedPesoCost = reducedPesoCost;
    }

    public void setType(Balance.BaseType type) {
        this.type = type;
    }

    @NonNull
    @Override
    public String toString() {

        String s = BalanceUtils.display(this.getAmount()) + " " + displayName();
        if (type == Balance.BaseType.promo) {
            // BigDecimal.equals also compares scale, so only a cost of exactly 0.00 gives the bare
            // "Promo Code". A cost of 0 with scale 0 takes the else branch and shows "Promo Code +
            // " followed by the amount.
            if (currentCost.equals(BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN))) {
                s = "Promo Code";
            } else {
                s = "Promo Code + " + BalanceUtils.display(this.getAmount()) + " " + displayName();
            }
        }
        // Promo costs go to the else branch below, so they get the ₱ form. A wallet item of 0.00
        // with reducedPesoCost 50 starts empty and skips the " +". It ends as " Php " followed by
        // the formatted 50, leading space included.
        if (type == Balance.BaseType.wallet_item) {
            if (currentCost.equals(BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN))) {
                s = "";
            } else {
                s = BalanceUtils.display(this.getAmount()) + " " + displayName();
            }
            if (reducedPesoCost != null && reducedPesoCost.compareTo(BigDecimal.ZERO) > 0) {
                if(!s.isEmpty()){
                    s += " +";
                }
                s += " Php " + BalanceUtils.displaySpecific(reducedPesoCost);
            }
        } else {
            if (reducedPesoCost != null && reducedPesoCost.compareTo(BigDecimal.ZERO) > 0) {
                if(!s.isEmpty()){
                    s += " +";
                }
                s += " ₱ " + BalanceUtils.displaySpecific(reducedPesoCost);
            }
        }
        return s;
    }
}
