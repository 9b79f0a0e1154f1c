/*
 * Drives the mobile-number login through the login screen and then the code screen, against a
 * StandInServer holding one member with names and a 1250-point balance. Before each test, the
 * analytics object's recorded events and user identity are reset, so tracked() reads only what the
 * current test caused. One test enters the right code and checks the main screen, the stored
 * account, the cached device id and the analytics calls. One enters a wrong code and checks that
 * it is refused with no token kept. One enters a number the server refuses and checks that its
 * dialog survives time passing on the main looper.
 */
package com.soldevex.loyalty.screens.account;

import static com.soldevex.loyalty.Launcher.dialogSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pritanor.android.Smartech;
import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.MainActivity;
import com.soldevex.loyalty.tools.cache.CacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import server.StandInServer;
import server.State;

/** Log in with a mobile number and the verification code sent to it. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The instance is fetched through getInstance, and the test reads the events and identity
     * recorded on it.
     */
    private final Smartech smartech = Smartech.getInstance(new WeakReference<>(app));
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        // Cleared here so an event from an earlier test can never satisfy tracked().
        smartech.events.clear();
        smartech.userIdentity = null;
        // The member joins under the form with a leading zero, while the login screen gets the
        // nine-digit form typed. Later asserts expect the twelve-digit form in analytics, so all
        // three forms must reach this one account.
        State.Account member = server.state.join("09171234567");
        member.firstName = "Juan";
        member.lastName = "Dela Cruz";
        member.totalPoints = new BigDecimal("1250");
    }

    @After
    public void stop() {
        Launcher.closeAll();
        server.stop();
    }

    private HashMap<String, Object> tracked(String event) {
        // Returns the properties of the first recorded event with that key, or null when none was
        // tracked. A missing event therefore fails the caller's get with a NullPointerException
        // rather than an assertion message.
        return smartech.events.stream().filter(e -> e.getKey().equals(event)).map(Map.Entry::getValue).findFirst().orElse(null);
    }

    /** Types the number on the login screen; returns the screen that asks for the code. */
    private Activity codeScreen() throws Exception {
        Activity login = Launcher.open(new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.et_mobileNumberValue)).setText("9171234567");
        // The click sends the number to the server; awaitNext then returns the screen that the
        // answer opens.
        login.findViewById(R.id.btn_loginOrSignup).performClick();
        return Launcher.awaitNext();
    }

    @Test
    public void theCodeSentToTheNumberOpensHomeWithTheAccount() throws Exception {
        Activity pin = codeScreen();
        assertTrue(pin instanceof PinActivity);
        Launcher.enterCode(pin, server.state.code("09171234567"));
        MainActivity main = (MainActivity) Launcher.awaitNext();
        TextView points = main.getSupportFragmentManager().findFragmentByTag("FragmentRewardsCard")
                .getView().findViewById(R.id.tv_cardBalance);
        // Polls until the card shows the balance with a thousands separator: 1250 must appear as
        // "1,250".
        Launcher.waitFor(() -> points.getText().toString().contains("1,250"));
        assertEquals("Juan", AccountManager.getInstance(main.getHelper()).getFirstName());

        // The device id goes with the login, and its events reach Smartech.
        assertNotNull(CacheManager.getDeviceId());
        // The device id cached on the phone must equal the one the server recorded for the account
        // during login.
        assertEquals(CacheManager.getDeviceId(), server.state.account("09171234567").deviceId);
        assertTrue(new NetcoreUtils().hasNetcore());
        assertEquals("Success", tracked("Screen_Load").get("login_page"));
        assertEquals("639171234567", tracked("Login_Success").get("mobile_number"));
        assertEquals("639171234567", smartech.userIdentity);
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        Activity pin = codeScreen();
        // Picks whichever of 1111 and 2222 is not the real code, so the wrong-code case never hits
        // the right code by chance.
        Launcher.enterCode(pin, "1111".equals(server.state.code("09171234567")) ? "2222" : "1111");
        Launcher.waitFor(() -> dialogSays("incorrect"));
        // No started activity means the app stayed on the code screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(CacheManager.getAccessToken());
        // Analytics hear that a code was entered, never the code itself.
        assertEquals("Y", tracked("Verification_Code_Error").get("4-digit-code"));
    }

    @Test
    public void aNumberTheServerRefusesLeavesNoWatchdogBehind() throws Exception {
        Activity login = Launcher.open(new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.et_mobileNumberValue)).setText("917123456X");
        login.findViewById(R.id.btn_loginOrSignup).performClick();
        Launcher.waitFor(() -> dialogSays("valid mobile number"));
        assertEquals("Please enter a valid mobile number.", tracked("Verification_Code_Error").get("error"));

        // Moves the main looper 16 seconds on. The refusal dialog must still be showing
        // afterwards, so nothing scheduled by the failed request may close or replace it in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(dialogSays("valid mobile number"));
    }
}
