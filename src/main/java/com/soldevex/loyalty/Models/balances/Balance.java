/*
 * Models a named balance row in the ORMLite "balances" table: an amount, a BaseType category and
 * an image, shown through the displayable and balance interfaces. Static helpers translate
 * free-text type names into BaseType and a BaseType into an upper-case label. The amount changes
 * in place through add or setAmount. Equality and hashing follow the name without regard to case,
 * so two balances whose names differ only in case count as the same.
 */
package com.soldevex.loyalty.Models.balances;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.soldevex.loyalty.interfaces.IBalance;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.tools.BalanceUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Locale;

@DatabaseTable(tableName = "balances")
public class Balance implements Serializable, IDisplayableContent,IBalance {


    public static final String COLUMN_AMOUNT = "amount";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_BASE_TYPE = "baseType";


    /**
     * Assigned by ORMLite when the row is created; it plays no part in equals.
     */
    @DatabaseField(generatedId =true)
    private int id;

    /**
     * The database rejects a null name, and equals and hashCode depend on it.
     */
    @DatabaseField(canBeNull = false)
    private String name;

    /**
     * Starts at zero so add works on a fresh object without a prior setAmount.
     */
    @DatabaseField
    private BigDecimal amount = BigDecimal.ZERO;


    /**
     * ORMLite stores an enum by its constant name, so renaming a constant breaks reading rows
     * saved under the old name.
     */
    @DatabaseField
    private BaseType baseType;


    @DatabaseField
    private String imageURL;


    /**
     * Replaces amount with the sum and returns the new total, e.g. 10.50 plus 2.25 leaves and
     * returns 12.75; a negative argument lowers it, and a null argument throws from
     * BigDecimal.add.
     */
    public BigDecimal add(BigDecimal otherAmount)
    {
        amount = amount.add(otherAmount);
        return amount;
    }



    public enum BaseType{
        rewards_card,brand_points,raffle_entry,credit_card,ewallet,wifi,promo,lotto,peso,peso_stamp,wallet_item
    }

    public static String getBaseType(BaseType baseType)
    {
       // Every current constant has its own label, so the default branch only applies to a
       // constant without a case here; a null baseType throws NullPointerException at the switch.
       switch (baseType)
       {
           case peso:
               return "PESO";
           case rewards_card:
               return "REGULAR ITEM";
           case brand_points:
               return "BRAND STAR";
           case raffle_entry:
               return "RAFFLE ENTRY";
           case credit_card:
               return "CREDIT CARD";
           case ewallet:
               return "WALLET";
           case wifi:
               return "WIFI";
           case promo:
               return "PROMO";
           case lotto:
               return "LOTTO";
           case peso_stamp:
               return "PESO STAMP";
           case wallet_item:
               return "WALLET ITEM";
           default:
               return baseType.toString();
       }
    }



    public static BaseType getType(String resourceName)
    {
        // A missing name defaults to rewards_card, while an unrecognised one falls through to
        // brand_points at the end.
        if(resourceName == null)
            return BaseType.rewards_card;


            // Matching is on the lower-cased input, so "Reward Points" becomes "reward points" and
            // maps to rewards_card; several aliases share one result, e.g. "pts" and "7-11" also
            // give rewards_card.
            switch (resourceName.toLowerCase()) {
                case "rewards_card":
                case "7-11":
                case "regular item":
                case "loyalty points":
                case "pt":
                case "pts":
                case "reward points":
                    return BaseType.rewards_card;
                case "brand points":
                case "voucher":
                case "topup":
                case "brand star":
                case "auto redemption":
                    return  BaseType.brand_points;
                case "raffle entry":
                case "raffle ticket":
                    return BaseType.raffle_entry;
                case "credit card":
                    return BaseType.credit_card;
                case "ewallet":
                    return BaseType.ewallet;
                case "wifi":
                    return BaseType.wifi;
                case "wallet item":
                    return BaseType.wallet_item;
                case "promo":
                    return BaseType.promo;
                case "lotto":
                    return BaseType.lotto;
                case "peso":
                    return BaseType.peso;
                case "peso stamp":
                    return BaseType.peso_stamp;
                default:
                    // Any other text, such as "gold", is treated as brand_points.
                    return BaseType.brand_points;
            }


    }




    @Override
    public boolean equals(Object o) {
        if(o instanceof Balance){
            // Compared by name, ignoring case, so "Points" equals "points". Throws if the
            // argument's name is null; hashCode uses the lower-cased name to match.
            return ((Balance) o).getName().equalsIgnoreCase(getName());
        }

        // Arguments that are not Balances fall back to Object identity.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Lower-casing matches the case-insensitive equals so equal balances hash alike, and
        // Locale.ROOT keeps that lower-casing the same whatever the device locale.
        return getName() != null ? getName().toLowerCase(Locale.ROOT).hashCode() : 0;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public BaseType getBaseType() {
        return baseType;
    }


    @Override
    public String getDisplayName(){
        return getTitle();
    }


    public int getId(){
        return id;
    }

    @Override
    public String getImageURL() {
        return imageURL;
    }


    @Override
    public String getName(){
        return name;
    }


    @Override
    public String getSubtitle() {

        BaseType baseType = getBaseType();
        // These three types format the amount with BalanceUtils.displaySpecific; every other type,
        // including a null baseType, uses BalanceUtils.display.
        if (baseType == BaseType.rewards_card || baseType == BaseType.ewallet || baseType == BaseType.brand_points) {
            return BalanceUtils.displaySpecific(amount);
        }

            return BalanceUtils.display(amount);
    }



    /**
     * Title and display name are both the raw name.
     */
    @Override
    public String getTitle() {
        return name;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setBaseType(BaseType baseType) {
        this.baseType = baseType;
    }



    public void setId(int id){
        this.id = id;
    }



    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setName(String name) {
        this.name = name;
    }

}
