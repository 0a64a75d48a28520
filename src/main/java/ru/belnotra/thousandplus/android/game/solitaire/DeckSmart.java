package ru.belnotra.thousandplus.android.game.solitaire;

import java.util.List;

import ru.belnotra.cardsdk.game.Card;

/**
 * A pile that takes no card by hand: the stock, the waste and the new deck a deal starts from.
 * Only its top card may leave, and only face up, so of the three only the waste gives cards.
 */
public class DeckSmart extends SolitaireSmart {
	private static final long serialVersionUID = -2381770542871367130L;

	@Override
	public List<Card> getCardsAvailableForImp(Card cardMove, Card cardForVerify) {
		cardsAvailableForImp.clear();
		return cardsAvailableForImp;
	}

	@Override
	public List<Card> getSubCards(Card card) {
		return card == getLastCard() ? super.getSubCards(card) : null;
	}

}
