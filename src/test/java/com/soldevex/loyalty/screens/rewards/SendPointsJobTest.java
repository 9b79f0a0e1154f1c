/*
 * Tests the send-points screen. One test moves brand e-Stamps to the friend and checks both server
 * accounts and the balance stored on the phone. The other checks the form's refusals: a short
 * number, an amount above the balance, and a zero amount. Both share the MemberScreens setup with
 * the rewards tests.
 */
package com.soldevex.loyalty.screens.rewards;

import static com.soldevex.loyalty.Launcher.dialogSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.Models.facade.Rewards;
import com.soldevex.loyalty.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import server.State;

/** Sending points or e-Stamps to another member's number. */
@RunWith(RobolectricTestRunner.class)
public class SendPointsJobTest extends MemberScreens {

    private static void fill(Activity screen, String number, String amount) {
        ((EditText) screen.findViewById(R.id.et_mobileNumberValue)).setText(number);
        ((EditText) screen.findViewById(R.id.et_amountValue)).setText(amount);
    }

    @Test
    public void eStampsSentReachTheFriendAndLeaveTheBalance() throws Exception {
        // Gives the member 10 Cola e-Stamps on the server before the hub loads, so the app reads
        // that balance, and sending 4 leaves 6.
        State.Count.of(member.brandPoints, "Cola").count = new BigDecimal("10");
        Activity hub = hub();
        hub.findViewById(R.id.iv_sendPoints).performClick();
        Activity send = Launcher.awaitNext();
        ((Spinner) send.findViewById(R.id.sp_pointTypeValue)).setSelection(1);
        idle(100);
        fill(send, "0918 111 2222", "4");
        send.findViewById(R.id.btn_send).performClick();
        confirmBreakdown(send);
        Launcher.waitFor(() -> dialogSays("Successfully transferred 4 Cola"));
        press(DialogInterface.BUTTON_POSITIVE);
        Launcher.waitFor(send::isFinishing);

        // The server moves exactly the 4 sent (10 - 4 = 6 for the member, 4 for the friend), and
        // the app's stored Cola balance matches 6 at any scale.
        assertEquals(new BigDecimal("6"), State.Count.of(member.brandPoints, "Cola").count);
        assertEquals(new BigDecimal("4"), State.Count.of(friend.brandPoints, "Cola").count);
        assertEquals(0, new BigDecimal("6").compareTo(Rewards.getMyBalance(helper(), "Cola")));
    }

    @Test
    public void aSendNeedsAValidNumberAndPointsWithinTheBalance() throws Exception {
        helper();
        Activity send = Launcher.open(new Intent(app, SendPointsActivity.class));
        fill(send, "0918 111", "50");
        send.findViewById(R.id.btn_send).performClick();
        assertTrue(dialogSays("Invalid mobile number."));

        // An amount one above the 500-point balance is refused with a dialog, and no send happens.
        fill(send, "0918 111 2222", "501");
        send.findViewById(R.id.btn_send).performClick();
        assertTrue(dialogSays("You need 501.00 more points"));

        // Zero is never accepted into the field: the text stays empty and Send stays disabled.
        // After all three attempts the server balance is still 500.
        fill(send, "0918 111 2222", "0");
        assertEquals("", ((EditText) send.findViewById(R.id.et_amountValue)).getText().toString());
        assertFalse(send.findViewById(R.id.btn_send).isEnabled());
        assertEquals(new BigDecimal("500"), member.totalPoints);
    }
}
