package ru.belnotra.thousandplus.android.game.nine;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;

/**
 * A centre line: opened by a nine, then built in its suit one rank down from its lowest card and
 * one rank up from its highest.
 */
public class LineSmart extends NineSmart {

	private static final long serialVersionUID = -4730119560482235513L;

	public boolean accepts(Card card) {
		if (getCards().isEmpty()) {
			return card.getType() == Card.TYPE_NINE;
		}
		Card first = getFirstCard();
		return card.getSuit() == first.getSuit()
				&& (card.getType() == first.getType() - 1 || card.getType() == getLastCard().getType() + 1);
	}

	@Override
	public List<Card> getCardsAvailableForImp(Card src, Card target) {
		List<Card> cards = null;
		if (accepts(src)) {
			cards = new ArrayList<Card>(1);
			cards.add(src);
		}
		return cards;
	}

}
