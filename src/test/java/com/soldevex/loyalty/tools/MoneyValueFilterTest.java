/*
 * Types keys one at a time into a real EditText that carries MoneyValueFilter(7, 2), and checks
 * which characters the filter lets through.
 */
package com.soldevex.loyalty.tools;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The amount fields of the wallet and payment screens: MoneyValueFilter(7, 2). */
@RunWith(RobolectricTestRunner.class)
public class MoneyValueFilterTest {

    private String type(String keys) {
        EditText amount = new EditText(RuntimeEnvironment.getApplication());
        amount.setFilters(new InputFilter[]{new MoneyValueFilter(7, 2)});
        for (char c : keys.toCharArray()) amount.getText().append(c);
        return amount.getText().toString();
    }

    @Test
    public void keepsSevenWholeDigitsTwoDecimalsAndOnePoint() {
        // The eighth whole digit (8) and the third decimal (1) are refused, which leaves
        // 1234567.89.
        assertEquals("1234567.89", type("12345678.891"));
        // Letters, the minus sign and a second point are dropped.
        assertEquals("12.5", type("1a2.-5."));
    }
}
