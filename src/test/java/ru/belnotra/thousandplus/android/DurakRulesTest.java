/*
 * Checks the Durak move rules through DurakTable. Each test lays out a position with arrange. It
 * then either asks the screen controller which home would take a card, or plays on with taps and
 * round dialogs and checks the status, the piles and the dialogs. Card ids are rank * 10 + suit,
 * with hearts (4) as trumps, so 144 is the ace of hearts.
 */
package ru.belnotra.thousandplus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;

/**
 * The rules the jobs rest on, in positions laid out on the table opened from the game list.
 */
@RunWith(RobolectricTestRunner.class)
public class DurakRulesTest {

	/** The home that takes the card when the user taps it, or 0 when none does. */
	private static int takes(DurakTable t, int cardId) {
		// After the call, takes reads the home id from the blank target. A null list from
		// getCardsAvailableForMove means no home takes the card, and takes returns 0.
		Card target = new Card();
		List<Card> cards = t.gsc.getCardsAvailableForMove(t.card(cardId), target);
		return cards == null ? 0 : target.getWhose();
	}

	/**
	 * Gives the cards one at a time through give, so each card leaves whichever pile held it.
	 */
	private static void lay(DurakTable t, Smart home, int... ids) {
		for (int id : ids) t.give(home, Arrays.asList(t.card(id)));
	}

	@Test
	public void attackAndDefenceFollowTheRules() {
		DurakTable t = DurakTable.open(2, 0);
		int attack = t.home().getId();
		int defence = t.defence().getId();
		// Player 1 attacks player 2 with a deck left. On an empty table any card of the attacker's
		// goes to the attack home, but 61 lies in the defender's hand and is refused.
		t.arrange(true, 1, 2, new int[] {91, 103, 92, 72, 114, 144}, new int[] {61, 71, 81, 131, 122});
		assertEquals(attack, takes(t, 72));
		assertEquals(0, takes(t, 61));

		// The 9 of spades is beaten by the 10 of spades, so only a 9 or a 10 may be added, and 72
		// is refused.
		lay(t, t.home(), 91);
		lay(t, t.defence(), 101);
		assertEquals(attack, takes(t, 103));
		assertEquals(attack, takes(t, 92));
		assertEquals(0, takes(t, 72));
		// The defender keeps one card (122) and 104 stands unbeaten, so a further 9 is refused.
		t.give(t.trash(), Arrays.asList(t.card(61), t.card(71), t.card(81), t.card(131)));
		lay(t, t.home(), 104);
		assertEquals(0, takes(t, 92));
		// Six attack cards lie on an empty defence, and a matching 62 is still refused although
		// the defender holds seven cards.
		t.arrange(true, 1, 2, new int[] {62}, new int[] {71, 72, 73, 74, 81, 82, 83});
		lay(t, t.home(), 61, 101, 102, 103, 104, 111);
		assertEquals(0, takes(t, 62));

		// Player 1 now defends against 81. Only a higher spade (91) or a trump (64) beats it; 71
		// is lower and 83 is off suit.
		t.arrange(true, 1, 1, new int[] {91, 71, 83, 64, 74, 94, 134}, new int[] {61, 131, 122});
		t.status().playerIdBeginDrawing = 2;
		lay(t, t.home(), 81);
		assertEquals(defence, takes(t, 91));
		assertEquals(0, takes(t, 71));
		assertEquals(0, takes(t, 83));
		assertEquals(defence, takes(t, 64));
		// Once 81 is beaten, no attack card stands open, so even 94 has nothing to go on.
		lay(t, t.defence(), 64);
		assertEquals(0, takes(t, 94));
		// The trump 84 is beaten only by a higher trump, so 74 is refused and 94 is taken.
		lay(t, t.home(), 84);
		assertEquals(0, takes(t, 74));
		assertEquals(defence, takes(t, 94));
		// Once the move passes to player 2, even a card that would beat is refused.
		t.status().playerIdMove = 2;
		assertEquals(0, takes(t, 94));
	}

	@Test
	public void theDefenderWhoBeatsAttacksNextAndTheTrashKeepsTheTable() {
		DurakTable t = DurakTable.open(2, 0);
		// Player 2 attacks with low cards against six high trumps. The loop records each card the
		// attacker lays and beats it until the round dialog shows.
		t.arrange(true, 2, 1, new int[] {144, 134, 124, 114, 104, 94}, new int[] {61, 71, 62, 72, 63, 73});
		t.gm().startNextFaze(-1);
		t.waitInput();
		List<Card> table = new java.util.ArrayList<Card>();
		while (!t.roundDialog()) {
			table.add(t.home().getLastCard());
			t.tap(t.legal());
			t.waitInput();
		}
		assertEquals("Отбился. Бито.", ((TextView) t.activity.findViewById(R.id.bodyText)).getText());
		// The defence cards join the recorded attack cards, so after OK the trash holds the whole
		// table. The defender who beat leads the next round, and both hands refill to six from the
		// deck.
		table.addAll(t.defence().getCards());
		t.okRound();
		t.waitInput();
		assertTrue(t.trash().getCards().containsAll(table));
		assertEquals(1, t.status().playerIdBeginRound);
		assertEquals(2, t.status().playerIdStruggle);
		assertEquals(6, t.hand().size());
		assertEquals(6, t.smart(2).getCardsSize());
	}

	@Test
	public void afterATakeTheNextPlayerWithCardsAttacks() {
		DurakTable t = DurakTable.open(3, 0);
		// Three players with no deck, and player 3 holds nothing. After player 2 takes 144, player
		// 1 leads the next round.
		t.arrange(false, 1, 2, new int[] {144, 63}, new int[] {71, 81}, new int[0]);
		t.tap(t.card(144));
		t.waitInput();
		assertEquals("Берёт карты.", ((TextView) t.activity.findViewById(R.id.bodyText)).getText());
		t.okRound();
		t.waitInput();
		assertTrue(t.smart(2).getCards().contains(t.card(144)));
		assertEquals(1, t.status().playerIdBeginRound);
		assertEquals(2, t.status().playerIdStruggle);
		// No dialog shows, because players 1 and 2 both still hold cards.
		assertNull(t.dialog());
	}

	@Test
	public void theGameEndsWithTheDurakNamedAndExitLeaves() {
		DurakTable t = DurakTable.open(2, 0);
		// Player 1 plays his last card with no deck left, so the game ends with player 2 named
		// durak.
		t.arrange(false, 1, 2, new int[] {144}, new int[] {61, 71});
		t.tap(t.card(144));
		t.waitInput();
		AlertDialog over = t.dialog();
		assertEquals("Дурак: Андрей", ((TextView) over.findViewById(R.id.gameOverYuoWon)).getText());
		// The rate of player 2 counts one under getWinning, and player 1 counts none.
		assertEquals(1, ((ru.belnotra.thousandplus.android.game.durak.DurakRate) t.gm().getRateService()
				.getRate(2, null)).getStatistic().getWinning());
		assertEquals(0, ((ru.belnotra.thousandplus.android.game.durak.DurakRate) t.gm().getRateService()
				.getRate(1, null)).getStatistic().getWinning());
		// The negative button of the game-over dialog finishes the activity.
		over.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		DurakTable.idle();
		assertTrue(t.activity.isFinishing());
	}
}
