package ru.belnotra.thousandplus.android.game.solitaire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;

/**
 * A tableau pile of Klondike. It builds down in alternate colours and an empty pile takes only a
 * King. A face-up card leaves together with the cards that lie on it. The cards are saved with the
 * pile, so their order survives a restore; the two working lists are transient and come back in
 * init.
 */
public class SolitaireSmart extends Smart {
	private static final long serialVersionUID = 4310825531207745961L;

	protected transient List<Card> cardsAvailableForImp;
	protected transient List<Card> cardsAvailableForExp;

	private ArrayList<Card> cards = new ArrayList<Card>();

	@Override
	public void init(int id, GameManager gameManager) {
		super.init(id, gameManager);
		cardsAvailableForImp = new ArrayList<Card>(1);
		cardsAvailableForExp = new ArrayList<Card>(13);
	}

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
	 * An empty pile accepts a King. Otherwise cardMove must be one rank below cardForVerify, the
	 * pile's top card, and of the other colour (ace counts as 1).
	 */
	@Override
	public List<Card> getCardsAvailableForImp(Card cardMove, Card cardForVerify) {
		cardsAvailableForImp.clear();
		boolean fits;
		if (cards.isEmpty()) {
			fits = cardMove.getType() == Card.TYPE_KING;
		} else {
			fits = getRank(cardForVerify) - getRank(cardMove) == 1 && isRed(cardMove) != isRed(cardForVerify);
		}
		if (fits) cardsAvailableForImp.add(cardMove);
		return cardsAvailableForImp;
	}

	/**
	 * A face-up card of this pile with every card above it, or null.
	 */
	@Override
	public List<Card> getSubCards(Card card) {
		int index = cards.indexOf(card);
		if (index < 0 || !card.isAttr(Card.FLAG_FACE)) return null;
		cardsAvailableForExp.clear();
		cardsAvailableForExp.addAll(cards.subList(index, cards.size()));
		return cardsAvailableForExp;
	}

	static int getRank(Card card) {
		return card.getType() == Card.TYPE_ACE ? 1 : card.getType();
	}

	static boolean isRed(Card card) {
		return card.getSuit() == Card.SUIT_DIAMONDS || card.getSuit() == Card.SUIT_HEARTS;
	}

}
