package com.soldevex.loyalty.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.pritanor.android.deeplink.SMTDeepLinkHandler;
import com.pritanor.android.smartechpush.SmartPush;
import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.screens.MainActivity;
import com.soldevex.loyalty.screens.account.ProfileJobTest;
import com.soldevex.loyalty.screens.history.ViewTransactionsActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.google.GcmMessageHandler;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

import server.PushTokens;
import server.StandInServer;

/** Push messages, the push token, deep links from a push and the older GCM messages. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests read handledPayloads and devicePushToken on this instance to see what the app
     * passed on to SmartPush.
     */
    private final SmartPush push = SmartPush.getInstance(new WeakReference<>(app));
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // Reset before each test so counts and the token reflect only that test.
        push.handledPayloads.clear();
        push.devicePushToken = null;
    }

    @After
    public void stop() {
        Launcher.closeAll();
        server.stop();
    }

    /** A message as Firebase hands it over: data, and a notification when a title is given. */
    private static RemoteMessage message(String title, String body, String... data) {
        Bundle bundle = new Bundle();
        if (title != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", body);
        }
        // data holds keys and values in turn, so its length must be even, or data[i + 1] runs past
        // the end.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /** Hands the message to the app's messaging service; returns the notifications now shown. */
    private List<Notification> receive(RemoteMessage message) {
        // A new service is built for each message, but the list comes from the notification
        // manager, so it also holds the notifications earlier calls in the same test showed.
        Robolectric.buildService(CliqqFirebaseMessagingService.class).create().get().onMessageReceived(message);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent opens(Notification notification) {
        // The pending intent's saved intent is what a tap on the notification would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aMessageShowsANotificationThatOpensHomeWithIt() throws Exception {
        List<Notification> shown = receive(message("Points credited", "You earned 25 points.", "type", "points"));
        assertEquals(1, shown.size());

        assertEquals("Points credited", opens(shown.get(0)).getStringExtra("title"));
        // Opening that intent shows a dialog whose message is the notification's body.
        Launcher.open(opens(shown.get(0)));
        assertTrue(ShadowDialog.getShownDialogs().stream().map(d -> d.findViewById(android.R.id.message))
                .anyMatch(m -> m != null && ((TextView) m).getText().toString().equals("You earned 25 points.")));
    }

    @Test
    public void aMessageWithDataAloneShowsItsTitleAndText() throws Exception {
        // With no notification part, the title and the message must come from the data keys.
        Notification shown = receive(message(null, null, "title", "Points credited", "message", "You earned 25 points.")).get(0);
        assertEquals("Points credited", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("You earned 25 points.", opens(shown).getStringExtra("message"));
    }

    @Test
    public void aMessageWithASmartechPayloadGoesToSmartPushAndAnyOtherIsShownOnEveryApiLevel() throws Exception {
        String payload = "{\"title\":\"Half price today\",\"deeplink\":\"https://offers.example/half\"}";
        // A message with a smtPayload key goes to SmartPush, which records it as JSON holding the
        // payload string, and no notification is shown.
        assertTrue(receive(message(null, null, "message", "Half price today", "smtPayload", payload)).isEmpty());
        assertEquals(payload, new JSONObject(push.handledPayloads.get(0)).getString("smtPayload"));

        int sdk = Build.VERSION.SDK_INT;
        try {
            // Forced down to API 25 to check that the older path also shows the notification;
            // finally restores the real level for the code after it.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
            assertEquals(1, receive(message("Points credited", "You earned 25 points.", "type", "points")).size());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // 2, because the notification from the API 25 call is still shown; the payload count stays
        // 1 since only the Smartech message went to SmartPush.
        assertEquals(2, receive(message("Points credited", "You earned 25 points.")).size());
        assertEquals(1, push.handledPayloads.size());
    }

    @Test
    public void aNewTokenIsKeptByTheServerUntilSignOut() throws Exception {
        // Joined in its 0 form, while the server keys tokens by the 63 form of the same number.
        server.state.join("09171234567");
        CliqqActivity home = (CliqqActivity) Launcher.logIn(server, "09171234567");
        Set<String> none = Set.of();

        Robolectric.buildService(CliqqFirebaseMessagingService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", push.devicePushToken);
        // getOrDefault with an empty set lets the wait keep polling before any token has been
        // stored.
        Launcher.waitFor(() -> server.area(PushTokens.class).tokens.getOrDefault("639171234567", none).contains("token-1"));

        // Signing out unlinks the token only once the login has stored the account.
        Launcher.waitFor(() -> ProfileJobTest.stored(home) != null);
        AccountManager.logOut(home, null);
        // No default is needed here: the number's entry exists since the token was stored, and
        // signing out must empty it.
        Launcher.waitFor(() -> server.area(PushTokens.class).tokens.get("639171234567").isEmpty());
    }

    @Test
    public void aPushClickOpensTheAppWithItsPayload() {
        // The broadcast a click on a push sends, carrying its deep link and a custom payload.
        Intent click = SMTDeepLinkHandler.INSTANCE.getSmtDeeplinkBroadcastIntent(app, "https://offers.example/half",
                "{\"offer\":\"half\"}", null, "PN");
        SMTDeepLinkHandler.INSTANCE.smtSendBroadcast(app, click, "PN");
        // Idling lets the receiver handle the broadcast and start the app.
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("{\"offer\":\"half\"}", opened.getStringExtra("smtCustomPayload"));
    }

    /** Starts the older GCM listener with the message; returns the intent of its notification. */
    private Intent gcm(String title) {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared first, so get(0) below is the notification from this call alone.
        notifications.cancelAll();
        Intent start = new Intent(app, GcmMessageHandler.class).putExtra("title", title).putExtra("message", "Details inside.");
        // Created, started with the one intent, then destroyed, so each call runs the service
        // once.
        Robolectric.buildService(GcmMessageHandler.class, start).create().startCommand(0, 1).destroy();
        return opens(shadowOf(notifications).getAllNotifications().get(0));
    }

    @Test
    public void anOlderGcmMessageOpensHomeOrForAMemberTheHistory() throws Exception {
        // With no account stored, the notification opens the home screen.
        assertEquals(MainActivity.class.getName(), gcm("You received e-money").getComponent().getClassName());

        DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        Account account = new Account();
        account.setMobileNumber("639171234567");
        Dao<Account, Integer> accounts = helper.getDao(Account.class);
        // The account is written straight into the app's database, with its id then set to 1.
        accounts.create(account);
        accounts.updateId(account, 1);
        // The helper from getHelper is released, so it is not left held when the service reads the
        // account.
        OpenHelperManager.releaseHelper();

        Intent money = gcm("You received e-money");
        // For a member, an e-money title opens the history with "peso" selected; other titles open
        // without a selection.
        assertEquals(ViewTransactionsActivity.class.getName(), money.getComponent().getClassName());
        assertEquals("peso", money.getStringExtra("selected"));
        assertFalse(gcm("Points earned").hasExtra("selected"));
    }
}
