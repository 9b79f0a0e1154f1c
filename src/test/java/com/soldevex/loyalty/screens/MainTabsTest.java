/*
 * Each test starts StandInServer, creates a member with one card and 1250 points, signs that
 * member in directly through the cache, and opens MainActivity against the server. Tests then
 * change server areas (deals, rewards, app version, news) and poll with Launcher.waitFor until the
 * screen, its database or a dialog shows the effect, because answers arrive on other threads.
 * Helpers read titles from laid-out RecyclerView rows, count DAO rows, and find dialogs by their
 * message. After each test, screens and services are closed before the server stops.
 */
package com.soldevex.loyalty.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.soldevex.loyalty.Fragments.FragmentNews;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.news.NewsDetailsActivity;
import com.soldevex.loyalty.screens.rewards.RewardsDetailsActivity;
import com.soldevex.loyalty.service.NotificationsService;
import com.soldevex.loyalty.tools.cache.CacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.AppVersion;
import server.DailyDeals;
import server.News;
import server.Rewards;
import server.StandInServer;
import server.State;

/** The main screen's tabs (home, notifications, news) as a logged-in member opens them. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * The card number stored on the member, which home is expected to show as the barcode text.
     */
    private static final String CARD = "9902000012345";

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void logIn() throws Exception {
        server = StandInServer.start();
        // The member's number is 09171234567. A later test looks up this same account by that
        // number.
        State.Account member = server.state.join("09171234567");
        member.firstName = "Juan";
        member.totalPoints = new BigDecimal("1250");
        member.cards.add(Map.of(CARD, new BigDecimal("1250")));
        Launcher.signIn(server, member.mobileNumber);
        // With the deals cleared, only a test that adds one of its own gets a deal dialog.
        server.area(DailyDeals.class).deals.clear();
    }

    @After
    public void stop() {
        Launcher.closeAll();
        server.stop();
    }

    private MainActivity open() throws Exception {
        return (MainActivity) Launcher.open(new Intent(app, MainActivity.class));
    }

    /** The titles the list shows, after a frame has laid it out. */
    private static List<String> titles(RecyclerView list) {
        // Gives the main looper 50 ms so the list lays out its latest data before the rows are
        // read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        List<String> titles = new ArrayList<>();
        // Reads only the attached child rows, not the adapter, so items outside the visible area
        // are missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    private static long count(Dao<?, ?> dao) {
        try {
            // SQLException is checked, so it is wrapped to let count be used inside waitFor's
            // lambda.
            return dao.countOf();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(MainActivity main, int id) {
        TextView view = main.findViewById(id);
        // A missing view reads as "", so waitFor keeps polling instead of failing on null.
        return view == null ? "" : view.getText().toString();
    }

    /** The last dialog shown whose message holds the text, or null. */
    private static AlertDialog dialog(String text) {
        AlertDialog found = null;
        // Scans every dialog shown, not only the latest, and keeps the last match. A dialog
        // covered by a later one is still found.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog instanceof AlertDialog && message != null && message.getText().toString().contains(text)) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    private static AlertDialog waitForDialog(String text) throws InterruptedException {
        Launcher.waitFor(() -> dialog(text) != null);
        // Looked up a second time because the waiting lambda cannot hand back what it found.
        return dialog(text);
    }

    @Test
    public void homeShowsTheCardsBarcodeAndPointsAndGivesTheDailyDeal() throws Exception {
        // A single points deal worth 25. Starting from 1250 points, the balance must reach 1250 +
        // 25 = 1275, shown as 1,275.
        server.area(DailyDeals.class).deals.add(new DailyDeals.Deal("PTS25", "25 bonus points", "POINTS", 25, 1, null));
        // One reward in the catalog, so the offers table must end up with exactly one row.
        server.area(Rewards.class).catalog.put("R1", new Rewards.Offer("R1", "Free coffee", "pts", "100"));
        MainActivity main = open();
        Launcher.waitFor(() -> text(main, R.id.tv_barcodeID).equals(CARD));
        Dao<Offer, String> offers = main.getHelper().getDao(Offer.class);
        Launcher.waitFor(() -> count(offers) == 1);

        // Accepting the offered deal claims it; the dialog that follows names the 25 points.
        waitForDialog("deal waiting").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog("You got 25 bonus points");
        Launcher.waitFor(() -> text(main, R.id.tv_cardBalance).contains("1,275"));
    }

    @Test
    public void anUpdateIsAskedForOnlyAboveTheAppVersionAndWithoutCancelWhenForced() throws Exception {
        AppVersion version = server.area(AppVersion.class);
        version.appVersion = "60.0.0.6";
        open();
        Launcher.waitFor(() -> "60.0.0.6".equals(CacheManager.get("app_version_checked")));
        assertNull(dialog("A new version"));

        // 60.0.1 must prompt, and the prompt must show a visible Cancel.
        version.appVersion = "60.0.1";
        open();
        View cancel = waitForDialog("A new version").getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, cancel.getVisibility());

        version.forceUpdate = true;
        // Clears the dialogs shown so far, so the earlier unforced prompt cannot satisfy the next
        // wait.
        ShadowDialog.reset();
        open();
        cancel = waitForDialog("A new version").getButton(DialogInterface.BUTTON_NEGATIVE);
        // When the update is forced, the negative button is either absent or not visible.
        assertTrue(cancel == null || cancel.getVisibility() != View.VISIBLE);
    }

    @Test
    public void aButtonTheServerSwitchesOffIsGreyedUntilSwitchedOnAgain() throws Exception {
        AppVersion version = server.area(AppVersion.class);
        // The server switches off the pay-bills button by its key, while other buttons, such as
        // buy load, stay enabled.
        version.buttons.put("payBillsAppButton", "FALSE");
        MainActivity main = open();
        Launcher.waitFor(() -> !main.findViewById(R.id.btn_pay_bills).isEnabled());
        assertTrue(main.findViewById(R.id.btn_buy_load).isEnabled());

        version.buttons.put("payBillsAppButton", "TRUE");
        // A new MainActivity is opened to see the flag switched back on; the earlier instance is
        // not checked again.
        MainActivity again = open();
        Launcher.waitFor(() -> again.findViewById(R.id.btn_pay_bills).isEnabled());
    }

    @Test
    public void theNotificationsTabListsTheServersNewsAndTheBadgeCountsThem() throws Exception {
        News news = server.area(News.class);
        news.publish("N1", "Double points weekend", "Earn twice", "All weekend long.");
        news.publish("N2", "New store opened", "Visit us", "Now open.");
        // The binder is registered before MainActivity opens, so a bind made during its start-up
        // can be connected.
        Launcher.bindable(NotificationsService.class);
        MainActivity main = open();
        main.findViewById(R.id.tab_notifications).performClick();

        RecyclerView list = main.findViewById(R.id.recyclerview);
        Launcher.waitFor(() -> titles(list).containsAll(List.of("Double points weekend", "New store opened")));
        // The badge counts the two published news items.
        Launcher.waitFor(() -> text(main, R.id.tv_badge_notifications).equals("2"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_badge_notifications).getVisibility());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void aGiftAndPointsAFriendSentAreInTheNotificationsAndTheGiftOpens() throws Exception {
        Rewards rewards = server.area(Rewards.class);
        rewards.catalog.put("COFFEE", new Rewards.Offer("COFFEE", "Iced coffee", "pts", "120"));
        State.Account friend = server.state.join("09181112222"), member = server.state.account("09171234567");
        friend.totalPoints = new BigDecimal("500");
        // The friend holds 10 Cola stamps, enough for the 6 sent below.
        State.Count.of(friend.brandPoints, "Cola").count = new BigDecimal("10");
        // A gift and two transfers, points first and then stamps, become the three titles listed
        // in received.
        rewards.gift(friend, member, rewards.catalog.get("COFFEE"), "Enjoy!");
        rewards.send(friend, member, new BigDecimal("125"), null, null);
        rewards.send(friend, member, new BigDecimal("6"), "Cola", null);
        Launcher.bindable(NotificationsService.class);
        MainActivity main = open();
        main.findViewById(R.id.tab_notifications).performClick();

        RecyclerView list = main.findViewById(R.id.recyclerview);
        List<String> received = List.of("Received Iced coffee", "Received 125 Points", "Received 6 Cola e-Stamps");
        Launcher.waitFor(() -> titles(list).containsAll(received));
        // The row index is taken from the titles list, which follows the order of the child rows.
        list.getChildAt(titles(list).indexOf("Received Iced coffee")).performClick();
        assertTrue(Launcher.next() instanceof RewardsDetailsActivity);
    }

    @Test
    public void theNewsTabListsTheNewsPullingRefreshesItAndATapOpensTheItem() throws Exception {
        News news = server.area(News.class);
        news.publish("N1", "Double points weekend", "Earn twice", "All weekend long.");
        MainActivity main = open();
        main.findViewById(R.id.tab_news).performClick();
        RecyclerView list = main.findViewById(R.id.rv_news);
        Launcher.waitFor(() -> titles(list).equals(List.of("Double points weekend")));

        news.publish("N2", "New store opened", "Visit us", "Now open.");
        // Calls the fragment's refresh handler directly, as a pull-down gesture would.
        main.getFragment(FragmentNews.class).onRefresh();
        Launcher.waitFor(() -> titles(list).size() == 2);

        list.getChildAt(titles(list).indexOf("New store opened")).performClick();
        // Tapping a news row is expected to start NewsDetailsActivity next; the cast fails
        // otherwise.
        NewsDetailsActivity details = (NewsDetailsActivity) Launcher.next();
        // The details screen shows the last text given to publish as its subtitle.
        assertEquals("Now open.", ((TextView) details.findViewById(R.id.tv_subtitle)).getText().toString());
    }
}
