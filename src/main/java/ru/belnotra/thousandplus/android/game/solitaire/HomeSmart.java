package ru.belnotra.thousandplus.android.game.solitaire;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;

public class HomeSmart extends SolitaireSmart {
	private static final String TAG = "HomeSmart";
	private static final long serialVersionUID = 6921612625112623375L;

	/**
	 * An empty home accepts only a card of type 14. Otherwise the card must match cardForVerify's
	 * suit and be exactly one type higher, with type 14 counted as 1. For example, on a type 14 a
	 * type 2 of the same suit is accepted.
	 */
	public List<Card> getCardsAvailableForImp(Card cardMove, Card cardForVerify) {
		cardsAvailableForImp.clear();
		
		if (getCards().size() == 0) {
			if (cardMove.getType() == Card.TYPE_ACE)
				cardsAvailableForImp.add(cardMove);
		} else {
			
			int rank = cardForVerify.getType() == Card.TYPE_ACE ? 1 : cardForVerify.getType(); 
			if (cardMove.getSuit() == cardForVerify.getSuit() && cardMove.getType() - rank == 1) {
				cardsAvailableForImp.add(cardMove);
			}//if
			
		}//if
		
		return cardsAvailableForImp;
	}//getCardsAvailableForImp(Card, Card)
	
	/**
	 * Returns null unless the card has FLAG_FACE, is in this pile and is its last card. The sublist
	 * then holds only that card.
	 */
	public List<Card> getSubCards(Card card) {
		List<Card> subCards = null;
		
		if (card != null && card.isAttr(Card.FLAG_FACE)) {
			
			List<Card> cards = (List<Card>) getCards();
			int index = cards.indexOf(card);
			if (index < 0) {
				Log.e(TAG, "error getSubCards card no found " + card);
			} else {
				if (card.equals(cards.get(cards.size() - 1))) {
					cardsAvailableForExp.clear();
					cardsAvailableForExp.addAll(cards.
							subList(index, getCards().size()));
					subCards = cardsAvailableForExp;
				}//if
			}//if
			
		}//if
		
		return subCards;
	}//getSubCards(Card)

	/**
	 * Only the top card may leave. The shared list is cleared on every call, so an earlier result
	 * changes too.
	 */
	public List<Card> getCardsAvailableForExp() {
		cardsAvailableForExp.clear();
		if (getCards().isEmpty()) return cardsAvailableForExp;
		
		//последняя карта возвращается
		cardsAvailableForExp.add(((List<Card>) getCards()).get(getCards().size() - 1));
		
		return cardsAvailableForExp;
	}//getCardsAvailableForExp()

}//HomeSmart
