/*
 * Keeps a computer player's hand for the Thousand game on top of Smart. init must run first: it
 * creates two working card lists and an empty hand, and the hand is then read and replaced through
 * getCards and setCards. Cards are ordered by a comparator that ranks suit first, in a fixed
 * display order, and weight within the suit.
 */
package ru.belnotra.thousandplus.android.game.thousand;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;

public class ThousandSmart extends Smart {
	private static final long serialVersionUID = -8025132932707038585L;

	/**
	 * Transient, so these lists are not serialized with the player and stay null after
	 * deserialization until init runs again.
	 */
	protected transient ArrayList<Card> cardsAvailableForExp;
	protected transient ArrayList<Card> cardsAvailableForImp;

	private transient Collection<Card> myCards;

	@Override
	public void init(int id, GameManager gameManager) {
		super.init(id, gameManager);
		cardsAvailableForExp = new ArrayList<Card>(1);
		cardsAvailableForImp = new ArrayList<Card>(14);
		// The hand goes through the overridable setter, so a subclass that overrides setCards also
		// sees this initial empty list.
		setCards(new ArrayList<Card>());
	}

	@Override
	public Collection<Card> getCards() {
		return myCards;
	}

	@Override
	public void setCards(Collection<Card> myCards) {
		this.myCards = myCards;
	}

	public void setScore(int score) {
	}

	@Override
	public void removeCard(Card card) {
		// A card missing from the hand is only logged: the hand stays unchanged and no exception
		// reaches the caller.
		boolean removed = getCards().remove(card);
		if (!removed) {
			Log.e("Smart", "removeCard error card " + card.getImageName() + "smart id=" + getId());
		}
	}

	@Override
	protected Comparator<Card> createCardComparator() {
		return  new Comparator<Card>() {
			@Override
			public int compare(Card a, Card b) {
				int aSuit = getConverSuit(a.getSuit());
				int aWieight = a.getWeight();

				int bSuit = getConverSuit(b.getSuit());
				int bWieight = b.getWeight();

				// Suit is scaled by 100 so it outweighs weight, e.g. a spade of weight 10 gives
				// 110 and a diamond of weight 5 gives 205, so the spade sorts first; this holds
				// only while weights stay below 100.
				int aOrd = aSuit * 100 + aWieight;
				int bOrd = bSuit * 100 + bWieight;

				int diff = 0;
				if (aOrd < bOrd) {
					diff = -1;
				} else if (aOrd > bOrd) {
					diff = 1;
				}
				return diff;
			}

			// Display order of suits; unknown suits sort first
			public int getConverSuit(int suit) {
				int result = 0;
				switch (suit) {
				case Card.SUIT_SPADES:
					result = 1;
					break;
				case Card.SUIT_CLUBS:
					result = 3;
					break;
				case Card.SUIT_DIAMONDS:
					result = 2;
					break;
				case Card.SUIT_HEARTS:
					result = 4;
					break;
				}
				return result;
			}
		};
	}
}
