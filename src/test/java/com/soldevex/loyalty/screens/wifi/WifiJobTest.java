package com.soldevex.loyalty.screens.wifi;

import static com.soldevex.loyalty.Launcher.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pritanor.android.Smartech;
import com.soldevex.loyalty.Fragments.card.FragmentWifiCard;
import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.Models.facade.Rewards;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.service.NotificationsService;
import com.soldevex.loyalty.service.WifiService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.math.BigDecimal;

import server.StandInServer;
import server.Wifi;
import server.WifiPortal;

/** The WiFi jobs: points to WiFi data, the data left, connect and disconnect, auto-connect. */
@RunWith(RobolectricTestRunner.class)
public class WifiJobTest {

    /**
     * The member number joined in startServer; each test logs in with it, and the server's WiFi
     * data and portal sign-in are looked up by it.
     */
    private static final String NUMBER = "639171234567";
    /**
     * Bytes in a mebibyte, 2^20; the server's downloadLimit and used are byte counts, so 60 * MB
     * is 62914560.
     */
    private static final long MB = 1048576;
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        // Each test begins with 30 points, which the top-up tests rely on: 30 − 3 = 27 after a
        // purchase, and 49 − 30 = 19 points short.
        server.state.join(NUMBER).totalPoints = new BigDecimal("30");
        Launcher.bindable(NotificationsService.class);
    }

    @After
    public void stop() {
        Launcher.closeAll();
        server.stop();
    }

    private Activity logIn() throws Exception {
        return Launcher.logIn(server, NUMBER);
    }

    /** Presses a +/- button of the points screen as a finger does. */
    private static void press(View button, int times) {
        for (int i = 0; i < times; i++) {
            // One iteration is one full press, a down event then an up event; a count of zero or
            // less sends nothing.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
    }

    private Activity addWifi() throws Exception {
        logIn();
        return Launcher.open(new Intent(app, AddWifiActivity.class));
    }

    @Test
    public void pointsBuyWifiData() throws Exception {
        Activity screen = addWifi();
        // Two presses from the screen's starting value give 3 points, shown as 60 data, so each
        // point buys 20.
        press(screen.findViewById(R.id.btn_addPts), 2);
        assertEquals("60", ((TextView) screen.findViewById(R.id.tv_purchaseData)).getText().toString());
        screen.findViewById(R.id.btn_convert).performClick();
        // Idling the main looper lets the confirmation fragment's transaction run, so
        // findFragmentByTag does not return null.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("Add WiFi Credits");
        confirm.getView().findViewById(R.id.btn_ok).performClick();

        // The purchase is checked in three places: the server's points (30 − 3 = 27), the server's
        // limit of 60 MB, and the app's own stored points total.
        Launcher.waitFor(() -> dialogText().contains("converted 3 points to 60 WiFi Credits"));
        assertEquals(new BigDecimal("27"), server.state.account(NUMBER).totalPoints);
        assertEquals(60 * MB, server.area(Wifi.class).data(NUMBER).downloadLimit);
        assertEquals(27, Rewards.getTotalPoints(((CliqqActivity) screen).getHelper()).intValue());
        ShadowDialog.getLatestDialog().dismiss();
        TextView left = screen.findViewById(R.id.tv_cardBalance);
        // Once the result dialog is dismissed, the card shows the new balance with two decimals.
        Launcher.waitFor(() -> left.getText().toString().equals("60.00"));
    }

    /** 1 to 49 points; more than the balance the app knows is refused before asking; the server's refusal is shown. */
    @Test
    public void aTopupStaysWithinThePoints() throws Exception {
        Activity screen = addWifi();
        TextView points = screen.findViewById(R.id.tv_purchasePoints);
        // Two deductions from the starting value stop at 1, the lowest amount allowed.
        press(screen.findViewById(R.id.btn_deductPts), 2);
        assertEquals("1", points.getText().toString());
        // Sixty presses stop at 49, the highest amount, instead of reaching 61.
        press(screen.findViewById(R.id.btn_addPts), 60);
        assertEquals("49", points.getText().toString());
        screen.findViewById(R.id.btn_convert).performClick();
        // The app checks against the 30 points it knows, 49 − 30 = 19 short, and refuses before
        // any confirmation is shown.
        assertEquals("You need 19.00 more points for this.", dialogText());

        // 49 − 46 = 3 points, within what the app believes. The server balance is then cut to 1,
        // so only the server can refuse this request.
        press(screen.findViewById(R.id.btn_deductPts), 46);
        server.state.account(NUMBER).totalPoints = BigDecimal.ONE;
        screen.findViewById(R.id.btn_convert).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("Add WiFi Credits"))
                .getView().findViewById(R.id.btn_ok).performClick();
        Launcher.waitFor(() -> dialogText().contains("You do not have enough points."));
        // A refused top-up leaves both the server's points and the data limit unchanged.
        assertEquals(BigDecimal.ONE, server.state.account(NUMBER).totalPoints);
        assertEquals(0, server.area(Wifi.class).data(NUMBER).downloadLimit);
    }

    /** The device joins the store's WiFi network (the shadows stand for its radio); its gateway is RADIUS or ruiji. */
    private NetworkInfo joinStore(boolean ruiji) {
        // Both the connection info with the store SSID and a connected active WiFi network are
        // set, so the device appears to be on the store network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("CLiQQ WiFi");
        shadowOf(app.getSystemService(android.net.wifi.WifiManager.class)).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        // Chooses which gateway the portal plays (false is RADIUS) and marks the device as joined
        // to it.
        server.area(WifiPortal.class).ruiji = ruiji;
        server.area(WifiPortal.class).joined = true;
        return network;
    }

    @Test
    public void theSwitchSignsInAndOut() throws Exception {
        // With 100 MB available, opening the screen while on the store network signs the member in
        // with no use of the switch.
        server.area(Wifi.class).data(NUMBER).downloadLimit = 100 * MB;
        logIn();
        joinStore(false);
        Activity screen = Launcher.open(new Intent(app, AddWifiActivity.class));
        WifiPortal store = server.area(WifiPortal.class);
        Launcher.waitFor(() -> store.signedIn(NUMBER));

        CompoundButton toggle = screen.findViewById(R.id.btn_switch);
        // Turning the switch off asks for confirmation. The positive button confirms it and the
        // portal then shows the member signed out.
        toggle.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.waitFor(() -> !store.signedIn(NUMBER));

        // The network state is set again before switching back on. Turning on shows no dialog, and
        // the member is signed in again.
        joinStore(false);
        toggle.performClick();
        Launcher.waitFor(() -> store.signedIn(NUMBER));
    }

    @Test
    public void theCardShowsTheDataLeftAfterWhatWasUsed() throws Exception {
        server.area(Wifi.class).data(NUMBER).downloadLimit = 100 * MB;
        // 100 MB limit minus 25 MB used leaves the 75.00 the card must show.
        server.area(Wifi.class).data(NUMBER).used = 25 * MB;
        logIn();
        joinStore(false);
        AddWifiActivity screen = (AddWifiActivity) Launcher.open(new Intent(app, AddWifiActivity.class));
        Launcher.waitFor(() -> server.area(WifiPortal.class).signedIn(NUMBER));
        ((FragmentWifiCard) screen.getSupportFragmentManager().findFragmentByTag("FragmentWifiCard")).onRefresh();
        TextView left = screen.findViewById(R.id.tv_cardBalance);
        Launcher.waitFor(() -> left.getText().toString().equals("75.00"));
    }

    /** The device joins the store's network with the WiFi service running. */
    private void arriveAtTheStore(boolean ruiji) {
        NetworkInfo network = joinStore(ruiji);
        // A network-state broadcast carrying the connected NetworkInfo is the event the running
        // WiFi service reacts to.
        app.sendBroadcast(new Intent(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(android.net.wifi.WifiManager.EXTRA_NETWORK_INFO, network));
    }

    /** Whether the app reported this WiFi login error to analytics. */
    private static boolean loginErrorSaid(String text) {
        // Matches any recorded Wifi_Login_Error event whose error value contains text;
        // String.valueOf turns a missing value into "null" instead of throwing.
        return Smartech.getInstance(null).events.stream().anyMatch(e -> e.getKey().equals("Wifi_Login_Error")
                && String.valueOf(e.getValue().get("error")).contains(text));
    }

    @Test
    public void atTheStoreTheServiceSignsIn() throws Exception {
        server.area(Wifi.class).data(NUMBER).downloadLimit = 100 * MB;
        logIn();
        // The service is started before the arrival, so it is running when the broadcast is sent.
        Launcher.started(WifiService.class);
        arriveAtTheStore(true);
        Launcher.waitFor(() -> server.area(WifiPortal.class).signedIn(NUMBER));
        // The toast shows that the sign-in was made by the service, since no screen is open.
        Launcher.waitFor(() -> "You were automatically logged in to CLiQQ WiFi.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theServiceLeavesTheDeviceOutWhenAutoSignInIsOff() throws Exception {
        server.area(Wifi.class).data(NUMBER).downloadLimit = 100 * MB;
        logIn();
        Activity screen = Launcher.open(new Intent(app, AddWifiActivity.class));
        // The switch is turned off and confirmed before the service starts, which leaves automatic
        // sign-in off.
        screen.findViewById(R.id.btn_switch).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.started(WifiService.class);
        arriveAtTheStore(false);
        // The RESPOND_PREFERENCE broadcast shows the service has read the preference. Three more
        // seconds of wall time pass, so a late sign-in would show before the assertion.
        Launcher.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> WifiService.RESPOND_PREFERENCE.equals(i.getAction())));
        long settled = System.currentTimeMillis() + 3000;
        Launcher.waitFor(() -> System.currentTimeMillis() > settled);
        assertFalse(server.area(WifiPortal.class).signedIn(NUMBER));
    }

    @Test
    public void theServiceLeavesTheDeviceOutWithoutData() throws Exception {
        // No download limit is set here, so the service reports missing data and does not sign in.
        logIn();
        Launcher.started(WifiService.class);
        arriveAtTheStore(false);
        Launcher.waitFor(() -> loginErrorSaid("Not have enough data usage"));
        assertFalse(server.area(WifiPortal.class).signedIn(NUMBER));
    }

    /** Data used up elsewhere: the RADIUS portal gives its login page back, the ruiji service no token. */
    @Test
    public void aGatewayRefusingTheLoginIsReported() throws Exception {
        server.area(Wifi.class).data(NUMBER).downloadLimit = 100 * MB;
        logIn();
        // The limit is used up only after login, so the app still goes on to try the gateway and
        // the gateway itself refuses.
        server.area(Wifi.class).data(NUMBER).used = 100 * MB;
        Launcher.started(WifiService.class);
        arriveAtTheStore(false);
        // The RADIUS gateway's refusal is reported as "step 3". Arriving again through the ruiji
        // gateway is reported as "step 2".
        Launcher.waitFor(() -> loginErrorSaid("step 3"));
        arriveAtTheStore(true);
        Launcher.waitFor(() -> loginErrorSaid("step 2"));
        assertFalse(server.area(WifiPortal.class).signedIn(NUMBER));
    }

    /** The notifications list's one WiFi item, once a frame has laid the list out; null while it shows none or several. */
    private static View wifiItem(RecyclerView list) {
        // Idling 50 ms lets a frame lay the list out before its children are counted; with no
        // children the result is null.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        View item = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString().equals("CLiQQ WiFi")) {
                // A second match returns null, so a caller polling with waitFor keeps waiting
                // until an old item is gone and exactly one remains.
                if (item != null) {
                    return null;
                }
                item = list.getChildAt(i);
            }
        }
        return item;
    }

    private static String subtitle(View item) {
        return ((TextView) item.findViewById(R.id.tv_subtitle)).getText().toString();
    }

    @Test
    public void theNotificationsTabReplacesItsWifiItemAndATapOpensTheWifiScreen() throws Exception {
        server.area(Wifi.class).data(NUMBER).downloadLimit = 100 * MB;
        Activity main = logIn();
        Launcher.started(WifiService.class);
        arriveAtTheStore(true);
        Launcher.waitFor(() -> server.area(WifiPortal.class).signedIn(NUMBER));
        ScanResult store = new ScanResult();
        store.SSID = "CLiQQ WiFi";
        // The scan results list the store SSID, and coarse location is granted, so the
        // notifications tab can find the store network.
        shadowOf(app.getSystemService(android.net.wifi.WifiManager.class)).setScanResults(java.util.List.of(store));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        main.findViewById(R.id.tab_notifications).performClick();
        RecyclerView list = main.findViewById(R.id.recyclerview);
        // A one-element array is used because the waitFor lambda cannot assign a local variable.
        View[] item = new View[1];
        Launcher.waitFor(() -> (item[0] = wifiItem(list)) != null);
        String before = subtitle(item[0]);

        // Using 25 MB changes the data left, so the WiFi item's subtitle must change.
        server.area(Wifi.class).data(NUMBER).used = 25 * MB;
        // Switching to home and back to notifications makes the tab load its list again.
        main.findViewById(R.id.tab_home).performClick();
        main.findViewById(R.id.tab_notifications).performClick();
        // Exactly one item with a different subtitle shows that the old item was replaced, not
        // joined by a second one.
        Launcher.waitFor(() -> (item[0] = wifiItem(list)) != null && !subtitle(item[0]).equals(before));
        item[0].performClick();
        // Tapping the item starts AddWifiActivity, read here as the next activity started.
        assertEquals(AddWifiActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
