package com.soldevex.loyalty.screens.openpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.RequestQueue;
import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.account.EditProfileActivity;
import com.soldevex.loyalty.screens.rewards.CliqqRewardsActivity;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.openpoints.BalanceOpenPointsRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import server.OpenPoints;
import server.StandInServer;
import server.State;

/** OpenPoints from the rewards screen: bind, the membership card, the counter code, converting, unbinding. */
@RunWith(RobolectricTestRunner.class)
public class OpenPointsJobTest {

    /**
     * The 63 form of the number; signIn caches it as is, and the server's cards are opened and
     * looked up under this same key.
     */
    private static final String NUMBER = "639171234567";

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private OpenPoints openPoints;
    private State.Account member;

    @Before
    public void logIn() throws Exception {
        // The server starts first, since join and signIn both write into its state.
        server = StandInServer.start();
        openPoints = server.area(OpenPoints.class);
        member = server.state.join(NUMBER);
        // A known starting total, so a conversion's credit shows as an exact sum, such as 1250
        // plus 1.50 giving 1251.50.
        member.totalPoints = new BigDecimal("1250");
        Launcher.signIn(server, NUMBER);
    }

    @After
    public void stop() {
        // Screens and pending requests go before the server, so no answer still on its way reaches
        // the next test's screens.
        Launcher.closeAll();
        server.stop();
    }

    /** Taps OpenPoints on the rewards screen; returns the screen the app opens. */
    private Activity fromRewards() throws Exception {
        Activity rewards = Launcher.open(new Intent(app, CliqqRewardsActivity.class));
        rewards.findViewById(R.id.iv_openpoints).performClick();
        // awaitNext polls the main looper for up to 20 seconds, because the rewards screen asks
        // the server before it starts the binding screen or the membership card.
        return Launcher.awaitNext();
    }

    /** A bound member's membership card, reached from the rewards screen, once it shows the balance. */
    private OpenpointsMembershipActivity membership(String balance) throws Exception {
        // Bound before the tap, so the rewards screen opens the membership card; an unbound card
        // leads to the binding screen instead, and the cast would fail.
        openPoints.open(NUMBER, balance).bound = true;
        OpenpointsMembershipActivity membership = (OpenpointsMembershipActivity) fromRewards();
        // The balance arrives from the server after the screen opens, so the view is polled until
        // it shows it.
        Launcher.waitFor(() -> text(membership, R.id.tv_balance_openpoints).equals(balance));
        return membership;
    }

    /** Taps a button of the membership card; returns the screen it opens. */
    private Activity fromCard(String balance, int button) throws Exception {
        membership(balance).findViewById(button).performClick();
        // next, not awaitNext: the card's buttons start their screen at once, and next returns
        // null when none was started.
        return Launcher.next();
    }

    private static Dialog dialogSaying(String text) throws InterruptedException {
        // The dialog follows a server answer, so this waits until its message contains the text
        // before taking the latest dialog.
        Launcher.waitFor(() -> Launcher.dialogSays(text));
        return ShadowDialog.getLatestDialog();
    }

