package ru.belnotra.thousandplus.android.game.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.controller.AndroidController;

/**
 * The rules under the moves: what each pile takes, how long a run may be, and the deal made
 * from its number. Piles: columns 1..8, free cells 9..12, homes 13..16.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeCellRulesTest {

	private FreeCellGameManager manager;

	@Before
	public void setUp() {
		manager = new FreeCellGameManager();
		manager.init(AndroidController.getInstance(), false);
	}

	/** Puts cards (type * 10 + suit; suits 1 spades, 2 clubs, 3 diamonds, 4 hearts) on a pile. */
	private void put(int smartId, int... cardIds) {
		for (int id : cardIds) {
			manager.getSmartsMap().get(smartId).addCard(manager.getPackOfCards().getCard(id));
		}
	}

	/** The cards that move when src is dropped on pile smartId, or null. */
	private List<Card> drop(int src, int smartId) {
		Smart smart = manager.getSmartsMap().get(smartId);
		Card target = smart.getLastCard() == null ? smart.getBlankCard() : smart.getLastCard();
		return manager.getCardsAvailableForMove(manager.getPackOfCards().getCard(src), target);
	}

	@Test
	public void pilesTakeOnlyWhatTheRulesAllow() {
		put(1, 51);       // 5 of spades
		put(2, 44);       // 4 of hearts
		put(3, 42, 131);  // 4 of clubs, king of spades
		put(9, 72);       // 7 of clubs in a cell
		put(13, 143);     // ace of diamonds home

		assertEquals(Arrays.asList(manager.getPackOfCards().getCard(44)), drop(44, 1));
		assertNull("same colour", drop(42, 1));
		assertNull("rank not one lower", drop(44, 3));
		assertEquals("any card to an empty column", 1, drop(131, 4).size());
		assertEquals("a single card to an empty cell", 1, drop(44, 10).size());
		assertNull("a cell holds one card", drop(44, 9));
		assertNull("home: only an ace first", drop(51, 14));
		put(4, 23, 144);  // 2 of diamonds, ace of hearts
		assertEquals(1, drop(144, 14).size());
		assertNull("home: the next card of its suit", drop(144, 13));
		assertNull("a card under another that is no run", drop(23, 13));
		assertNull("the same pile", drop(42, 3));
		assertEquals("the top card of a home may come back", 1, drop(143, 11).size());
	}

	@Test
	public void aRunIsAsLongAsFreeCellsAndEmptyColumnsAllow() {
		put(1, 131, 124, 111, 104, 91);  // K♠ Q♥ J♠ 10♥ 9♠: the run from Q♥ has 4 cards
		put(2, 132);                     // K♣
		put(3, 103);                     // 10♦
		put(4, 123);                     // Q♦
		put(5, 112);                     // J♣
		put(6, 21);
		put(7, 22);
		put(8, 23);
		put(9, 61);
		put(10, 62);
		put(11, 63);
		put(12, 64);
		assertNull("no free cell: one card at a time", drop(104, 5));
		assertEquals(1, drop(91, 3).size());

		manager.getSmartsMap().get(12).removeAllCards();
		assertNull("one free cell: two cards", drop(111, 4));
		assertEquals(2, drop(104, 5).size());

		manager.getSmartsMap().get(8).removeAllCards();
		assertEquals("and an empty column: four cards", 4, drop(124, 2).size());
		assertNull("the empty target column does not count", drop(124, 8));
		assertEquals(2, drop(104, 8).size());
	}

	@Test
	public void theDealIsMadeFromItsNumber() {
		manager.shuffle(7);
		List<Card> first = new ArrayList<Card>(manager.getSmartsMap().get(17).getCards());
		manager.shuffle(7);
		assertEquals(first, new ArrayList<Card>(manager.getSmartsMap().get(17).getCards()));
		assertEquals(52, new HashSet<Card>(first).size());
		manager.shuffle(8);
		assertNotEquals(first, new ArrayList<Card>(manager.getSmartsMap().get(17).getCards()));
	}

}
