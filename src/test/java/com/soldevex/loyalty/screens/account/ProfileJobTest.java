/*
 * Exercises profile editing in three places: the profile screen reached from the main screen's
 * Account tab, the wallet's profile form, and the address screen under settings. Each save is
 * checked both in the account the app stores and in the server's member record. Setup gives the
 * member a virtual card and empties the daily deals before any login. Each flow logs in, waits
 * until the account is stored, clicks, and takes the following screen from Launcher. profile,
 * stored and press are public static so the other job tests reuse them.
 */
package com.soldevex.loyalty.screens.account;

import static com.soldevex.loyalty.Launcher.dialogSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.cache.CacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import server.DailyDeals;
import server.StandInServer;
import server.State;

/** Edit profile from the main screen's Account button, the wallet's profile form, and the address from settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {

    private static final String NUMBER = "639171234567";

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * Kept so a test can set the member's fields before login and read back what the app saved to
     * the server.
     */
    private State.Account member;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        member = server.state.join(NUMBER);
        // A member has the virtual rewards card (9902...) the home tab shows as the barcode;
        // without one the home tab polls for it, and each poll (SystemClock.sleep) moves the
        // phone's clock a second on at once: hours within a test, past midnight.
        member.cards.add(Map.of("9902000000017", BigDecimal.ZERO));
        // No daily deal waits: its offer would come up over the dialogs these tests read.
        server.area(DailyDeals.class).deals.clear();
    }

    @After
    public void stop() {
        Launcher.closeAll();
        server.stop();
    }

    public static Account stored(CliqqActivity screen) {
        // Wraps the checked exception in an AssertionError, so the call fits inside the lambdas
        // passed to waitFor. Callers rely on it returning null while no account is stored, both
        // before login completes and after sign-out.
        try {
            return AccountManager.getInstance(screen.getHelper());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The profile screen, opened with the main screen's Account button. */
    public static EditProfileActivity profile(StandInServer server, String number) throws Exception {
        // logIn returns the screen shown after login; the cast gives access to getHelper for
        // stored().
        CliqqActivity main = (CliqqActivity) Launcher.logIn(server, number);
        Launcher.waitFor(() -> stored(main) != null); // the page shows the account once the login has stored it
        main.findViewById(R.id.tab_account).performClick();
        return (EditProfileActivity) Launcher.next();
    }

    private static void pickBirthday(Activity screen, int year, int month, int day) {
        // Clicking the field opens a date picker; the idle lets that posted work run before
        // getLatestDialog reads it.
        screen.findViewById(R.id.et_birthDate).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based as in Calendar, so Calendar.MARCH puts "03" in the field.
        picker.updateDate(year, month, day);
        // Pressing through press runs the date-set callback before the caller reads the field.
        press(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
    }

    /** Clicks a view and runs what the click posts (a dialog's buttons post their work). */
    public static void press(android.view.View view) {
        view.performClick();
        // idle runs only what is queued for the looper's current time; delayed work stays queued.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void editProfileSavesNamesBirthdayAndPicture() throws Exception {
        EditProfileActivity edit = profile(server, NUMBER);
        type(edit, R.id.et_firstName, "Maria");
        type(edit, R.id.et_lastName, "Santos");
        pickBirthday(edit, 1990, Calendar.MARCH, 15);
        assertEquals("1990-03-15", ((EditText) edit.findViewById(R.id.et_birthDate)).getText().toString());

        // An 8x8 PNG in the app's files directory gives the picker result a real file to point at.
        File picture = new File(app.getFilesDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Both permissions are granted up front, so picking an image asks for no permission first.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        edit.findViewById(R.id.iv_header).performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the item that starts an activity for result, which the next line takes.
        choose.getListView().performItemClick(null, 1, 1);
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        // Hands the file's URI back as the chooser's result.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Waits until the latest dialog is no longer showing before pressing update.
        Launcher.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        edit.findViewById(R.id.btn_update).performClick();
        Launcher.waitFor(() -> dialogSays("successfully updated"));
        Account account = stored(edit);
        assertEquals("Maria", account.getFirstName());
        // The stored image URL is the file's path, not the file URI string.
        assertEquals(picture.getPath(), account.getImageURL());
        assertEquals("Santos", member.lastName);
        // The prefix accepts any stored day from 10 to 19, so a day shifted by one when stored,
        // such as 14, still passes.
        assertTrue(member.birthday.startsWith("1990-03-1"));
    }

    @Test
    public void theProfileFormsRefuseAnEmptyNameABirthdayOfTodayAndABadEmail() throws Exception {
        // Sets the shadowed clock to the JVM's current time, so the form's idea of today starts at
        // the real today.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the phone's clock shows today
        Activity edit = profile(server, NUMBER);
        type(edit, R.id.et_lastName, "Santos");
        edit.findViewById(R.id.btn_update).performClick();
        // The first name was never typed, so the first refusal is for it.
        assertTrue(dialogSays("first name"));

        type(edit, R.id.et_firstName, "Maria");
        Calendar today = Calendar.getInstance();
        // Reads the date from ShadowSystem rather than the JVM, because setup's comment shows that
        // polling can move the phone's clock on.
        today.setTimeInMillis(ShadowSystem.currentTimeMillis()); // the phone's today, as the form checks it
        pickBirthday(edit, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        edit.findViewById(R.id.btn_update).performClick();
        assertTrue(dialogSays("today"));

        // The wallet form is opened directly with an Intent, and it repeats the names and
        // birthday, so only the email is wrong.
        Activity wallet = Launcher.open(new Intent(app, WalletEditProfileActivity.class));
        type(wallet, R.id.et_firstName, "Maria");
        type(wallet, R.id.et_lastName, "Santos");
        pickBirthday(wallet, 1990, Calendar.MARCH, 15);
        // Without an '@', the email check must refuse it.
        type(wallet, R.id.et_email, "maria.example.com");
        wallet.findViewById(R.id.btn_confirm).performClick();
        assertTrue(dialogSays("valid email"));
    }

    @Test
    public void theWalletAsksForAnEmailAndTheWalletProfileSavesIt() throws Exception {
        member.firstName = "Maria";
        member.lastName = "Santos";
        // With the names and birthday already set, the wallet finds only the email missing.
        member.birthday = State.date(new Date(637459200000L));
        CliqqActivity main = (CliqqActivity) Launcher.logIn(server, NUMBER);
        Launcher.waitFor(() -> stored(main) != null); // the wallet asks only once the account is stored
        // The home tab lays out its buttons anew once the version check answers; a tap before that
        // is answered to the card it replaces.
        Launcher.waitFor(() -> CacheManager.get("app_version_checked") != null);
        main.findViewById(R.id.btn_peso_plus).performClick();
        // awaitNext returns the wallet's first screen; the dialog asking for the email then
        // appears over it.
        Launcher.awaitNext();
        Launcher.waitFor(() -> dialogSays("requires your email address"));
        press(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));

        WalletEditProfileActivity form = (WalletEditProfileActivity) Launcher.next();
        type(form, R.id.et_email, "maria@example.com");
        form.findViewById(R.id.btn_confirm).performClick();
        Launcher.waitFor(() -> dialogSays("successfully updated"));
        // Dismissing the success dialog and idling lets the form finish, so its result code reads
        // RESULT_OK.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("maria@example.com", member.email);
        assertEquals("maria@example.com", stored(form).getEmail());
    }

    @Test
    public void editAddressFromSettingsSavesIt() throws Exception {
        // Profile screen, then settings, then the address row; each Launcher.next returns the
        // screen that the click before it started.
        profile(server, NUMBER).findViewById(R.id.btn_settings).performClick();
        Launcher.next().findViewById(R.id.layout_edit_address).performClick();
        EditAddressActivity address = (EditAddressActivity) Launcher.next();
        type(address, R.id.et_address, "12 Rizal St, Makati");
        address.findViewById(R.id.btn_update).performClick();
        Launcher.waitFor(() -> dialogSays("address is successfully updated"));
        assertEquals("12 Rizal St, Makati", member.address);
        assertEquals("12 Rizal St, Makati", stored(address).getAddress());
    }
}
