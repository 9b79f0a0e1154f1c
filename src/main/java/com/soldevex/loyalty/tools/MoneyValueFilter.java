/*
 * Checks each edit of an amount field in two steps: DigitsKeyListener first drops characters other
 * than digits and a decimal point, then the would-be text is measured against the two digit
 * limits.
 */
package com.soldevex.loyalty.tools;

import android.text.Spanned;
import android.text.method.DigitsKeyListener;

/**
 * Amount fields: digits and one decimal point, at most digitsBeforeZero whole digits and
 * digitsAfterZero decimals. An edit that would break a limit is refused and the text stays as it
 * was.
 */
public class MoneyValueFilter extends DigitsKeyListener {

    private final int digitsBeforeZero;
    private final int digitsAfterZero;

    public MoneyValueFilter(int digitsBeforeZero, int digitsAfterZero) {
        super(false, true);
        this.digitsBeforeZero = digitsBeforeZero;
        this.digitsAfterZero = digitsAfterZero;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // super.filter returns null when it accepts the edit as it is, or the cleaned replacement
        // otherwise.
        CharSequence out = super.filter(source, start, end, dest, dstart, dend);
        CharSequence inserted = out != null ? out : source.subSequence(start, end);
        // The text the field would hold after the edit: the accepted input spliced into dest in
        // place of dstart..dend.
        String result = dest.subSequence(0, dstart).toString() + inserted + dest.subSequence(dend, dest.length());

        int dot = result.indexOf('.');
        int whole = dot < 0 ? result.length() : dot;
        int decimals = dot < 0 ? 0 : result.length() - dot - 1;
        if (whole > digitsBeforeZero || decimals > digitsAfterZero) {
            // Returning the replaced span puts back exactly what was there, so the edit has no
            // effect. E.g. with limits 5 and 2, adding "6" to "123.45" gives 3 decimals and is
            // refused.
            return dest.subSequence(dstart, dend);
        }
        return out;
    }
}
