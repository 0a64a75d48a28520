package ru.belnotra.thousandplus.android.game.durak;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;

/**
 * The defence cards on the table: card i covers attack card i.
 */
public class StruggleHomeSmart extends AttackHomeSmart {
    private static final long serialVersionUID = -2617739020806521487L;

    /**
     * The defender, when it is his turn, covers the open attack card with a higher card of its
     * suit, or with a trump when it is no trump. Returns the card, or an empty list.
     */
    @Override
    public List<Card> getCardsAvailableForImp(Card src, Card target) {
        List<Card> cards = new ArrayList<Card>(1);
        DurakStatus status = ((DurakGameManager) getGameManager()).getReferee().getStatus();
        AttackHomeSmart attackHome = getAttackHomeSmart();
        if (isMove(src) && status.playerIdMove == status.playerIdStruggle
                && getCardsSize() < attackHome.getCardsSize()) {
            Card attackCard = attackHome.getLastCard();
            if ((src.getSuit() == attackCard.getSuit() && src.getWeight() > attackCard.getWeight())
                    || (src.getSuit() == status.suitTrump && attackCard.getSuit() != status.suitTrump)) {
                cards.add(src);
            }
        }
        return cards;
    }
}
