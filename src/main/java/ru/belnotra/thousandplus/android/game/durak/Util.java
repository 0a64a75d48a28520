package ru.belnotra.thousandplus.android.game.durak;

import java.util.Collection;
import java.util.Map;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;

public final class Util {

    /**
     * Ids cycle through 1..playersSize, so playersSize wraps to 1.
     */
    public static int getNextPlayerId(int playerId, int playersSize) {
        int nextPlayerId = playerId + 1;
        if (nextPlayerId > playersSize) {
            nextPlayerId = 1;
        }
        return nextPlayerId;
    }

    /**
     * The lowest trump, or null when there is none.
     */
    public static Card getTrumpCardMin(Collection<Card> cards, int suitTrump) {
        Card min = null;
        for (Card card : cards) {
            if (card.getSuit() == suitTrump && (min == null || card.getWeight() < min.getWeight())) {
                min = card;
            }
        }
        return min;
    }

    /**
     * The lowest card, null only for no cards. With trumpHigher a trump ranks above every other
     * suit; without it only the weight counts.
     */
    public static Card getCardMin(Collection<Card> cards, boolean trumpHigher, int suitTrump) {
        Card min = null;
        int minWeight = Integer.MAX_VALUE;
        for (Card card : cards) {
            int weight = card.getWeight();
            if (trumpHigher && card.getSuit() == suitTrump) {
                weight += 100;
            }
            if (weight < minWeight) {
                minWeight = weight;
                min = card;
            }
        }
        return min;
    }

    public static int calculateCardTypeSize(Collection<Card> cards, int type) {
        int count = 0;
        for (Card card : cards) {
            if (card.getType() == type) {
                count++;
            }
        }
        return count;
    }

    public static int calculateCardSuitSize(Collection<Card> cards, int suit) {
        int count = 0;
        for (Card card : cards) {
            if (card.getSuit() == suit) {
                count++;
            }
        }
        return count;
    }

    /**
     * The players still holding cards.
     */
    public static int calculateCurrentPlayerSize(Map<Integer, Smart> smarts) {
        int count = 0;
        for (Smart smart : smarts.values()) {
            if (smart.getName() == DurakGameManager.SMART_NAME_PLAYER && smart.getCardsSize() > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * True when every trump above card is among the known cards, so card is the highest trump
     * still in play.
     */
    public static boolean isCardLargestTrump(Collection<Card> known, Card card, int suitTrump) {
        for (int type = card.getType() + 1; type <= Card.TYPE_ACE; type++) {
            boolean found = false;
            for (Card knownCard : known) {
                if (knownCard.getSuit() == suitTrump && knownCard.getType() == type) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * The next player after smartId that is not excludedId and, with skipEmpty, holds cards. The
     * walk stops after playersSize steps, so when nobody qualifies the last id looked at is
     * returned.
     */
    public static int getNextAttackSmartId(int smartId, int excludedId, int playersSize,
                                           Map<Integer, Smart> smarts, boolean skipEmpty) {
        int nextId = getNextPlayerId(smartId, playersSize);
        for (int count = 1; count < playersSize
                && (nextId == excludedId || (skipEmpty && smarts.get(nextId).getCardsSize() == 0)); count++) {
            nextId = getNextPlayerId(nextId, playersSize);
        }
        return nextId;
    }
}
