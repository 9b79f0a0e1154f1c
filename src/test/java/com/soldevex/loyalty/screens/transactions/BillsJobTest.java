/*
 * Runs the bill payment and load purchase flows against a StandInServer started afresh for each
 * test and signed in as NUMBER. Each flow opens the web URL screen with a home button's key, and
 * that screen hands off to the catalogue screen once the biller catalogue is stored locally. The
 * helpers then wait for RecyclerView rows to be laid out, tap them, fill the form and confirm.
 * Results are read from the vouchers the server recorded for NUMBER and from the transaction rows
 * the app stored. The static helpers keep no state of their own; they take the screen as a
 * parameter and rely on Launcher for the screens started.
 */
package com.soldevex.loyalty.screens.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonParser;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.Models.History.PaymentTransactions;
import com.soldevex.loyalty.Models.Lists.Biller;
import com.soldevex.loyalty.Models.Lists.BillerReceiptRemarks;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.misc.webUrlActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.List;

import server.Payments;
import server.StandInServer;

/** Pay a bill, pay a recent biller, buy load, refresh the catalogue, from the screens the home buttons open; the form rules. */
@RunWith(RobolectricTestRunner.class)
public class BillsJobTest {

    /**
     * The signed-in account, and also the key under which the server keeps this member's vouchers.
     */
    static final String NUMBER = "639171234567";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void logIn() throws Exception {
        // A new server for each test keeps the vouchers of one test out of the next.
        server = StandInServer.start();
        Launcher.signIn(server, NUMBER);
    }

    @After
    public void stop() {
        Launcher.closeAll();
        server.stop();
    }

    /** The home button's web page key, opened as the button does; the screen the app goes to once its catalogue is stored. */
    static Activity open(String urlPath) throws Exception {
        // The intent carries only the page key. Launcher.next returns the screen the web URL
        // screen went on to start.
        Launcher.open(new Intent(RuntimeEnvironment.getApplication(), webUrlActivity.class).putExtra("urlPath", urlPath));
        CliqqActivity screen = (CliqqActivity) Launcher.next();
        // The stored receipt remarks row for billspayment is the sign that the catalogue download
        // has stored its data, so billers can be looked up from then on.
        Launcher.waitFor(() -> row(screen, BillerReceiptRemarks.class, "billspayment") != null);
        return screen;
    }

    /** The stored row with this id, or null. */
    @SuppressWarnings("unchecked")
    static <T> T row(CliqqActivity screen, Class<T> table, Object id) {
        try {
            // The unchecked cast lets queryForId take an id of any type. Any exception counts as
            // not found, so a poll inside waitFor simply tries again.
            return ((Dao<T, Object>) screen.getHelper().getDao(table)).queryForId(id);
        } catch (Exception e) {
            return null;
        }
    }

    private static View rowView(Activity screen, int list, int position) {
        RecyclerView rv = screen.findViewById(list);
        // findViewHolderForAdapterPosition gives null until that row is laid out, so null here
        // means the row is not on screen yet.
        RecyclerView.ViewHolder row = rv == null ? null : rv.findViewHolderForAdapterPosition(position);
        return row == null ? null : row.itemView;
    }

