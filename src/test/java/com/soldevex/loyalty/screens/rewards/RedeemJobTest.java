package com.soldevex.loyalty.screens.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.R;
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
        rewards.catalog.put("COFFEE", new server.Rewards.Offer("COFFEE", "Iced coffee", "pts", "120"));
        Activity hub = hub();
        assertTrue(hub instanceof CliqqRewardsActivity);
        hub.findViewById(R.id.iv_rewardsCatalog).performClick();
        Activity catalog = next();
        idle(2500);
        row(catalog.findViewById(R.id.rv_offers), "Iced coffee").performClick();

        Activity details = next();
        assertTrue(details instanceof RewardsDetailsActivity);
        details.findViewById(R.id.btn_redeem).performClick();
        Activity redeem = next();
        redeem.findViewById(R.id.btn_confirm).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Launcher.waitFor(() -> dialogSays("You redeemed"));
        press(DialogInterface.BUTTON_POSITIVE);
        Launcher.waitFor(redeem::isFinishing);

        assertEquals(new BigDecimal("380"), member.totalPoints);
        assertEquals("COFFEE", rewards.held(ME).get(0).code);
        assertEquals(0, new BigDecimal("380").compareTo(Rewards.getTotalPoints(((RedeemRewardActivity) redeem).getHelper())));
    }
}
