/*
 * Drives the rewards screens end to end under Robolectric: each test puts offers in the server's
 * rewards catalogue, walks from the hub or a details screen through the redeem or gift form,
 * answers the dialogs, and then checks the member's points and held rewards on the server and the
 * points stored on the phone. The fields and helpers not declared here (rewards, member, hub, row,
 * press, idle, helper, stored, app, ME, FRIEND) are inherited from MemberScreens. Every click that
 * starts a screen is followed by a Launcher call that waits for that screen before it is touched.
 */
package com.soldevex.loyalty.screens.rewards;

import static com.soldevex.loyalty.Launcher.dialogSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;


import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.facade.Rewards;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

/** The rewards hub, the catalogue, and redeeming a reward or giving it as a gift. */
@RunWith(RobolectricTestRunner.class)
public class RedeemJobTest extends MemberScreens {

    @Test
    public void aRewardFromTheCatalogIsRedeemedWithItsPoints() throws Exception {
        // The offer costs 120 points of type pts. The member starts with 500, the total the
        // send-points test still finds untouched, so a redeem leaves 500 - 120 = 380.
        rewards.catalog.put("COFFEE", new server.Rewards.Offer("COFFEE", "Iced coffee", "pts", "120"));
        Activity hub = hub();
        assertTrue(hub instanceof CliqqRewardsActivity);
        hub.findViewById(R.id.iv_rewardsCatalog).performClick();
        Activity catalog = Launcher.awaitNext();
        // Gives the catalogue time to fill its list before the row is looked up by its title.
        idle(2500);
        row(catalog.findViewById(R.id.rv_offers), "Iced coffee").performClick();

        Activity details = Launcher.awaitNext();
        assertTrue(details instanceof RewardsDetailsActivity);
        details.findViewById(R.id.btn_redeem).performClick();
        Activity redeem = Launcher.awaitNext();
        redeem.findViewById(R.id.btn_confirm).performClick();
        // The first positive press accepts the confirmation. The second, once the success message
        // shows, dismisses it, and only after that does the redeem screen finish.
        press(DialogInterface.BUTTON_POSITIVE);
        Launcher.waitFor(() -> dialogSays("You redeemed"));
        press(DialogInterface.BUTTON_POSITIVE);
        Launcher.waitFor(redeem::isFinishing);

        // Three views of one balance: the server's member record, the reward now held on the
        // server, and the total the app stored locally. compareTo is used on the local value so
        // that a different scale, such as 380.00, still matches.
        assertEquals(new BigDecimal("380"), member.totalPoints);
        assertEquals("COFFEE", rewards.held(ME).get(0).code);
        assertEquals(0, new BigDecimal("380").compareTo(Rewards.getTotalPoints(helper())));
    }

    @Test
    public void aRewardGivenAsAGiftReachesTheFriend() throws Exception {
        rewards.catalog.put("COFFEE", new server.Rewards.Offer("COFFEE", "Iced coffee", "pts", "120"));
        // Contacts access is granted beforehand, so no permission request comes between the clicks
        // of the gift flow.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Starts from the stored offer's details screen and taps Gift, without going through the
        // hub and catalogue.
        Activity gift = details(catalogOffer("COFFEE"), R.id.btn_gift);
        ((EditText) gift.findViewById(R.id.et_mobileNumberValue)).setText("0918 111 2222");
        ((EditText) gift.findViewById(R.id.et_messageValue)).setText("Enjoy!");
        gift.findViewById(R.id.btn_confirm).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Launcher.waitFor(() -> dialogSays("You gave"));

        // A gift costs the giver the same 120 points (500 - 120 = 380). The server files the
        // reward under the friend's number, with the sender and the message attached.
        assertEquals(new BigDecimal("380"), member.totalPoints);
        server.Rewards.Held received = rewards.held(FRIEND).get(0);
        assertEquals("COFFEE", received.code);
        assertEquals(ME, received.sender);
        assertEquals("Enjoy!", received.message);
    }

    @Test
    public void aRewardNeedsItsPointsAndAPromoRewardItsCode() throws Exception {
        // The 900-point TV is beyond the 500-point balance, so redeeming it is refused with a
        // shortfall of 900 - 500 = 400.00. The promo reward costs nothing but needs a code that
        // maps to its reward code.
        rewards.catalog.put("TV", new server.Rewards.Offer("TV", "Television", "pts", "900"));
        rewards.catalog.put("FRIES", new server.Rewards.Offer("FRIES", "Fries", "promo", "0"));
        rewards.promoCodes.put("FREEFRIES", "FRIES");
        Offer tv = catalogOffer("TV");
        Launcher.open(new Intent(app, RewardsDetailsActivity.class).putExtra("reward", tv)).findViewById(R.id.btn_redeem).performClick();
        assertTrue(dialogSays("You need 400.00 more points"));
        // No screen was started, so the refusal stays on the details screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        Activity redeem = details(catalogOffer("FRIES"), R.id.btn_redeem);
        redeem.findViewById(R.id.btn_confirm).performClick();
        // Confirming with no code entered only prompts for one.
        assertTrue(dialogSays("promo code"));
        ((EditText) redeem.findViewById(R.id.et_promoCode)).setText("FREEFRIES");
        redeem.findViewById(R.id.btn_confirm).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Launcher.waitFor(() -> dialogSays("You redeemed"));
        assertEquals("FRIES", rewards.held(ME).get(0).code);
        // The code is used up on redemption, which leaves the server's map of promo codes empty.
        assertTrue(rewards.promoCodes.isEmpty());
    }

    /** The offer as the app stored it from the catalogue the home screen loads after logging in. */
    private Offer catalogOffer(String code) throws Exception {
        // A one-element array lets the lambda hand back the offer it found, since a lambda can
        // only capture effectively final locals.
        Offer[] offer = new Offer[1];
        // Polls until the offer with this code appears in the local database, because the
        // catalogue is stored only after the home screen's load finishes.
        Launcher.waitFor(() -> (offer[0] = stored(Offer.class, code)) != null);
        return offer[0];
    }

    /** The screen a button of the reward's details opens. */
    private Activity details(Offer offer, int button) throws Exception {
        Launcher.open(new Intent(app, RewardsDetailsActivity.class).putExtra("reward", offer)).findViewById(button).performClick();
        return Launcher.awaitNext();
    }
}
