package com.soldevex.loyalty.screens.rewards;

import static com.soldevex.loyalty.Launcher.dialogSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.coupons.CouponsDetailsActivity;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** A coupon saved to the wallet, then used: its barcode is good at the store for 15 minutes. */
@RunWith(RobolectricTestRunner.class)
public class CouponsJobTest extends MemberScreens {

    @Test
    public void aCouponSavedIsUsedAndShowsItsBarcode() throws Exception {
        rewards.coupons.put("BOGO", new server.Rewards.Offer("BOGO", "Buy one, take one", null, null));
        helper();
        Offer coupon = new Offer();
        coupon.setCode("BOGO");
        coupon.setTitle("Buy one, take one");
        Activity save = Launcher.open(new Intent(app, CouponsDetailsActivity.class).putExtra("coupon", coupon));
        save.findViewById(R.id.btn_useCoupon).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Launcher.waitFor(() -> dialogSays("successfully saved"));
        assertEquals("Unused", rewards.held(ME).get(0).status);

        // The wallet's coupons, as the app's account offers loader stores them.
        CliqqAPI.getInstance(app).getAccountCoupons(response -> {
            try {
                response.createOrUpdate(helper());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, null);
        String reference = rewards.held(ME).get(0).referenceNumber;
        Launcher.waitFor(() -> stored(AccountOffer.class, reference) != null);
        Activity use = Launcher.open(new Intent(app, CouponsDetailsActivity.class).putExtra("account_offer", stored(AccountOffer.class, reference)));
        Button button = use.findViewById(R.id.btn_useCoupon);
        assertEquals("USE COUPON", button.getText().toString());
        button.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Launcher.waitFor(() -> use.findViewById(R.id.card_barcode).getVisibility() == View.VISIBLE);

        assertEquals("Used", rewards.held(ME).get(0).status);
        long left = stored(AccountOffer.class, reference).getDateExpired().getTime() - System.currentTimeMillis();
        assertTrue(left > 14 * 60_000 && left <= 15 * 60_000);
        assertEquals("BOGO", ((CouponsDetailsActivity) use).getBarcodeData());
    }

    @Test
    public void aUsedCouponPastItsFifteenMinutesShowsNoBarcode() throws Exception {
        Offer coupon = new Offer();
        coupon.setCode("BOGO");
        AccountOffer used = new AccountOffer();
        used.setReferenceNumber("1");
        used.setOffer(coupon);
        used.setStatus("Used");
        used.setDateExpired(new Date(System.currentTimeMillis() - 60_000));
        Activity screen = Launcher.open(new Intent(app, CouponsDetailsActivity.class).putExtra("account_offer", used));
        assertEquals(View.GONE, screen.findViewById(R.id.card_barcode).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_useCoupon).getVisibility());

        used.setDateExpired(new Date(System.currentTimeMillis() + 60_000));
        screen = Launcher.open(new Intent(app, CouponsDetailsActivity.class).putExtra("account_offer", used));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.card_barcode).getVisibility());
    }
}
