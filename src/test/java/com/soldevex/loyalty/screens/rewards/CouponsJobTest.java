package com.soldevex.loyalty.screens.rewards;

import static com.soldevex.loyalty.Launcher.dialogSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.coupons.CouponsDetailsActivity;
import com.soldevex.loyalty.service.NotificationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.function.Predicate;

import server.State;

/**
 * A coupon the server gives the member, opened from its notification: saved to the wallet, then
 * used; its barcode is good at the store for 15 minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponsJobTest extends MemberScreens {

    @Test
    public void aCouponReceivedIsSavedThenUsedAndShowsItsBarcodeForFifteenMinutes() throws Exception {
        // Registers the BOGO offer so that giveCoupon can hand it to the member. The returned Held
        // carries the reference number and the status that the server updates.
        rewards.coupons.put("BOGO", new server.Rewards.Offer("BOGO", "Buy one, take one", null, null));
        server.Rewards.Held coupon = rewards.giveCoupon(member, "BOGO");
        // Registers NotificationsService with Launcher as bindable before logging in.
        Launcher.bindable(NotificationsService.class);
        helper();
        // The notifications the home screen loads after logging in hold the coupon; the tab is
        // tapped once they are in, as a tap while they load starts the load anew.
        Launcher.waitFor(() -> stored(AccountOffer.class, coupon.referenceNumber) != null);
        // The first visit accepts the row in any state.
        Activity save = fromNotification(coupon.referenceNumber, stored -> true);
        save.findViewById(R.id.btn_useCoupon).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Launcher.waitFor(() -> dialogSays("successfully saved"));
        assertEquals("Unused", coupon.status);

        // The second visit waits until the refreshed row reads Unused, so the screen offers USE
        // COUPON instead of saving.
        Activity use = fromNotification(coupon.referenceNumber, stored -> stored.getStatus() == AccountOffer.Status.Unused);
        Button button = use.findViewById(R.id.btn_useCoupon);
        assertEquals("USE COUPON", button.getText().toString());
        button.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Launcher.waitFor(() -> use.findViewById(R.id.card_barcode).getVisibility() == View.VISIBLE);
        assertEquals("Used", coupon.status);
        long left = stored(AccountOffer.class, coupon.referenceNumber).getDateExpired().getTime() - System.currentTimeMillis();
        // The stored expiry falls between 14 and 15 minutes after the coupon was used, with up to
        // a minute allowed for the steps in between.
        assertTrue(left > 14 * 60_000 && left <= 15 * 60_000);
        assertEquals("BOGO", ((CouponsDetailsActivity) use).getBarcodeData());

        // Fifteen minutes on, the server has the coupon expired: no barcode and no button.
        coupon.dateExpired = State.date(new Date(System.currentTimeMillis() - 60_000));
        // Waits until the stored row reports itself as expired before the screen is checked.
        Activity past = fromNotification(coupon.referenceNumber, AccountOffer::isExpired);
        assertEquals(View.GONE, past.findViewById(R.id.card_barcode).getVisibility());
        assertEquals(View.GONE, past.findViewById(R.id.btn_useCoupon).getVisibility());
    }

    /**
     * Taps the notifications tab, waits for its refresh to store the coupon as the server has it,
     * then opens the coupon from its notification.
     */
    private Activity fromNotification(String reference, Predicate<AccountOffer> asOnServer) throws Exception {
        main.findViewById(R.id.tab_notifications).performClick();
        // Each refresh writes the server's version of the coupon, so polling the predicate waits
        // for that write, not just for any row.
        Launcher.waitFor(() -> stored(AccountOffer.class, reference) != null && asOnServer.test(stored(AccountOffer.class, reference)));
        // The notification row's title puts "Received" before the offer's name.
        row(main.findViewById(R.id.recyclerview), "Received Buy one, take one").performClick();
        return Launcher.awaitNext();
    }
}
