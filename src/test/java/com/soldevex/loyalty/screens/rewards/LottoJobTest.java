package com.soldevex.loyalty.screens.rewards;

import static com.soldevex.loyalty.Launcher.dialogSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.rewards.lotto.AccountLottoEntries;
import com.soldevex.loyalty.screens.rewards.lotto.CreateNewLottoEntry;
import com.soldevex.loyalty.screens.rewards.lotto.VerifyNewLottoEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;

/** A lotto entry: the numbers picked on the board, checked, submitted and kept. */
@RunWith(RobolectricTestRunner.class)
public class LottoJobTest extends MemberScreens {

    private static server.Rewards.Offer lotto() {
        // The member's 500 points drop to 450 after one entry, which matches the "50" given here.
        server.Rewards.Offer lotto = new server.Rewards.Offer("LUCKY3", "Lucky 3", "lotto", "50");
        lotto.pointTypeName = "Points";
        lotto.lottoType = "POINTS";
        lotto.numbersToSelect = "3";
        return lotto;
    }

    private static void pick(Activity board, int... numbers) {
        for (int number : numbers) {
            // The board's buttons are tagged with their Integer number, and findViewWithTag
            // matches the boxed int by equals.
            board.findViewById(R.id.layout_for_buttons).findViewWithTag(number).performClick();
        }
    }

    @Test
    public void anEntryPickedFromTheCatalogIsKept() throws Exception {
        rewards.catalog.put("LUCKY3", lotto());
        hub().findViewById(R.id.iv_rewardsCatalog).performClick();
        Activity catalog = Launcher.awaitNext();
        // Lets the catalogue's pending main-thread work run before the row is looked for.
        idle(2500);
        row(catalog.findViewById(R.id.rv_offers), "Lucky 3").performClick();
        Activity details = Launcher.awaitNext();
        details.findViewById(R.id.btn_play_now).performClick();
        Activity board = Launcher.awaitNext();
        pick(board, 7, 14, 21);
        board.findViewById(R.id.btn_submit).performClick();
        Activity verify = Launcher.awaitNext();
        assertTrue(verify instanceof VerifyNewLottoEntry);
        verify.findViewById(R.id.btn_submit).performClick();
        Launcher.waitFor(() -> dialogSays("Your lucky numbers 7, 14, 21 are in"));
        press(DialogInterface.BUTTON_POSITIVE);

        // The server keeps the entry as a compact list of the picked numbers in the order they
        // were picked.
        assertEquals("[7,14,21]", rewards.lotto.get(ME).get(0).lottoEntry);
        assertEquals(new BigDecimal("450"), member.totalPoints);
        Activity opened;
        // Skips any screens started along the way until the entries list opens.
        do {
            opened = Launcher.awaitNext();
        } while (!(opened instanceof AccountLottoEntries));
        Activity entries = opened;
        Launcher.waitFor(() -> {
            ArrayList<View> found = new ArrayList<>();
            // The entry counts as listed once some view in the list shows "14".
            entries.findViewById(R.id.layout_account_lotto).findViewsWithText(found, "14", View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
    }

    @Test
    public void anEntryHasExactlyTheNumbersToSelect() throws Exception {
        Offer offer = new Offer();
        offer.setCode("LUCKY3");
        offer.setNumberToSelect("3");
        Activity board = Launcher.open(new Intent(app, CreateNewLottoEntry.class).putExtra("data", offer).putExtra("numberOfButtons", 25));
        // Two picks when three are required: the board shows a dialog and starts nothing.
        pick(board, 3, 9);
        board.findViewById(R.id.btn_submit).performClick();
        assertTrue(dialogSays("Must choose 3 numbers to complete this entry."));
        assertNull(shadowOf(app).getNextStartedActivity());

        pick(board, 12, 25);
        board.findViewById(R.id.btn_submit).performClick();
        Intent verify = shadowOf(app).getNextStartedActivity();
        // The extra pick is not taken: picking 3, 9, 12 and then 25 gives the entries 3, 9 and 12.
        assertEquals(new ArrayList<>(java.util.List.of(3, 9, 12)), verify.getSerializableExtra("entries"));
    }
}