    private static void ok(Dialog alert) {
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the button posted, such as starting the next screen, before the test
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void bind(Activity binding) {
        View button = binding.findViewById(R.id.btn_bind_card);
        // The bind button must stay disabled until the terms box is checked.
        assertFalse(button.isEnabled());
        ((CheckBox) binding.findViewById(R.id.chk_termsandconditions)).setChecked(true);
        button.performClick();
    }

    private OpenPoints.Card card() {
        return openPoints.cards.get(NUMBER);
    }

    /** Taps Convert, then OK on the breakdown it shows. */
    private static void confirm(Activity convert) {
        convert.findViewById(R.id.btn_convert).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
    }

    private static void hold(View button, Duration time) {
        long now = SystemClock.uptimeMillis();
        // Both events carry the same times; only the looper's clock moves between them, so the
        // button's repeat steps run for the whole hold.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(time);
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The text of a view of the screen, "" while the view is not there (a fragment not yet added). */
    private static String text(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void bindingAfterTheTermsOpensTheMembershipCard() throws Exception {
        // Opened but not bound, so the rewards screen starts the binding screen.
        OpenPoints.Card card = openPoints.open(NUMBER, "500");
        bind(fromRewards());
        ok(dialogSaying("successfully bound"));

        // The membership card is started only once the success dialog's OK is pressed.
        Activity membership = Launcher.next();
        Launcher.waitFor(() -> text(membership, R.id.tv_balance_openpoints).equals("500"));
        assertTrue(card.bound);
        assertEquals(card.gid, text(membership, R.id.tv_barcodeID));
    }

    @Test
    public void aMemberOpenPointsDoesNotKnowIsSentToTheProfile() throws Exception {
        // No card was opened for this number, so the server refuses the bind.
        bind(fromRewards());
        ok(dialogSaying("DOES NOT EXIST"));
        // Only the started intent is read; the profile screen is not opened.
        assertEquals(EditProfileActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void turningThePhoneWhileTheBalanceIsAskedForOpensNoScreenFromTheOldOne() throws Exception {
        openPoints.open(NUMBER, "500").bound = true;
        AtomicBoolean answered = new AtomicBoolean();
        // The flag is set when the balance request finishes, whatever its outcome, so the test
        // knows the answer has come back.
        CliqqAPI.getInstance(app).getQueue().addRequestEventListener((request, event) -> {
            if (request instanceof BalanceOpenPointsRequest && event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                answered.set(true);
            }
        });
        Activity rewards = Launcher.open(new Intent(app, CliqqRewardsActivity.class));
        rewards.findViewById(R.id.iv_openpoints).performClick();
        // The rewards screen is made anew while its balance request is still in flight.
        Launcher.turn(rewards);
        Launcher.waitFor(answered::get);
        // Once the answer is in, no screen may have been started from the rewards screen that was
        // torn down.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aBoundMemberSeesTheCardWithBalanceBarcodeAndLocations() throws Exception {
        OpenpointsMembershipActivity membership = membership("500");
        assertEquals(card().gid, membership.getBarcodeData());

        membership.findViewById(R.id.iv_btn_location).performClick();
        assertTrue(Launcher.next() instanceof OpenpointsLocationsActivity);
    }

    @Test
    public void theCounterCodeIsShownAndRenewedEveryFiveMinutes() throws Exception {
        Activity redeem = fromCard("500", R.id.iv_redeem_op_points);
        OpenPoints.Card card = card();
        // The server issues the code only on request, so this waits for both the code and the
        // screen showing it.
        Launcher.waitFor(() -> card.dynacode != null && text(redeem, R.id.tv_qrcodeID).equals(card.dynacode));
        String first = card.dynacode;

        // Five minutes on the looper's clock reach the renewal, which must produce a new code and
        // store it in the cache.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Launcher.waitFor(() -> !first.equals(card.dynacode) && card.dynacode.equals(CacheManager.getBarcodeOpenPoints()));
    }

    @Test
    public void convertingStopsAtTheBalanceAndCreditsTheLoyaltyPoints() throws Exception {
        Activity convert = fromCard("3", R.id.iv_button_conversion);
        // Waits for the fine print to show the rate of 0.5 from the server.
        Launcher.waitFor(() -> text(convert, R.id.tv_fineprint).contains("0.5"));

        // A two-second hold runs the amount up to the balance of 3 and no further: 3.00 pesos at
        // 0.5 gives 1.50 points.
        hold(convert.findViewById(R.id.btn_addPts), Duration.ofSeconds(2));
        assertEquals("3.00", text(convert, R.id.tv_purchasePeso));
        assertEquals("1.50", text(convert, R.id.tv_purchasePoints));
        confirm(convert);

        dialogSaying("succesfully converted");
        // The whole balance of 3 is spent and 1250 + 1.50 = 1251.50 is credited.
        assertEquals(0, card().balance.signum());
        assertEquals(new BigDecimal("1251.50"), member.totalPoints);
    }

    @Test
    public void aConversionAboveTheBalanceIsRefused() throws Exception {
        Activity convert = fromCard("5", R.id.iv_button_conversion);
        Launcher.waitFor(() -> text(convert, R.id.tv_fineprint).contains("0.5"));
        // The balance drops behind the screen, so the screen still allows up to 5 while the server
        // holds only 2.
        card().balance = new BigDecimal("2"); // spent at a store since the card was shown

        // Two short holds raise the amount past the 2 the server now holds.
        hold(convert.findViewById(R.id.btn_addPts), Duration.ofMillis(300));
        hold(convert.findViewById(R.id.btn_addPts), Duration.ofMillis(300));
        confirm(convert);

        dialogSaying("not able to Convert");
        // A refused conversion changes neither the card's balance nor the member's points.
        assertEquals(new BigDecimal("2"), card().balance);
        assertEquals(new BigDecimal("1250"), member.totalPoints);
    }

    @Test
    public void unbindingReleasesTheCard() throws Exception {
        OpenpointsMembershipActivity membership = membership("500");
        membership.findViewById(R.id.iv_unbind).performClick();
        ArrayList<View> buttons = new ArrayList<>();
        // The confirm dialog's button is found by its text, searched for in the dialog's whole
        // view tree.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(buttons, "Unbind a Card", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();

        ok(dialogSaying("Success"));
        assertFalse(card().bound);
        // After OK, the card is unbound on the server and the membership screen is closing.
        assertTrue(membership.isFinishing());
    }
}
