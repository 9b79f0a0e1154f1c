package com.soldevex.loyalty.screens.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.soldevex.loyalty.screens.transactions.BillersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** By the remote-config defaults, a section the app has a screen for opens it; a web-only one loads its page. */
@RunWith(RobolectricTestRunner.class)
public class WebUrlActivityTest {

    private static webUrlActivity open(String urlPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), webUrlActivity.class).putExtra("urlPath", urlPath);
        return Robolectric.buildActivity(webUrlActivity.class, intent).setup().get();
    }

    @Test
    public void payBillsOpensTheNativeScreenAndFaqItsPage() {
        webUrlActivity payBills = open("PAY_BILLS");
        assertEquals(BillersActivity.class.getName(), shadowOf(payBills).getNextStartedActivity().getComponent().getClassName());
        assertTrue(payBills.isFinishing());

        webUrlActivity faq = open("FAQ_PAGE");
        assertNull(shadowOf(faq).getNextStartedActivity());
        assertEquals("https://www.store-home.example/faq", shadowOf(faq.getBrowser()).getLastLoadedUrl());
    }
}
