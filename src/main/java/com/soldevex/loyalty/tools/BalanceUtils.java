/*
 * Formats BigDecimal amounts as whole or two-decimal strings, optionally with a peso prefix, and
 * parses loosely typed amount text back into BigDecimal. Formatting always uses US symbols, so the
 * decimal separator is a dot whatever the device locale.
 */
package com.soldevex.loyalty.tools;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class BalanceUtils {

    public static String display(BigDecimal amount) {
        try {
            DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(Locale.US);
            // "#0" drops the fraction with DecimalFormat's default half-even rounding: 2.5 gives
            // "2", 3.5 gives "4".
            DecimalFormat df = new DecimalFormat("#0", dfs);
            return df.format(amount);
        } catch (Exception e) {
            return amount.toPlainString();
        }
    }

    public static String displaySpecific(BigDecimal amount) {
        try {
            DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(Locale.US);
            DecimalFormat df = new DecimalFormat("#0.00", dfs);
            return df.format(amount);
        } catch (Exception e) {
            return amount != null ? amount.toPlainString() : "0.00";
        }
    }

    public static String displayCash(BigDecimal amount) {
        return "₱ " + displaySpecific(amount);
    }

    public static BigDecimal getBalance(String amount) {
        amount = amount.replaceAll("[^\\d.,]", "");
        if (amount == null || amount.isEmpty()) amount = "0.00";
        // Whichever separator comes last is the decimal point: "1,234.50" drops the comma to
        // 1234.50, while "12,50" becomes 12.50.
        amount = amount.lastIndexOf('.') > amount.lastIndexOf(',') ? amount.replace(",", "") : amount.replace(",", ".");
        try {
            return new BigDecimal(amount);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            return new BigDecimal("0.00");
        }
    }

    public static String displayWalletValue(BigDecimal amount) {
        return "Php " + displaySpecific(amount);
    }

    public static String isPlural(BigDecimal amount) {
        String s = "";

        try {
            // compareTo ignores scale, so 1.00 also gets no "s"; a null amount is caught and
            // yields "".
            if(amount.compareTo(BigDecimal.ONE) != 0) {
                s = "s";
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return s;
    }


}
