package com.soldevex.loyalty.screens.rewards;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.Models.facade.Rewards;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.time.Duration;

import server.StandInServer;
import server.State;

/** A member with points on the stand-in server, logged in from the app's login screen. */
abstract class MemberScreens {

    /**
     * ME is the member's number and FRIEND is a second account, which ListsJobTest uses as the
     * holder of a card.
     */
    static final String ME = "639171234567", FRIEND = "639181112222";

    final Application app = RuntimeEnvironment.getApplication();
    StandInServer server;
    /**
     * Written as server.Rewards in full, because the app's facade Rewards class is imported under
     * the short name.
     */
    server.Rewards rewards;
    State.Account member, friend;
    /** The home screen, once logged in. */
    Activity main;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        rewards = server.area(server.Rewards.class);
        member = server.state.join(ME);
        member.firstName = "Juan";
        member.lastName = "Dela Cruz";
        // The starting points for every test. The tests measure their totals from 500: 300 after
        // the shop, 450 after the lotto, and 480 after points to peso.
        member.totalPoints = new BigDecimal("500");
        // The member's only card at the start, the one ListsJobTest counts from.
        member.cards.add(java.util.Map.of("9902000000017", new BigDecimal("500")));
        friend = server.state.join(FRIEND);
    }

    @After
    public void stop() {
        Launcher.closeAll();
        server.stop();
    }

    /** Logs in from the app's login screen, once; the home screen then loads the catalogues. */
    DatabaseHelper helper() throws Exception {
        // Logs in only on the first call; later calls reuse the home screen.
        if (main == null) {
            main = Launcher.logIn(server, ME);
            DatabaseHelper helper = ((CliqqActivity) main).getHelper();
            // compareTo ignores scale, so a stored 500.00 matches 500. A matching total shows the
            // home screen's loading has reached the database.
            Launcher.waitFor(() -> Rewards.getTotalPoints(helper).compareTo(member.totalPoints) == 0);
        }
        return ((CliqqActivity) main).getHelper();
    }

    /** The row the app stored, or null. */
    <T> T stored(Class<T> table, Object id) {
        try {
            // The ORMLite queryForId returns null when no row has the id. Failures are wrapped
            // unchecked so stored can be called inside polling lambdas.
            return helper().<com.j256.ormlite.dao.Dao<T, Object>, T>getDao(table).queryForId(id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rewards hub, opened from the rewards card on the home screen after logging in. */
    Activity hub() throws Exception {
        // Makes sure the member is logged in before the rewards card is tapped.
        helper();
        ((androidx.fragment.app.FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("FragmentRewardsCard").getView().performClick();
        return Launcher.awaitNext();
    }

    /** The next screen the app starts, once it starts one. */
    static void idle(long millis) {
        // Advances the main looper's clock by the given milliseconds and runs the tasks that fall
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the dialog showing. */
    static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Lets the work posted by the button's click run.
        idle(10);
    }

    /** Presses OK on the payment breakdown the screen shows. */
    static void confirmBreakdown(Activity screen) throws InterruptedException {
        androidx.fragment.app.FragmentManager fragments = ((androidx.fragment.app.FragmentActivity) screen).getSupportFragmentManager();
        View[] ok = new View[1];
        // The breakdown is a fragment, so this polls the screen's fragments until a
        // BreakdownDialog has a view, then takes its OK button.
        Launcher.waitFor(() -> {
            for (androidx.fragment.app.Fragment f : fragments.getFragments()) {
                if (f instanceof com.soldevex.loyalty.Fragments.dialogs.BreakdownDialog && f.getView() != null) {
                    ok[0] = f.getView().findViewById(R.id.btn_ok);
                }
            }
            return ok[0] != null;
        });
        ok[0].performClick();
        idle(10);
    }

    /** The row of the list whose title reads the text. */
    static View row(RecyclerView list, String title) throws InterruptedException {
        View[] found = new View[1];
        Launcher.waitFor(() -> {
            // Each poll idles first so the list can bind new rows. Only attached children are
            // searched, and the first title that contains the text wins.
            idle(100);
            for (int i = 0; i < list.getChildCount() && found[0] == null; i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.tv_title);
                if (t != null && t.getText().toString().contains(title)) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
