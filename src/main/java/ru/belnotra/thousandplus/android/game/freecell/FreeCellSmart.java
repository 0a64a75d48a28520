package ru.belnotra.thousandplus.android.game.freecell;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;

/**
 * A pile of FreeCell; its role is its name (FreeCellGameManager.SMART_NAME_*): a column builds
 * down in alternate colours, a free cell holds one card, a home builds up by suit from the ace.
 * The cards are kept in pile order, the last one on top.
 */
public class FreeCellSmart extends Smart {
	private static final long serialVersionUID = 2590273318452866217L;

	private ArrayList<Card> cards = new ArrayList<Card>();

	@Override
	public Collection<Card> getCards() {
		return cards;
	}

	@Override
	public void setCards(Collection<Card> collection) {
		cards = new ArrayList<Card>(collection);
	}

	@Override
	public Card getLastCard() {
		return cards.isEmpty() ? null : cards.get(cards.size() - 1);
	}

	/**
	 * The cards from card to the top when they may leave this pile together: in a column a run
	 * down in alternate colours, elsewhere the top card alone. Null otherwise.
	 */
	@Override
	public List<Card> getSubCards(Card card) {
		int index = cards.indexOf(card);
		if (index < 0 || getName() == FreeCellGameManager.SMART_NAME_DECK) {
			return null;
		}
		if (getName() != FreeCellGameManager.SMART_NAME_COLUMN && index != cards.size() - 1) {
			return null;
		}
		for (int i = index + 1; i < cards.size(); i++) {
			if (!isNext(cards.get(i - 1), cards.get(i))) {
				return null;
			}
		}
		return new ArrayList<Card>(cards.subList(index, cards.size()));
	}

	/**
	 * Whether this pile takes the run whose first card is first and whose length is size.
	 */
	public boolean isTake(Card first, int size) {
		Card top = getLastCard();
		switch (getName()) {
		case FreeCellGameManager.SMART_NAME_COLUMN:
			return top == null || isNext(top, first);
		case FreeCellGameManager.SMART_NAME_CELL:
			return top == null && size == 1;
		case FreeCellGameManager.SMART_NAME_HOME:
			return size == 1 && (top == null ? first.getType() == Card.TYPE_ACE
					: first.getSuit() == top.getSuit() && getRank(first) - getRank(top) == 1);
		default:
			return false;
		}
	}

	/**
	 * Whether lower may lie on upper in a column: one rank lower and of the other colour.
	 */
	private static boolean isNext(Card upper, Card lower) {
		return getRank(upper) - getRank(lower) == 1 && isRed(upper) != isRed(lower);
	}

	/**
	 * An ace (type 14) counts as 1.
	 */
	private static int getRank(Card card) {
		return card.getType() == Card.TYPE_ACE ? 1 : card.getType();
	}

	private static boolean isRed(Card card) {
		return card.getSuit() == Card.SUIT_DIAMONDS || card.getSuit() == Card.SUIT_HEARTS;
	}

}
