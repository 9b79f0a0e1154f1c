/*
 * Tests converting loyalty points to wallet pesos at the rate from the catalogue's peso offer,
 * which is 10 points for each peso. One test opens the converter from the catalogue and checks
 * both balances on the server. The other opens it with only 25 points to show that the amount is
 * capped at what the points cover and that a wallet which is not active leads to wallet
 * activation. tap sends a press and release with no time in between, so each call counts as a
 * single step on the add button.
 */
package com.soldevex.loyalty.screens.rewards;

import static com.soldevex.loyalty.Launcher.dialogSays;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.wallet.CliqqWalletActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

/** Points converted to wallet pesos at the rate of the catalogue's "Peso" offer. */
@RunWith(RobolectricTestRunner.class)
public class PointsToPesoJobTest extends MemberScreens {

    private static void tap(View button) {
        // Both events share one moment and the clock does not advance, which unlike a hold gives
        // exactly one press.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static String text(Activity screen, int id) {
        // Assumes the view is present. Unlike OpenPointsJobTest's text, there is no fallback here.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void pointsConvertedFromTheCatalogReachTheWallet() throws Exception {
        rewards.catalog.put("P2P", new server.Rewards.Offer("P2P", "Points to Peso", "peso", "10"));
        member.wallet = new BigDecimal("100");
        hub().findViewById(R.id.iv_rewardsCatalog).performClick();
        Activity catalog = Launcher.awaitNext();
        idle(2500);
        row(catalog.findViewById(R.id.rv_offers), "Points to Peso").performClick();
        Activity convert = Launcher.awaitNext();
        // The screen has loaded the rate once it shows 10 points.
        Launcher.waitFor(() -> text(convert, R.id.tv_purchasePoints).equals("10"));
        tap(convert.findViewById(R.id.btn_addPts));
        // One tap gives 2.00 pesos for 20 points, so the member goes from 500 to 480 points and
        // the wallet from 100 to 102.
        assertEquals("2.00", text(convert, R.id.tv_purchasePeso));
        convert.findViewById(R.id.btn_convert).performClick();
        confirmBreakdown(convert);
        Launcher.waitFor(() -> dialogSays("You successfully converted 20  points into 2 Wallet credits"));

        assertEquals(new BigDecimal("480"), member.totalPoints);
        assertEquals(new BigDecimal("102"), member.wallet);
    }

    @Test
    public void theAmountStaysWithinTheBalanceAndAnInactiveWalletIsActivatedFirst() throws Exception {
        rewards.catalog.put("P2P", new server.Rewards.Offer("P2P", "Points to Peso", "peso", "10"));
        // With 25 points at 10 each, the most they cover is 2 pesos. So three taps still leave
        // 2.00.
        member.totalPoints = new BigDecimal("25");
        helper();
        Activity convert = Launcher.open(new Intent(app, PointsToPesoActivity.class));
        Launcher.waitFor(() -> text(convert, R.id.tv_purchasePoints).equals("10"));
        for (int i = 0; i < 3; i++) {
            tap(convert.findViewById(R.id.btn_addPts));
        }
        assertEquals("2.00", text(convert, R.id.tv_purchasePeso));

        convert.findViewById(R.id.btn_convert).performClick();
        confirmBreakdown(convert);
        // This test gives the member no wallet, and after confirming the app asks for the wallet
        // to be activated.
        Launcher.waitFor(() -> dialogSays("activate"));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent wallet = shadowOf(app).getNextStartedActivity();
        assertEquals(CliqqWalletActivity.class.getName(), wallet.getComponent().getClassName());
        // The wallet screen is told it was opened from points to peso.
        assertEquals("points_to_peso", wallet.getStringExtra("prev"));
        // No points are taken while the wallet is still not active.
        assertEquals(new BigDecimal("25"), member.totalPoints);
    }
}
