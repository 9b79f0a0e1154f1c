/*
 * Builds insufficient-funds exceptions either from ready-made title and message strings or from a
 * funds type and amount. For the latter, the type selects the resource templates and BalanceUtils
 * formats the amount. Both public type-and-amount overloads route through one private constructor
 * with decimals shown.
 */
package com.soldevex.loyalty.Exceptions;

import android.content.Context;

import com.soldevex.loyalty.R;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.StringUtils;

import java.math.BigDecimal;

public class InsufficientFundsException extends CliqqException {

    /**
     * Picks the message template by funds type and replaces its first ? with the formatted amount;
     * the default branch covers any type without its own case.
     */
    private static String makeMessage(Context context, FundsType fundsType, BigDecimal amount, boolean showDecimals) {
        String message;
        // showDecimals chooses BalanceUtils.displaySpecific over display; both public
        // type-and-amount constructors pass true.
        String amountString = showDecimals ? BalanceUtils.displaySpecific(amount) : BalanceUtils.display(amount);
        switch (fundsType) {

	        case Points:
	            message = context.getString(R.string.error_insufficient_funds_points);
	            break;

	        case Estamps:
                message = context.getString(R.string.error_insufficient_funds_e_stamps);
                break;

            case Money:
                message = context.getString(R.string.error_insufficient_funds_money);
                break;

            default:
                message = context.getString(R.string.error_insufficient_funds_general);
                break;
        }
        return message.replaceFirst("\\?", amountString);
    }

    /**
     * Estamps gets the fixed word e-Stamps; any other type uses its enum name with underscores
     * removed, e.g. Money passes "Money" to StringUtils.capitalize before it fills the ?.
     */
    private static String makeTitle(Context context, FundsType fundsType) {
        String template = context.getString(R.string.error_insufficient_funds_title);

        String title;

        switch (fundsType) {
            case Estamps:
                title = template.replaceFirst("\\?", "e-Stamps");
                break;

            default:
                title = template.replaceFirst("\\?", StringUtils.capitalize(fundsType.toString().replace("_", "")));
        }

        return title;
    }

    /**
     * Uses the given texts as they are, and also passes the message to the superclass constructor.
     */
    public InsufficientFundsException(String dialogTitle, String dialogMessage) {
        super(dialogMessage);
        setDialogTitle(dialogTitle);
        setDialogMessage(dialogMessage);
    }

    private InsufficientFundsException(Context context, FundsType fundsType, BigDecimal amount, boolean showDecimals) {
        super();
        setDialogTitle(makeTitle(context, fundsType));
        setDialogMessage(makeMessage(context, fundsType, amount, showDecimals));
    }

    public InsufficientFundsException(Context context, FundsType fundsType, BigDecimal amount) {
        this(context, fundsType, amount, true);
    }

    /**
     * An int amount is wrapped in a BigDecimal, e.g. 150 becomes 150 with scale 0.
     */
    public InsufficientFundsException(Context context, FundsType fundsType, int amount) {
        this(context, fundsType, new BigDecimal(amount), true);
    }

    public enum FundsType {
        Points, Estamps, Money
    }

}
