/*
 * Records one move of cards between two smarts. It stores the smart ids and card ids rather than
 * the cards themselves, so it can be serialized and its cards looked up again in a PackOfCards
 * through getCards. It also carries optional statuses for before and after the move and a reverse
 * flag.
 */
package ru.belnotra.cardsdk.game;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Move implements Serializable {

	public static final int MOVE_ID = 0;
	public static final int MOVELOG_ID = 1;

	private static final long serialVersionUID = 8735351394482122315L;

	private int srcSmartId;
	private int targetSmartId;
    private ArrayList<Integer> cardsId;
	private Status currentStatus;
	private Status futureStatus;
	private boolean reversCards = false;

	/**
	 * Leaves cardsId null, which getCards treats as a move with no cards.
	 */
	public Move() {
		super();
		init();
	}

	public Move(int srcSmartId, int targetSmartId, List<Card> cards) {
		super();
		this.srcSmartId = srcSmartId;
		this.targetSmartId = targetSmartId;
        cardsId = new ArrayList<Integer>(cards.size());
		for(Card card : cards) {
			cardsId.add(card.getId());
		}
	}

	public Move(int srcSmartId, int targetSmartId, Card card) {
		super();
		this.srcSmartId = srcSmartId;
		this.targetSmartId = targetSmartId;
		this.cardsId = new ArrayList<Integer>(1);
		this.cardsId.add(card.getId());
	}

	public void init() {

	}

	public int getSrcSmartId() {
		return srcSmartId;
	}

	public void setSrcSmartId(int srcSmartId) {
		this.srcSmartId = srcSmartId;
	}

	public int getTargetSmartId() {
		return targetSmartId;
	}

	public List<Card> getCards(PackOfCards pOfC) {
		ArrayList<Card> cards = new ArrayList<Card>();

		if (this.cardsId != null) {
			for(Integer cardId : this.cardsId) {
				// Each id is passed to pOfC.getCard, and the result is added as it is, in the
				// stored order.
				Card card = pOfC.getCard(cardId);
				cards.add(card);
			}
		}

		return cards;
	}

	/**
	 * With the reverse flag set and two or more cards, returns a new list in reverse order, e.g.
	 * ids 20, 31, 42 come back as 42, 31, 20; otherwise it returns the list from getCards.
	 */
	public List<Card> getRevesrCards(PackOfCards pOfC) {

		List<Card> cards = getCards(pOfC);

        if((isReversCards()) && (cards.size() > 1)) {
            ArrayList<Card> reversedCards = new ArrayList<Card>(cards.size());
			for(int lx = cards.size()-1; lx > -1; lx--) {
				reversedCards.add(cards.get(lx));
			}
			return reversedCards;
		} else {
			return cards;
		}
	}

	public Status getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(Status currentStatus) {
		this.currentStatus = currentStatus;
	}

	public Status getFutureStatus() {
		return futureStatus;
	}

	public void setFutureStatus(Status futureStatus) {
		this.futureStatus = futureStatus;
	}

	public boolean isReversCards() {
		return reversCards;
	}

	public void setReversCards(boolean reversCards) {
		this.reversCards = reversCards;
	}

}
