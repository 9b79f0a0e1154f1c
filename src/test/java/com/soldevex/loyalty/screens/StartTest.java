/*
 * Checks where Launcher.launch lands: the login screen when nobody has signed in, and the main
 * screen once Launcher.signIn has registered a number with the server. Each test starts a new
 * StandInServer and stops it afterwards.
 */
package com.soldevex.loyalty.screens;

import static org.junit.Assert.assertTrue;

import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.screens.account.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** The start from the launcher: login for a new user, the main screen for one who logged in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stop() {
        // Launched screens are closed before the server stops, so the next test starts with no
        // screens and a new server.
        Launcher.closeAll();
        server.stop();
    }

    @Test
    public void aNewUserIsSentToLogin() throws Exception {
        assertTrue(Launcher.launch() instanceof LoginActivity);
    }

    @Test
    public void aLoggedInUserGoesToTheMainScreen() throws Exception {
        // The number is written without a leading zero, in the same twelve-digit form the other
        // tests pass to signIn and join.
        String number = "639171234567";
        Launcher.signIn(server, number);
        assertTrue(Launcher.launch() instanceof MainActivity);
    }
}