    /** How many rows the list the screen shows now holds; -1 while it has none to show. */
    private static int rows(Activity screen, int list) {
        RecyclerView rv = screen.findViewById(list);
        // Returns -1 when there is no view or no adapter, which keeps that case apart from an
        // adapter that holds zero rows.
        return rv == null || rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    /** Taps a row of the list the screen shows now, once it is laid out; returns the screen it opened, if any. */
    static Activity tap(Activity screen, int list, int position) throws Exception {
        // Clicking before the row is bound would find no view, so this waits for it first.
        Launcher.waitFor(() -> rowView(screen, list, position) != null);
        rowView(screen, list, position).performClick();
        return Launcher.next();
    }

    /** Taps the view until the list it opens shows: the download's last step may put the first list back. */
    static void choose(Activity screen, int view, int position, int list) throws Exception {
        // Each poll clicks the choice again only while the target list is still empty. A click
        // lost when the download redraws the first list is therefore repeated, and no further
        // clicks happen once the list shows. A negative position means view is a plain view id;
        // otherwise view is a list and position is its row.
        Launcher.waitFor(() -> {
            View choice = position < 0 ? screen.findViewById(view) : rowView(screen, view, position);
            if (rowView(screen, list, 0) == null && choice != null) {
                choice.performClick();
            }
            return rowView(screen, list, 0) != null;
        });
    }

    static void type(Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    /** Confirms the form; the details screen the app opens for the voucher it got. */
    static Activity confirm(Activity form) throws Exception {
        form.findViewById(R.id.btn_confirm).performClick();
        // The form finishing marks the voucher as issued. The screen it started is then the
        // details screen for that voucher.
        Launcher.waitFor(form::isFinishing);
        return Launcher.next();
    }

    private List<Payments.Voucher> vouchers() {
        // This is the live list the server holds, so adding to it seeds a history before the app
        // asks for one.
        return server.area(Payments.class).vouchers(NUMBER);
    }

    @Test
    public void aBillIsPaidWithAVoucherForTheStore() throws Exception {
        // For the first electricity biller the account-name field is labelled Mobile Number, so it
        // is given an 11-digit mobile.
        Activity form = billForm(R.id.btn_electricity);
        assertEquals("Mobile Number", ((TextView) form.findViewById(R.id.tv_label_accountname)).getText().toString());
        type(form, R.id.et_accountnumber, "1234567890");
        type(form, R.id.et_accountname, "09171234567");
        type(form, R.id.et_amount, "500");
        Activity details = confirm(form);

        assertTrue(details instanceof GeneralTransactionDetailsActivity);
        Payments.Voucher voucher = vouchers().get(0);
        assertEquals(voucher.payId, details.getIntent().getStringExtra("barcode"));
        assertEquals("Kiosk_BillsPayment", voucher.merchantId);
        assertEquals("1234567890", voucher.merchantRef);
        // The voucher total includes the biller's flat fee: 500 + 10.00 = 510.00. The receipt
        // remarks end with the account, amount, fee and total, separated by pipes.
        assertEquals(new BigDecimal("510.00"), voucher.amount);
        assertTrue(voucher.receiptRemarks, voucher.receiptRemarks.endsWith("|1234567890|Amount: 500|Fee: 10.00|Total: 510.00"));
        // The app stores the payment locally under the voucher's payId, with status PENDING.
        assertEquals("PENDING", row((CliqqActivity) details, PaymentTransactions.class, voucher.payId).getStatus());
    }

    @Test
    public void aRecentBillerIsPaidAgainWithItsAccountFilledIn() throws Exception {
        // Two earlier vouchers seed the recent billers: one carries its account details in
        // billerDetails, the other only a name.
        Payments.Voucher earlier = new Payments.Voucher();
        earlier.payId = "1000000000001";
        earlier.billerName = "Meralco";
        earlier.billerDetails = JsonParser.parseString("{\"billerName\": \"Meralco\", \"billerType\": \"BILL PAYMENT\", "
                + "\"Account Number\": \"1234567890\", \"Mobile Number\": \"09171234567\"}").getAsJsonObject();
        vouchers().add(earlier);
        Payments.Voucher water = new Payments.Voucher();
        water.payId = "1000000000002";
        water.billerName = "Maynilad";
        water.billerDetails = JsonParser.parseString("{\"billerName\": \"Maynilad\", \"billerType\": \"BILL PAYMENT\"}").getAsJsonObject();
        vouchers().add(water);

        Activity billers = open("PAY_BILLS");
        billers.findViewById(R.id.btn_recent_billers).performClick();
        Activity recent = Launcher.next();
        assertTrue(recent instanceof RecentBillersActivity);
        // A search narrows the recently paid billers to the one it names.
        Launcher.waitFor(() -> rows(recent, R.id.rv_biller_offers) == 2);
        type(recent, R.id.et_searchBox, "mer");
        Launcher.waitFor(() -> rows(recent, R.id.rv_biller_offers) == 1);

        // The one remaining row opens the bill form with the account number taken from the earlier
        // voucher's details.
        Activity form = tap(recent, R.id.rv_biller_offers, 0);
        assertEquals("1234567890", ((TextView) form.findViewById(R.id.et_accountnumber)).getText().toString());
        type(form, R.id.et_amount, "200");
        assertTrue(confirm(form) instanceof GeneralTransactionDetailsActivity);
        // The new voucher is the third in the list, after the two seeded ones; 200 plus the 10.00
        // fee gives 210.00.
        assertEquals("1234567890", vouchers().get(2).merchantRef);
        assertEquals(new BigDecimal("210.00"), vouchers().get(2).amount);
    }

    @Test
    public void loadIsBoughtForAMobileNumber() throws Exception {
        Activity providers = open("BUY_LOAD");
        assertTrue(providers instanceof GeneralSelectProviderActivity);
        // Taps the first provider until its offers list shows.
        choose(providers, R.id.rv_providers_list, 0, R.id.rv_provider_offers);
        Activity form = tap(providers, R.id.rv_provider_offers, 0);
        // The first offer fixes the amount at 50.00, and the load voucher below carries that
        // amount with no fee added.
        assertEquals("50.00", ((TextView) form.findViewById(R.id.et_amountValue)).getText().toString());
        type(form, R.id.et_mobileNumberValue, "0917 765 4321");
        Activity details = confirm(form);

        Payments.Voucher voucher = vouchers().get(0);
        assertEquals(voucher.payId, details.getIntent().getStringExtra("barcode"));
        assertEquals("Kiosk_LOAD", voucher.merchantId);
        // The number typed with spaces becomes the merchant reference with its spaces removed.
        assertEquals("09177654321", voucher.merchantRef);
        assertEquals(new BigDecimal("50.00"), voucher.amount);
    }

    /** A pull to refresh reloads the three files through the loaders; a quoted cell keeps its comma. */
    @Test
    public void aRefreshStoresTheCatalogueTheServerHoldsNow() throws Exception {
        CliqqActivity billers = (CliqqActivity) open("PAY_BILLS");
        Payments payments = server.area(Payments.class);
        // Adds biller 103, whose description cell is quoted because it holds a comma; the refresh
        // must keep that cell whole. The receipt remarks are changed too, so their reload can be
        // seen.
        payments.catalog += "103,Manila Water,Manila Water,\"Water, sewer\",billspayment,3,MWC,,5.00,50,20000,0,Account Number,numeric,10,,,\n";
        payments.receiptRemarks = payments.receiptRemarks.replace("Fee:", "Service fee:");

        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and called directly, running what a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(billers.findViewById(R.id.layout_swiperefresh))).onRefresh();

        // Biller 103 appearing shows the new catalogue was stored. The receipt remarks are polled
        // on their own until their changed text arrives.
        Launcher.waitFor(() -> row(billers, Biller.class, 103) != null);
        assertEquals("Water, sewer", row(billers, Biller.class, 103).getDescription());
        assertEquals("billspayment", row(billers, Biller.class, 103).getCategory());
        Launcher.waitFor(() -> row(billers, BillerReceiptRemarks.class, "billspayment").getReceiptRemarks().contains("Service fee:"));
    }

    /** The bill form of the first biller of a category, reached as in the job. */
    private static Activity billForm(int category) throws Exception {
        Activity billers = open("PAY_BILLS");
        // A position of -1 tells choose that category is a button id, not a list row.
        choose(billers, category, -1, R.id.rv_biller_offers);
        return tap(billers, R.id.rv_biller_offers, 0);
    }

    @Test
    public void aBadMobileFieldAndAnAmountOutsideTheRangeAreRefused() throws Exception {
        Activity form = billForm(R.id.btn_electricity);
        type(form, R.id.et_accountnumber, "1234567890");
        type(form, R.id.et_accountname, "0917123");
        type(form, R.id.et_amount, "500");
        form.findViewById(R.id.btn_confirm).performClick();
        // A seven-digit mobile is refused with this message, even though the account number and
        // amount are valid.
        assertEquals("Invalid mobile number.", Launcher.dialogText());

        type(form, R.id.et_accountname, "09171234567");
        type(form, R.id.et_amount, "99");
        form.findViewById(R.id.btn_confirm).performClick();
        // The first electricity biller accepts amounts from 100 to 50000, and 99 and 50001 each
        // fall one outside that range.
        assertEquals("Invalid amount. Minimum amount possible is 100.", Launcher.dialogText());
        type(form, R.id.et_amount, "50001");
        form.findViewById(R.id.btn_confirm).performClick();
        assertEquals("Invalid amount. Maximum amount possible is 50000.", Launcher.dialogText());
        // None of the refused forms reached the server.
        assertTrue(vouchers().isEmpty());
    }

    /** The flat fee is in the job above; a percentage is of the amount entered. */
    @Test
    public void aPercentageFeeIsOfTheAmount() throws Exception {
        // The first water biller has no mobile field and charges a percentage fee: 1250 plus 1%
        // (12.50) gives 1262.50. compareTo ignores the scale of the total.
        Activity form = billForm(R.id.btn_water);
        assertEquals(View.GONE, form.findViewById(R.id.et_accountname).getVisibility());
        type(form, R.id.et_accountnumber, "12345678");
        type(form, R.id.et_amount, "1250");
        confirm(form);
        assertEquals(0, new BigDecimal("1262.50").compareTo(vouchers().get(0).amount));
    }
}
