package ru.belnotra.thousandplus.android.game.nine;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.game.Card;

/**
 * A player's hand. The user's hand (manual control) lends its cards to a drag; the computer's
 * hand chooses what to lay.
 */
public class PlayerSmart extends NineSmart {

	private static final long serialVersionUID = 2811640366170357120L;

	@Override
	public List<Card> getSubCards(Card card) {
		List<Card> cards = null;
		if (isManualControl() && getCards().contains(card)) {
			cards = new ArrayList<Card>(1);
			cards.add(card);
		}
		return cards;
	}

	/**
	 * The computer's choice among the cards it may lay (not empty). Level 1 picks at random. Level
	 * 2 lays the card behind which it holds most cards of the suit, so its own cards come free.
	 * Level 3 also counts against a card each next rank it opens that another player holds, so it
	 * keeps back cards the others wait for. Equal choices are drawn at random.
	 */
	public Card lead(List<Card> cards, int level, Random random) {
		Card best = null;
		int bestScore = 0;
		int ties = 0;
		for (Card card : cards) {
			int score = level > GameConfig.DIFFICULTY_LEVEL_MIN ? getScore(card, level) : 0;
			if (best == null || score > bestScore) {
				best = card;
				bestScore = score;
				ties = 1;
			} else if (score == bestScore && random.nextInt(++ties) == 0) {
				best = card;
			}
		}
		return best;
	}

	private int getScore(Card card, int level) {
		int suit = card.getSuit();
		int type = card.getType();
		int behind = 0;
		for (Card own : getCards()) {
			// a nine opens both ends, a lower card the ranks below it, a higher one those above
			if (own.getSuit() == suit && own != card
					&& (type == Card.TYPE_NINE || (type < Card.TYPE_NINE ? own.getType() < type : own.getType() > type))) {
				behind++;
			}
		}
		if (level < GameConfig.DIFFICULTY_LEVEL_MAX) {
			return behind;
		}
		int opened = 0;
		if (type <= Card.TYPE_NINE && type > Card.TYPE_SIX && !holds(suit, type - 1)) {
			opened++;
		}
		if (type >= Card.TYPE_NINE && type < Card.TYPE_ACE && !holds(suit, type + 1)) {
			opened++;
		}
		return behind - opened;
	}

	private boolean holds(int suit, int type) {
		for (Card own : getCards()) {
			if (own.getSuit() == suit && own.getType() == type) {
				return true;
			}
		}
		return false;
	}

}
