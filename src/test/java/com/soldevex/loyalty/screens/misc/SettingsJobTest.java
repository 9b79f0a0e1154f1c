/*
 * Works through the settings screen reached from the profile screen. Reset cache keeps the login
 * and account but drops the cached balance. Change passcode hands off to the wallet PIN screen and
 * starts nothing else once that returns. Sign out drops the token on the server and on the phone
 * and returns to login. The FAQ, terms and about rows open web pages, and contact us sends the
 * feedback by mail after its FAQ dialog. A last test shows the FAQ dialog on its own with two
 * entries, and opens the store locator's terms link.
 */
package com.soldevex.loyalty.screens.misc;

import static com.soldevex.loyalty.screens.account.ProfileJobTest.press;
import static com.soldevex.loyalty.screens.account.ProfileJobTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.soldevex.loyalty.Fragments.FAQFragment;

import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.Models.Lists.CliqqShopItem;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.account.EditProfileActivity;
import com.soldevex.loyalty.screens.account.LoginActivity;
import com.soldevex.loyalty.screens.account.ProfileJobTest;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.wallet.WalletPinActivity;
import com.soldevex.loyalty.tools.cache.CacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import server.StandInServer;

/** Settings (reset cache, passcode, links), sign out, and the info pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    private static final String NUMBER = "639171234567";

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        // The first name is what the tests read back, to tell whether the account is still stored.
        server.state.join(NUMBER).firstName = "Juan";
    }

    @After
    public void stop() {
        Launcher.closeAll();
        server.stop();
    }

    /** Settings, opened from the profile screen. */
    private SettingsActivity settings() throws Exception {
        // profile logs in and waits until the account is stored before opening the profile screen.
        ProfileJobTest.profile(server, NUMBER).findViewById(R.id.btn_settings).performClick();
        return (SettingsActivity) Launcher.next();
    }

    private static void confirm() {
        // Presses the positive button of the latest dialog; press idles, so the confirmed work
        // runs before the caller checks.
        press(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void resetCacheKeepsTheLoginAndAPasscodeSetOpensNoOtherPinScreen() throws Exception {
        SettingsActivity settings = settings();
        String token = CacheManager.getAccessToken();
        // A cached balance must exist before the reset, so its absence afterwards shows that the
        // reset removed it.
        assertNotNull(CacheManager.get("rewards_balance"));
        settings.findViewById(R.id.layout_resetCache).performClick();
        confirm();
        assertEquals(token, CacheManager.getAccessToken());
        assertEquals(NUMBER, CacheManager.getMobileNumber());
        assertNull(CacheManager.get("rewards_balance"));
        assertEquals("Juan", stored(settings).getFirstName());

        settings.findViewById(R.id.layout_change_passcode).performClick();
        // getNextStartedActivity takes this intent off the app's list, so the assertNull below
        // sees only activities started after the result.
        Intent pin = shadowOf(app).getNextStartedActivity();
        assertEquals(WalletPinActivity.class.getName(), pin.getComponent().getClassName());
        // Hands the PIN screen's result back to settings; the next line checks that handling it
        // starts no further screen.
        shadowOf(settings).receiveResult(pin, Activity.RESULT_OK, new Intent().putExtra("result", 0));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void signOutTellsTheServerClearsTheAccountAndShowsLogin() throws Exception {
        SettingsActivity settings = settings();
        String token = CacheManager.getAccessToken();
        settings.findViewById(R.id.layout_logOut).performClick();
        confirm();
        assertTrue(Launcher.awaitNext() instanceof LoginActivity);
        // The server no longer knows the old token, so sign-out reached it.
        assertNull(server.state.byToken(token));
        assertNull(CacheManager.getAccessToken());
        assertNull(stored(settings));
    }

    private static String page(CliqqActivity screen) {
        // Idles first, so the page load the screen posted runs before its last loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) screen.findViewById(R.id.browser)).getLastLoadedUrl();
    }

    @Test
    public void theInfoPagesShowTheirSitesAndContactUsSendsFeedback() throws Exception {
        EditProfileActivity profile = ProfileJobTest.profile(server, NUMBER);
        profile.findViewById(R.id.btn_settings).performClick();
        SettingsActivity settings = (SettingsActivity) Launcher.next();
        settings.findViewById(R.id.layout_faq).performClick();
        assertEquals("https://www.store-home.example/faq", page((CliqqActivity) Launcher.next()));
        settings.findViewById(R.id.layout_tac).performClick();
        // The terms page is matched only by its prefix, so text may follow the base address.
        assertTrue(page((CliqqActivity) Launcher.next()).startsWith("https://www.store-home.example/terms"));
        settings.findViewById(R.id.layout_aboutTheApp).performClick();
        assertEquals("https://app.example/about", page((CliqqActivity) Launcher.next()));

        TextView link = profile.findViewById(R.id.tv_contact_us);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        ContactUsActivity contact = (ContactUsActivity) Launcher.next();
        ((EditText) contact.findViewById(R.id.et_feedback)).setText("My points are missing");
        contact.findViewById(R.id.btn_send).performClick();
        // After send, the FAQ dialog is looked up by its "FAQ" tag once the posted work has run.
        Launcher.waitFor(() -> faq(contact) != null);
        // OK in the FAQ dialog continues to the mail intent carrying the typed feedback.
        faq(contact).layout.findViewById(R.id.btn_ok).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("My points are missing", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static FAQFragment faq(ContactUsActivity contact) {
        shadowOf(Looper.getMainLooper()).idle();
        return (FAQFragment) contact.getSupportFragmentManager().findFragmentByTag("FAQ");
    }

    @Test
    public void theFaqDialogOpensARelatedEntryAndTheStoreLocatorItsTerms() throws Exception {
        ContactUsActivity contact = (ContactUsActivity) Launcher.open(new Intent(app, ContactUsActivity.class));
        HashMap<String, String> entries = new HashMap<>();
        entries.put("How do I earn points?", "Buy at any <b>store</b>.");
        entries.put("How do I pay bills?", "Open Pay Bills.");
        // Of the two entries, only the one about earning points may match the query "my points are
        // missing", hence an item count of 1.
        FAQFragment.newInstance(entries, "my points are missing").show(contact.getSupportFragmentManager(), "FAQ");
        RecyclerView list = (RecyclerView) ((ViewGroup) faq(contact).layout.findViewById(R.id.layout_dialog_content)).getChildAt(0);
        assertEquals(1, list.getAdapter().getItemCount());
        // The dialog is never drawn, so the list is measured and laid out by hand; until then
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 500, 500);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity details = Launcher.next();
        assertEquals("How do I earn points?", ((TextView) details.findViewById(R.id.tv_title)).getText().toString());
        // The answer's bold tag is rendered as formatting, and the text reads without it.
        assertEquals("Buy at any store.", ((TextView) details.findViewById(R.id.tv_subtitle)).getText().toString());

        // The locator is opened directly without a login, so the mobile number and location
        // permission are put in place first.
        CacheManager.setMobileNumber(NUMBER);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        CliqqShopItem item = new CliqqShopItem();
        item.setCode("SHOP1");
        StoreLocatorActivity locator = (StoreLocatorActivity) Launcher.open(new Intent(app, StoreLocatorActivity.class).putExtra("data", item));
        WebView map = locator.getBrowser();
        // webUrl is a static field holding the map service's base address.
        assertEquals("https://mapservice.loyalty.example", StoreLocatorActivity.webUrl);
        // Calls the WebView client's override with the terms address; the app opens it in a new
        // screen, whose browser then loads that address.
        shadowOf(map).getWebViewClient().shouldOverrideUrlLoading(map, "https://mapservice.loyalty.example/terms_maps");
        assertEquals("https://mapservice.loyalty.example/terms_maps", page((CliqqActivity) Launcher.next()));
    }
}
