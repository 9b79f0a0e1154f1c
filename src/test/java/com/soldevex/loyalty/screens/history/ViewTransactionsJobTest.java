/*
 * Builds one member's history on the server before the screen opens: 25 points earned, 5 points
 * sent and a 15-point reward gifted to a friend, 3 Cola e-Stamps, a bill voucher and a pending
 * money transfer. The test opens the transactions screen and reads the points tab's processed
 * rows. It then switches the pager to the bills tab and opens each entry's details screen.
 * Fragments are taken from the pager adapter with instantiateItem, and every read waits through
 * Launcher.waitFor, since the lists fill after the screen opens.
 */
package com.soldevex.loyalty.screens.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.soldevex.loyalty.Fragments.history.PointsHistoryFragment;
import com.soldevex.loyalty.Fragments.history.SevenConnectHistoryFragment;
import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.History.PaymentTransactions;
import com.soldevex.loyalty.Models.History.RemittanceTransactions;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.transactions.GeneralTransactionDetailsActivity;
import com.soldevex.loyalty.screens.transactions.RemittanceTransactionDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import server.LoyaltyHistory;
import server.Payments;
import server.Rewards;
import server.StandInServer;
import server.State;

/**
 * See transactions: the points a store purchase earned, sent, spent on a gift, and the e-Stamps held, then the bills and
 * the money transfer with their details.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewTransactionsJobTest {

    private static final String NUMBER = "639171234567";
    private StandInServer server;

    @Before
    public void logIn() throws Exception {
        server = StandInServer.start();
        // signIn comes first because the next line reads the account that signing in created.
        Launcher.signIn(server, NUMBER);
        State.Account member = server.state.account(NUMBER);
        server.area(LoyaltyHistory.class).earn(member, new BigDecimal("25"), "Purchase");
        // The member gives a friend 5 of those points and a reward for 15, and holds Cola e-Stamps.
        Rewards rewards = server.area(Rewards.class);
        // The friend is joined as an account of its own, so send and gift have a receiver.
        State.Account friend = server.state.join("639181112222");
        rewards.send(member, friend, new BigDecimal("5"), null, null);
        rewards.gift(member, friend, new Rewards.Offer("FRIES", "Fries", "pts", "15"), null);
        // Sets the member's Cola brand count to 3, which the points tab lists as the e-Stamps row.
        State.Count.of(member.brandPoints, "Cola").count = new BigDecimal("3");

        Payments.Voucher bill = new Payments.Voucher();
        bill.payId = "2000000000001";
        bill.merchantId = "Kiosk_BillsPayment";
        bill.merchantRef = "1234567890";
        bill.itemCode = "MECOR";
        bill.transactionDescription = "APP: 09171234567; MECOR: Meralco";
        bill.amount = new BigDecimal("510.00");
        bill.payload = "{\"itemCode\": \"MECOR\", \"account\": \"1234567890\", \"qty\": \"1\", \"contact\": \"09171234567\"}";
        // The voucher's status is left unset here; the test sets it to POSTED only after the list
        // has loaded.
        server.area(Payments.class).vouchers(NUMBER).add(bill);

        LoyaltyHistory.Remittance transfer = new LoyaltyHistory.Remittance();
        transfer.sevenPayID = "7000000000001";
        transfer.transferID = "T-1";
        transfer.status = "PENDING";
        transfer.amount = new BigDecimal("1000");
        transfer.serviceFee = new BigDecimal("50");
        transfer.senderMobile = NUMBER;
        transfer.receiverMobile = "639177654321";
        transfer.receiverFirstName = "Maria";
        // computeIfAbsent creates the member's transfer list on first use and adds to it
        // otherwise.
        server.area(LoyaltyHistory.class).remittances.computeIfAbsent(NUMBER, m -> new CopyOnWriteArrayList<>()).add(transfer);
    }

    @After
    public void stop() {
        Launcher.closeAll();
        server.stop();
    }

    @Test
    public void pointsThenBillsAndTransfersWithTheirDetails() throws Exception {
        Activity screen = Launcher.open(new Intent(RuntimeEnvironment.getApplication(), ViewTransactionsActivity.class));
        ViewPager pager = screen.findViewById(R.id.viewpager);

        // instantiateItem returns the fragment the pager holds at position 0, the points tab.
        PointsHistoryFragment points = (PointsHistoryFragment) pager.getAdapter().instantiateItem(pager, 0);
        // the load finishes: the points earned, sent and spent, the gift sent and the e-Stamps are listed and the spinner is gone
        Launcher.waitFor(() -> points.processedData.size() == 5 && points.getView().findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        // Keyed by type: five rows giving five keys shows that no type repeats.
        Map<History.HistoryType, BigDecimal> listed = new HashMap<>();
        for (Object row : points.processedData) {
            listed.put(((History) row).getType(), ((History) row).getAmount());
        }
        assertEquals(Set.of(History.HistoryType.earned_points, History.HistoryType.sent_points, History.HistoryType.spent_points,
                History.HistoryType.sent_gifts, History.HistoryType.deal_stamps), listed.keySet());
        // compareTo is used because BigDecimal.equals also compares scale, so 5 and 5.00 would
        // differ under it.
        assertEquals(0, new BigDecimal("5").compareTo(listed.get(History.HistoryType.sent_points)));
        assertEquals(0, new BigDecimal("15").compareTo(listed.get(History.HistoryType.spent_points)));

        // The pager is moved to the bills tab before its fragment is taken, so that tab loads.
        pager.setCurrentItem(2);
        SevenConnectHistoryFragment bills = (SevenConnectHistoryFragment) pager.getAdapter().instantiateItem(pager, 2);
        Launcher.waitFor(() -> bills.data.size() == 2);
        // The two entries may come in either order; the bill's index is found, and the transfer
        // sits at 1 - bill, e.g. 0 when the bill is at 1.
        int bill = bills.data.get(0) instanceof PaymentTransactions ? 0 : 1;
        // The assert below expects POSTED in the details intent, so tapping must read the voucher
        // from the server again instead of reusing the loaded row.
        server.area(Payments.class).vouchers(NUMBER).get(0).status = "POSTED";

        Activity details = tap(bills, bill);
        assertTrue(details instanceof GeneralTransactionDetailsActivity);
        assertEquals("POSTED", ((PaymentTransactions) details.getIntent().getSerializableExtra("paymentTransaction")).getStatus());
        Activity transfer = tap(bills, 1 - bill);
        assertEquals("7000000000001", ((RemittanceTransactions) transfer.getIntent().getSerializableExtra("remittanceTransaction")).getSevenPayID());
        assertTrue(transfer instanceof RemittanceTransactionDetailsActivity);
    }

    private static Activity tap(SevenConnectHistoryFragment list, int position) throws Exception {
        // A view holder exists only once the RecyclerView has bound that position, so the click
        // waits for it.
        Launcher.waitFor(() -> list.rv_history.findViewHolderForAdapterPosition(position) != null);
        list.rv_history.findViewHolderForAdapterPosition(position).itemView.performClick();
        return Launcher.awaitNext();
    }
}
