/*
 * Drives the wallet screens against a StandInServer on which both ME and FRIEND have joined, with
 * ME signed in and a local account row holding ME's name and email. Tests that need an open wallet
 * go through signedIn, which opens the wallet on the server, enters its passcode and waits until
 * the balance shows and the TOTP key is stored locally. Each test then starts a job from the
 * wallet or home screen, answers dialogs through answer, and checks the server's Wallets area:
 * passcodes, balances, cash-ins, requests and vouchers. The database helper taken in logIn is
 * released in stop, one take and one release per test.
 */
package com.soldevex.loyalty.screens.wallet;

import static com.soldevex.loyalty.Launcher.dialogSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.MainActivity;
import com.soldevex.loyalty.screens.utils.TOTP.Totp;
import com.soldevex.loyalty.service.NotificationsService;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.time.Duration;

import server.StandInServer;
import server.State;
import server.Wallets;

/** The wallet jobs, from the screens where a member starts them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobTest {

    /**
     * Numbers in the server's form starting with 63. The screens take them typed with a leading 0
     * instead, as in 09181234567 for FRIEND.
     */
    private static final String ME = "639171234567";
    private static final String FRIEND = "639181234567";

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private Wallets wallets;
    private DatabaseHelper helper;

    @Before
    public void logIn() throws Exception {
        server = StandInServer.start();
        wallets = server.area(Wallets.class);
        // Both accounts exist before sign-in. ME's email is what the passcode reset offers to send
        // to.
        State.Account me = server.state.join(ME);
        me.email = "juan@example.com";
        server.state.join(FRIEND);
        Launcher.signIn(server, ME);
        helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        // A helper some code takes and never gives back keeps the last test's database open:
        // start from empty tables.
        helper.clearAllTables();
        // The local account row supplies the requester name, the first and last names joined by a
        // space, and the email that the reset dialog shows.
        Account account = new Account();
        account.setId();
        account.setMobileNumber(ME);
        account.setFirstName("Juan");
        account.setLastName("Dela Cruz");
        account.setEmail(me.email);
        helper.getDao(Account.class).createOrUpdate(account);
    }

    @After
    public void stop() {
        // Gives back the helper taken in logIn. OpenHelperManager counts takes and releases, so
        // each test must return exactly the one it took.
        OpenHelperManager.releaseHelper();
        Launcher.closeAll();
        server.stop();
    }

    /** Waits for a dialog saying text and clicks its button with this label. */
    private static void answer(String text, String label) throws Exception {
        Launcher.waitFor(() -> dialogSays(text));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks all three buttons and clicks the one with this label, so a caller need not know
        // which slot holds it. Idling afterwards lets the click's handlers run.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            if (dialog.getButton(button) != null && label.contentEquals(dialog.getButton(button).getText())) {
                dialog.getButton(button).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A wallet with this passcode and balance on the server (opened before on another phone). */
    private Wallets.Wallet wallet(String number, String passcode, String balance) {
        Wallets.Wallet wallet = wallets.open(number, passcode);
        // The balance is set with two decimal places, so 1500.5 becomes 1500.50, the scale that
        // the BigDecimal equality checks compare against.
        server.state.account(number).wallet = new BigDecimal(balance).setScale(2);
        return wallet;
    }

    /** The wallet screen as a member with a wallet sees it after entering the passcode. */
    private Activity signedIn(String balance) throws Exception {
        wallet(ME, "2468", balance);
        // With a wallet already on the server, opening the wallet screen starts the PIN screen
        // first.
        Activity screen = Launcher.open(new Intent(app, CliqqWalletActivity.class));
        Activity pin = Launcher.awaitNext();
        // The bottom row, under "Forgot PIN?", scrolls into view at the keys' full height.
        assertEquals(pin.findViewById(R.id.tv_1).getHeight(), pin.findViewById(R.id.tv_0).getHeight());
        Launcher.pressKeys(pin, "2468");
        Launcher.waitFor(pin::isFinishing);
        Launcher.back(pin, screen);
        TextView card = screen.findViewById(R.id.tv_cardBalance);
        // A shown balance together with a stored TOTP key means sign-in has finished, and the
        // tests that show pay codes need that key.
        Launcher.waitFor(() -> card.getText().length() > 0 && helper.getConfig("wallet_totp_key") != null);
        return screen;
    }

    @Test
    public void aNewMemberRegistersAPasscodeAndTheWalletOpens() throws Exception {
        Activity screen = Launcher.open(new Intent(app, CliqqWalletActivity.class));
        Activity pin = Launcher.awaitNext();
        // With no wallet on the server the PIN screen opens to register one, and the code is typed
        // twice: once to enter it and once to confirm.
        assertEquals("register passcode", pin.getIntent().getStringExtra("toDo"));
        Launcher.pressKeys(pin, "1357");
        Launcher.pressKeys(pin, "1357");
        Launcher.waitFor(pin::isFinishing);
        Launcher.back(pin, screen);

        TextView card = screen.findViewById(R.id.tv_cardBalance);
        // A new wallet starts at 0.00, and the key the server made is what the app stores under
        // wallet_totp_key.
        Launcher.waitFor(() -> "0.00".equals(card.getText().toString()));
        assertEquals("1357", wallets.wallets.get(ME).passcode);
        Launcher.waitFor(() -> wallets.wallets.get(ME).totpKey.equals(helper.getConfig("wallet_totp_key")));
    }

    @Test
    public void thePasscodeOpensTheWalletWithItsBalance() throws Exception {
        Activity screen = signedIn("1500.5");
        // 1500.50 is shown with a thousands separator and two decimals.
        assertEquals("1,500.50", ((TextView) screen.findViewById(R.id.tv_cardBalance)).getText().toString());
    }

    @Test
    public void aNewPasscodeHasFourDigitsAndItsConfirmationMustMatch() throws Exception {
        Launcher.open(new Intent(app, CliqqWalletActivity.class));
        Activity pin = Launcher.awaitNext();
        TextView tip = pin.findViewById(R.id.tv_passTip);
        String first = tip.getText().toString();
        // Three digits leave the tip as it was; it changes only once the fourth digit completes
        // the code.
        Launcher.pressKeys(pin, "135");
        assertEquals(first, tip.getText().toString());
        Launcher.pressKeys(pin, "79");
        assertTrue(!first.equals(tip.getText().toString()));
        // A confirmation different from the first code gives a mismatch dialog, and no wallet is
        // opened on the server.
        Launcher.pressKeys(pin, "1358");
        Launcher.waitFor(() -> dialogSays("does not match"));
        assertNull(wallets.wallets.get(ME));
    }

    @Test
    public void addMoneyGivesTheBarcodeToPayAtTheStore() throws Exception {
        Activity screen = signedIn("0");
        screen.findViewById(R.id.btn_loadwallet).performClick();
        Activity add = Launcher.awaitNext();
        ((EditText) add.findViewById(R.id.et_amount)).setText("250");
        add.findViewById(R.id.btn_confirm).performClick();
        Activity details = Launcher.awaitNext();

        // The cash-in is recorded with scale 2 (250 becomes 250.00), and its payID7Connect is the
        // barcode the details screen shows for paying at the store.
        Wallets.CashIn cashIn = wallets.cashIns.get(0);
        assertEquals(new BigDecimal("250.00"), cashIn.amount);
        TextView barcode = details.findViewById(R.id.tv_barcodeID);
        assertEquals(cashIn.payID7Connect, barcode.getText().toString());
    }

    @Test
    public void sendMoneyMovesItToTheRecipientsWallet() throws Exception {
        wallet(FRIEND, "1111", "0");
        Activity screen = signedIn("1000");
        screen.findViewById(R.id.btn_send).performClick();
        Activity send = Launcher.awaitNext();
        ((EditText) send.findViewById(R.id.et_mobileNumberValue)).setText("09181234567");
        ((EditText) send.findViewById(R.id.et_amountValue)).setText("300");
        send.findViewById(R.id.btn_send).performClick();
        // Sending asks for the passcode again before money moves: 1000 - 300 leaves 700.00, and
        // the friend gets 300.00. The details screen names the recipient in the server's 63 form.
        Activity pin = Launcher.awaitNext();
        Launcher.pressKeys(pin, "2468");
        Activity details = Launcher.awaitNext();

        assertEquals(new BigDecimal("700.00"), wallets.balance(ME));
        assertEquals(new BigDecimal("300.00"), wallets.balance(FRIEND));
        assertEquals(FRIEND, ((TextView) details.findViewById(R.id.tv_toFrom)).getText().toString());
    }

    @Test
    public void moreThanTheBalanceIsNotSent() throws Exception {
        wallet(FRIEND, "1111", "0");
        Activity screen = signedIn("100");
        screen.findViewById(R.id.btn_send).performClick();
        Activity send = Launcher.awaitNext();
        ((EditText) send.findViewById(R.id.et_mobileNumberValue)).setText("09181234567");
        ((EditText) send.findViewById(R.id.et_amountValue)).setText("100.01");
        // An amount 0.01 over the 100.00 balance is refused on the send screen: no screen opens
        // and the balance is unchanged.
        send.findViewById(R.id.btn_send).performClick();
        Launcher.waitFor(() -> dialogSays("not have enough money"));
        assertNull(Launcher.next());
        assertEquals(new BigDecimal("100.00"), wallets.balance(ME));
    }

    @Test
    public void threeWrongPasscodesSignOutOfTheWallet() throws Exception {
        Activity screen = signedIn("100");
        screen.findViewById(R.id.btn_payinstore).performClick();
        Activity pin = Launcher.awaitNext();
        // The first two wrong entries each bring a PIN error dialog, answered with OK; the third
        // brings the too-many-times dialog instead.
        for (int miss = 1; miss < 3; miss++) {
            Launcher.pressKeys(pin, "1111");
            answer("PIN", "OK");
        }
        Launcher.pressKeys(pin, "1111");
        Launcher.waitFor(() -> dialogSays("too many times"));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing that dialog clears the stored wallet_pin, and the next screen started is the
        // wallet screen, to sign in again.
        assertNull(helper.getConfig("wallet_pin"));
        assertEquals(CliqqWalletActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void payInStoreShowsTheNumberWithTheCurrentCode() throws Exception {
        Activity screen = signedIn("100");
        screen.findViewById(R.id.btn_payinstore).performClick();
        Activity pin = Launcher.awaitNext();
        Launcher.pressKeys(pin, "2468");
        Activity pay = Launcher.awaitNext();
        TextView code = pay.findViewById(R.id.tv_barcodeID);
        String key = wallets.wallets.get(ME).totpKey;
        // The pay code is the number without its leading 63, followed by the current TOTP. After
        // 31 s, beyond one 30 s interval, the shown code still equals the current TOTP, so the
        // screen updates it as time passes.
        Launcher.waitFor(() -> code.getText().toString().equals("9171234567" + new Totp(key).now()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("9171234567" + new Totp(key).now(), code.getText().toString());
    }

    @Test
    public void requestMoneyAsksTheOtherMember() throws Exception {
        wallet(FRIEND, "1111", "0");
        Activity screen = signedIn("0");
        screen.findViewById(R.id.btn_request).performClick();
        Activity request = Launcher.awaitNext();
        ((EditText) request.findViewById(R.id.et_mobileNumberValue)).setText("09181234567");
        ((EditText) request.findViewById(R.id.et_amountValue)).setText("150");
        ((EditText) request.findViewById(R.id.et_messageValue)).setText("lunch");
        request.findViewById(R.id.btn_send).performClick();
        Activity details = Launcher.awaitNext();

        Wallets.MoneyRequest asked = wallets.requests.get(0);
        assertEquals(FRIEND, asked.requesteeMobileNumber);
        assertEquals(new BigDecimal("150.00"), asked.amount);
        assertEquals("Juan Dela Cruz", asked.requesterName);
        assertEquals("PENDING", ((TextView) details.findViewById(R.id.tv_transaction_status)).getText().toString());
    }

    /** The wallet history screen with the history signed in and loaded. */
    private Activity history(Activity screen, int pending, int processed) throws Exception {
        screen.findViewById(R.id.btn_view_transactions).performClick();
        Activity history = Launcher.awaitNext();
        RecyclerView pendingList = history.findViewById(R.id.rv_list_pending);
        RecyclerView processedList = history.findViewById(R.id.rv_list_processed);
        // Polls the adapters until the pending and processed lists hold exactly the expected
        // counts.
        Launcher.waitFor(() -> pendingList.getAdapter().getItemCount() == pending && processedList.getAdapter().getItemCount() == processed);
        return history;
    }

    @Test
    public void theHistoryListsWhatMovedTheWallet() throws Exception {
        Activity screen = signedIn("100");
        // This debit is made on the server after sign-in, so seeing it shows the history is
        // fetched when the history screen opens.
        wallets.debit(ME, new BigDecimal("25"), "Bills payment");
        Activity history = history(screen, 0, 1);
        RecyclerView processed = history.findViewById(R.id.rv_list_processed);
        shadowOf(Looper.getMainLooper()).idle();
        // Children are read only after idling, so that the first row is bound.
        TextView row = processed.getChildAt(0).findViewById(R.id.tv_label);
        assertEquals("DEBIT", row.getText().toString());
    }

    /** A pending request from FRIEND to me, on the server. */
    private Wallets.MoneyRequest askedOfMe(String amount) {
        wallet(FRIEND, "1111", "0");
        // No status is set here; the tests read it after the member answers the request.
        Wallets.MoneyRequest asked = new Wallets.MoneyRequest();
        asked.requesterMobileNumber = FRIEND;
        asked.requesteeMobileNumber = ME;
        asked.amount = new BigDecimal(amount);
        wallets.requests.add(asked);
        return asked;
    }

    @Test
    public void acceptingARequestFromTheNotificationsPaysTheMemberWhoAsked() throws Exception {
        signedIn("500");
        Wallets.MoneyRequest asked = askedOfMe("150.00");
        Launcher.bindable(NotificationsService.class);
        Activity main = Launcher.open(new Intent(app, MainActivity.class));
        main.findViewById(R.id.tab_notifications).performClick();
        RecyclerView list = main.findViewById(R.id.recyclerview);
        // Each poll advances the main looper by 50 ms so the notifications list can load and bind,
        // until its first row is the money request.
        Launcher.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return list.getChildCount() > 0 && ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString().equals("REQUEST");
        });
        list.getChildAt(0).performClick();
        // Accepting asks for the passcode, and paying moves 150.00 from ME's 500.00 to FRIEND,
        // leaving 350.00.
        answer("requested", "ACCEPT");
        Activity pin = Launcher.awaitNext();
        Launcher.pressKeys(pin, "2468");
        Launcher.waitFor(pin::isFinishing);

        assertEquals("confirmed", asked.status);
        assertEquals(new BigDecimal("350.00"), wallets.balance(ME));
        assertEquals(new BigDecimal("150.00"), wallets.balance(FRIEND));
    }

    @Test
    public void rejectingARequestInTheHistoryMovesNoMoney() throws Exception {
        Activity screen = signedIn("500");
        Wallets.MoneyRequest asked = askedOfMe("150.00");
        Activity history = history(screen, 1, 0);
        RecyclerView pending = history.findViewById(R.id.rv_list_pending);
        shadowOf(Looper.getMainLooper()).idle();
        pending.getChildAt(0).performClick();
        // Rejecting also asks for the passcode but moves no money; the server marks the request
        // rejected.
        answer("requested", "REJECT");
        Activity pin = Launcher.awaitNext();
        Launcher.pressKeys(pin, "2468");
        Launcher.waitFor(pin::isFinishing);
        Launcher.back(pin, history);

        assertEquals("rejected", asked.status);
        assertEquals(new BigDecimal("500.00"), wallets.balance(ME));
        assertEquals(new BigDecimal("0.00"), wallets.balance(FRIEND));
    }

    @Test
    public void aScannedVoucherCodeIsRedeemedIntoTheWallet() throws Exception {
        wallets.vouchers.put("GIFT000000050", new BigDecimal("50.00"));
        Activity screen = signedIn("0");
        screen.findViewById(R.id.btn_loadwallet).performClick();
        Launcher.awaitNext().findViewById(R.id.btn_redeemPromo).performClick();
        Activity redeem = Launcher.awaitNext();
        redeem.findViewById(R.id.btn_qr).performClick();
        ScanWalletVoucherActivity scan = (ScanWalletVoucherActivity) Launcher.awaitNext();
        // The code is handed to the reader through its scanned callback. The 2.5 s of looper time
        // let the scan screen pass the code back and finish.
        scan.barcodeReader.scanned("GIFT000000050");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Launcher.back(scan, redeem);
        redeem.findViewById(R.id.btn_confirm).performClick();
        answer("₱50.00", "OK");

        assertEquals(new BigDecimal("50.00"), wallets.balance(ME));
        // The next screen started is told through its prev extra that it came from a voucher
        // redemption.
        assertEquals("voucher", Launcher.awaitNext().getIntent().getStringExtra("prev"));
    }

    @Test
    public void aVoucherCodeIsUsedOnce() throws Exception {
        wallets.vouchers.put("GIFT000000050", new BigDecimal("50.00"));
        signedIn("0");
        // The same code twice: the first redemption credits 50.00, the second is answered Invalid
        // Gift Code, and the balance stays at 50.00.
        for (String reply : new String[]{"₱50.00", "Invalid Gift Code"}) {
            Activity redeem = Launcher.open(new Intent(app, RedeemWalletVoucherActivity.class));
            ((EditText) redeem.findViewById(R.id.et_promoCode)).setText("GIFT000000050");
            redeem.findViewById(R.id.btn_confirm).performClick();
            answer(reply, "OK");
        }
        assertEquals(new BigDecimal("50.00"), wallets.balance(ME));
    }

    @Test
    public void aChangedPasscodeSignsInAgainAndPaysInStore() throws Exception {
        Activity wallet = signedIn("100");
        Launcher.bindable(NotificationsService.class);
        Activity main = Launcher.open(new Intent(app, MainActivity.class));
        main.findViewById(R.id.tab_account).performClick();
        Launcher.next().findViewById(R.id.btn_settings).performClick();
        Activity settings = Launcher.next();
        // Changing the passcode from the account settings first checks the current one. The tip
        // switching to the new-passcode subtitle shows it was accepted.
        settings.findViewById(R.id.layout_change_passcode).performClick();
        Activity pin = Launcher.next();
        TextView tip = pin.findViewById(R.id.tv_passTip);
        Launcher.pressKeys(pin, "2468");
        Launcher.waitFor(() -> tip.getText().toString().equals(pin.getString(R.string.wallet_change_pin_subtitle_new)));
        Launcher.pressKeys(pin, "1357");
        Launcher.pressKeys(pin, "1357");
        answer("Successfully changed", "OK");
        // The server holds the new passcode as soon as the change succeeds.
        assertEquals("1357", wallets.wallets.get(ME).passcode);
        Launcher.back(pin, settings);

        wallet.findViewById(R.id.btn_payinstore).performClick();
        Activity pay = Launcher.awaitNext();
        Launcher.pressKeys(pay, "1357");
        // The first entry of the new passcode brings a dialog asking for the passcode. After
        // Continue it is typed again, and the pay code appears with the current TOTP.
        answer("Enter your passcode", "Continue");
        Launcher.pressKeys(pay, "1357");
        TextView code = Launcher.awaitNext().findViewById(R.id.tv_barcodeID);
        Launcher.waitFor(() -> code.getText().toString().equals("9171234567" + new Totp(wallets.wallets.get(ME).totpKey).now()));
    }

    @Test
    public void aPasscodeResetByEmailIsSetAnewInTheWallet() throws Exception {
        wallet(ME, "2468", "0");
        Launcher.open(new Intent(app, CliqqWalletActivity.class));
        Activity signIn = Launcher.awaitNext();
        signIn.findViewById(R.id.btn_resetPin).performClick();
        // The reset offers to send to the local account's email. Once sent, the app returns to the
        // main screen and the server's passcode is cleared.
        answer("juan@example.com", "Yes");
        answer("Successfully sent", "OK");
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(wallets.wallets.get(ME).passcode);

        Launcher.open(new Intent(app, CliqqWalletActivity.class));
        Activity reset = Launcher.awaitNext();
        // With the passcode cleared, opening the wallet asks for a new one, typed twice as when
        // registering.
        assertEquals("reset passcode", reset.getIntent().getStringExtra("toDo"));
        Launcher.pressKeys(reset, "1357");
        Launcher.pressKeys(reset, "1357");
        answer("Successfully reset", "OK");
        assertEquals("1357", wallets.wallets.get(ME).passcode);
    }

    @Test
    public void moneyTransferOpensAfterThePasscode() throws Exception {
        wallet(ME, "2468", "0");
        Activity main = Launcher.open(new Intent(app, MainActivity.class));
        // The home tab lays out its buttons anew once the version check answers; a tap before that
        // is answered to the card it replaces.
        Launcher.waitFor(() -> CacheManager.get("app_version_checked") != null);
        main.findViewById(R.id.btn_pera_padala).performClick();
        Activity pin = Launcher.awaitNext();
        answer("Enter your passcode", "Continue");
        Launcher.pressKeys(pin, "2468");
        Launcher.waitFor(() -> helper.getConfig("wallet_totp_key") != null);
        // Ten seconds of looper time let the money transfer page open once the key is stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("PERA_PADALA", Launcher.awaitNext().getIntent().getStringExtra("urlPath"));
    }

    @Test
    public void theCodeIsTheTotpOfTheKeyAtTheServersTime() {
        // RFC 6238's SHA-1 key ("12345678901234567890" in base32), 45 s after the epoch: interval 1.
        CacheManager.put("server_time_difference", String.valueOf(45 - System.currentTimeMillis() / 1000));
        // server_time_difference is a number of seconds added to the device clock, so now()
        // computes the code as at 45 s whatever the real time of the run.
        assertEquals("287082", new Totp("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ").now());
    }
}
