/*
 * Covers social sign-in by calling the login screen's callbacks directly, with a Facebook
 * LoginResult or a GoogleSignInAccount, and then following the app's calls to the server's Profile
 * area. A Facebook token that the server already maps to the member's number leads straight to the
 * main screen with that member's account stored. An unknown Google account first asks for a mobile
 * number and verifies it with the code sent to it. The user then confirms the Google email, after
 * which the server maps the ID token to the number and the member's email changes.
 */
package com.soldevex.loyalty.screens.account;

import static com.soldevex.loyalty.Launcher.dialogSays;
import static com.soldevex.loyalty.Launcher.enterCode;
import static com.soldevex.loyalty.screens.account.ProfileJobTest.press;
import static com.soldevex.loyalty.screens.account.ProfileJobTest.stored;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import server.Profile;
import server.StandInServer;
import server.State;

/**
 * Log in with Facebook or Google, from the point where the sign-in SDK hands the app its token
 * (the services can't be reached here) through the app's calls to its back end.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginJobTest {

    private static final String NUMBER = "639171234567";

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private State.Account member;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        member = server.state.join(NUMBER);
        // The first name is what each test reads back, to show that the stored account is this
        // member's.
        member.firstName = "Juan";
    }

    @After
    public void stop() {
        Launcher.closeAll();
        server.stop();
    }

    @Test
    public void aLinkedFacebookAccountSignsInToItsMember() throws Exception {
        // Maps the token string to the member's number in the server's Facebook table, so this
        // token is already known to the back end.
        server.area(Profile.class).facebook.put("facebook-token", NUMBER);
        LoginActivity login = (LoginActivity) Launcher.open(new Intent(app, LoginActivity.class));
        // Called as the Facebook SDK's success callback would be; the two empty sets are the
        // recently granted and denied permissions.
        login.onSuccess(new LoginResult(new AccessToken("facebook-token", "000000000000000", "1001",
                null, null, null, null, null, null, null), Collections.emptySet(), Collections.emptySet()));
        assertEquals("Juan", stored((MainActivity) Launcher.awaitNext()).getFirstName());
    }

    @Test
    public void anUnknownGoogleAccountIsLinkedToTheNumberItsOwnerVerifies() throws Exception {
        // An email different from the Google one, so the change at the end shows that the link
        // updated it.
        member.email = "juan@old.example";
        LoginActivity login = (LoginActivity) Launcher.open(new Intent(app, LoginActivity.class));
        // The account as the Google sign-in screen returns it (the SDK's own JSON form of it).
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"2002\",\"tokenId\":\"google-id-token\","
                + "\"email\":\"juan@gmail.example\",\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"2002\",\"grantedScopes\":[]}");
        // The request code and the extra key must be the ones the login screen reads for its
        // Google sign-in result.
        login.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        // Polls until an AlertDialog is the latest dialog and is showing; it carries the
        // mobile-number field.
        Launcher.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog link = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) link.findViewById(R.id.et_alert_mobileNumber)).setText("9171234567");
        press(link.getButton(AlertDialog.BUTTON_POSITIVE));
        // awaitNext returns the code screen that the number opened, and the member's real code is
        // entered there.
        enterCode(Launcher.awaitNext(), server.state.code(NUMBER));

        // A dialog naming the Google email must come up, and its positive button accepts it.
        Launcher.waitFor(() -> dialogSays("juan@gmail.example"));
        press(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Juan", stored((MainActivity) Launcher.awaitNext()).getFirstName());
        // The server's Google table now maps the ID token to the verified number.
        assertEquals(NUMBER, server.area(Profile.class).google.get("google-id-token"));
        assertEquals("juan@gmail.example", member.email);
    }
}
