/*
 * A TreeSet ordered by Smart.CardComparator holds one ten of each suit from SUIT_SPADES to
 * SUIT_HEARTS, and a newly built equal card must remove each one, so the comparator must tell
 * suits apart within one type.
 */
package ru.belnotra.cardsdk.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.TreeSet;

public class SmartTest {

	@Test
	public void aSortedSetOfCardsOfOneTypeFindsEachOfThem() {
		TreeSet<Card> tens = new TreeSet<Card>(new Smart.CardComparator());
		for (int suit = Card.SUIT_SPADES; suit <= Card.SUIT_HEARTS; suit++) {
			tens.add(new Card(Card.TYPE_TEN, suit, 10, ""));
		}
		for (int suit = Card.SUIT_SPADES; suit <= Card.SUIT_HEARTS; suit++) {
			assertTrue(tens.remove(new Card(Card.TYPE_TEN, suit, 10, "")));
		}
		assertTrue(tens.isEmpty());
	}

}
