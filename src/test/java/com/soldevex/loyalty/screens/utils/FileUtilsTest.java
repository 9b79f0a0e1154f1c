/*
 * Checks that the receipt remarks CSV conversion follows the usual CSV quoting. A doubled quote
 * inside quotes becomes one quote, and a comma or line break inside quotes stays in the cell. The
 * header row names the JSON keys of each row, and the rows are found under data.receipt_remarks.
 */
package com.soldevex.loyalty.screens.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The biller catalogue refresh (J14) reads the CDN's CSVs through these conversions. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void quotedCellsKeepCommasQuotesAndLineBreaks() throws Exception {
        String csv = "merchant_id,code,receiptremarks\r\n"
                + "M1,BAYAD,\"Ref: {ref}, paid \"\"in full\"\"\nThank you\"\r\n"
                + "M2,,plain\r\n";
        JSONArray rows = new JSONObject(FileUtils.receiptRemarksCSVtoJSON(csv))
                .getJSONObject("data").getJSONArray("receipt_remarks");

        // Two rows, not three: the first record spans two physical lines, but its line break is
        // inside quotes.
        assertEquals(2, rows.length());
        assertEquals("Ref: {ref}, paid \"in full\"\nThank you", rows.getJSONObject(0).getString("receiptremarks"));
        assertEquals("M2", rows.getJSONObject(1).getString("merchant_id"));
        // an empty cell is left out, so the int fields of the responses keep their defaults
        assertFalse(rows.getJSONObject(1).has("code"));
    }
}
