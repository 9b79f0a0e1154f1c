package com.soldevex.loyalty.screens.rewards;

import static com.soldevex.loyalty.Launcher.dialogSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.rewards.list.MyRewardsCardsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Map;

import server.State;

/** The member's e-Stamps, raffle entries and rewards cards, and adding a card. */
@RunWith(RobolectricTestRunner.class)
public class ListsJobTest extends MemberScreens {

    /**
     * Reads the row's subtitle, which holds the count for each e-Stamp or raffle row.
     */
    private static String subtitle(View row) {
        return ((TextView) row.findViewById(R.id.tv_subtitle)).getText().toString();
    }

    /** The cards screen, once its refresh is done. */
    private Activity cards() throws Exception {
        Activity cards = Launcher.open(new Intent(app, MyRewardsCardsActivity.class));
        // The cards screen has finished its refresh once the loading indicator is gone.
        Launcher.waitFor(() -> cards.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        return cards;
    }

    /** Types the number in the cards screen's last row and adds it. */
    private static void addCard(Activity cards, String number) {
        ViewGroup rows = cards.findViewById(R.id.layout_reward_cards);
        // Child 1 of the last row is treated as the field where a new card number goes.
        ViewGroup last = (ViewGroup) rows.getChildAt(rows.getChildCount() - 1);
        ((EditText) last.getChildAt(1)).setText(number);
        cards.findViewById(R.id.btn_update).performClick();
    }

    @Test
    public void stampsRafflesAndCardsAreListedAndACardIsAdded() throws Exception {
        // Ten Cola e-Stamps on the server are shown as "10.00".
        State.Count.of(member.brandPoints, "Cola").count = new BigDecimal("10");
        State.Count.of(member.raffleEntries, "Grand raffle").count = new BigDecimal("2");
        rewards.issuedCards.put("1234567890123", new BigDecimal("75"));
        Activity hub = hub();
        hub.findViewById(R.id.iv_stamps).performClick();
        Activity stamps = Launcher.awaitNext();
        assertEquals("10.00", subtitle(row(stamps.findViewById(R.id.rv_brand_points), "Cola e-Stamps")));
        State.Count.of(member.brandPoints, "Cola").count = new BigDecimal("12");
        ((SwipeRefreshLayout.OnRefreshListener) stamps).onRefresh();
        Launcher.waitFor(() -> {
            try {
                return subtitle(row(stamps.findViewById(R.id.rv_brand_points), "Cola e-Stamps")).equals("12.00");
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });

        hub.findViewById(R.id.iv_raffle).performClick();
        Activity raffles = Launcher.awaitNext();
        assertEquals("2", subtitle(row(raffles.findViewById(R.id.rv_raffle_tickets), "Grand raffle")));

        Activity cards = cards();
        addCard(cards, "1234567890123");
        Launcher.waitFor(() -> dialogSays("Card 1234567890123 is successfully added"));
        // Index 1 is the new card; index 0 is the card the member got at setup.
        assertEquals(Map.of("1234567890123", new BigDecimal("75")), member.cards.get(1));
        // The member's two cards plus the entry row make three rows.
        assertEquals(3, ((ViewGroup) cards.findViewById(R.id.layout_reward_cards)).getChildCount());
    }

    @Test
    public void aCardMustBeGivenIssuedAndNotAnotherMembers() throws Exception {
        rewards.issuedCards.put("1234567890123", new BigDecimal("75"));
        // The card was issued, but the friend already holds it.
        friend.cards.add(Map.of("1234567890123", new BigDecimal("75")));
        helper();
        Activity cards = cards();
        addCard(cards, "");
        // An empty number is rejected right away, with no waiting, so no server call is needed to
        // show this dialog.
        assertTrue(dialogSays("Please enter your card number."));
        addCard(cards, "9999999999999");
        Launcher.waitFor(() -> dialogSays("The card number you entered is not valid."));
        addCard(cards, "1234567890123");
        Launcher.waitFor(() -> dialogSays("CARD IS ALREADY ACTIVATED BY ANOTHER USER"));
        // None of the three attempts added a card, so only the setup card remains.
        assertEquals(1, member.cards.size());
    }
}
