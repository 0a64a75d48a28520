package ru.belnotra.thousandplus.android.game.nine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;

/**
 * A pile of the nine game that keeps its cards in the order of the pack: by suit, then rank. The
 * list is transient: after loading, init and PackOfCards.copyCardInto fill it again.
 */
public class NineSmart extends Smart {

	private static final long serialVersionUID = 6205730894316625877L;

	private static final Comparator<Card> ORDER = new Comparator<Card>() {
		@Override
		public int compare(Card a, Card b) {
			return (a.getSuit() * 100 + a.getType()) - (b.getSuit() * 100 + b.getType());
		}
	};

	private transient ArrayList<Card> cards;

	@Override
	public void init(int id, GameManager gameManager) {
		super.init(id, gameManager);
		cards = new ArrayList<Card>();
	}

	@Override
	public List<Card> getCards() {
		return cards;
	}

	@Override
	public void setCards(Collection<Card> collection) {
		cards = new ArrayList<Card>(collection);
	}

	@Override
	public void addCard(Card card) {
		super.addCard(card);
		Collections.sort(cards, ORDER);
	}

	@Override
	public Card getLastCard() {
		return cards.isEmpty() ? null : cards.get(cards.size() - 1);
	}

}
