package ru.belnotra.thousandplus.android.game.durak;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;

/**
 * The attack cards on the table. The manager plays a user's card without checking it, so the
 * rule of what may be laid lives here.
 */
public class AttackHomeSmart extends DurakSmart {
    private static final long serialVersionUID = 7532915002394452286L;

    /**
     * The attacker whose turn it is may lead any card on an empty table, later only a card of a
     * rank already on the table, while the defender can still cover one more card and the table
     * holds fewer than six. Returns the card, or an empty list when it may not be laid.
     */
    @Override
    public List<Card> getCardsAvailableForImp(Card src, Card target) {
        List<Card> cards = new ArrayList<Card>(1);
        DurakGameManager gameManager = (DurakGameManager) getGameManager();
        DurakStatus status = gameManager.getReferee().getStatus();
        AttackHomeSmart struggleHome = getStruggleHomeSmart();
        if (isMove(src) && status.playerIdMove != status.playerIdStruggle) {
            int size = getCardsSize();
            int struggleSize = gameManager.getSmartsMap().get(status.playerIdStruggle).getCardsSize()
                    + struggleHome.getCardsSize();
            if (size == 0 || (size < 6 && struggleSize > size
                    && Util.calculateCardTypeSize(getCards(), src.getType())
                    + Util.calculateCardTypeSize(struggleHome.getCards(), src.getType()) > 0)) {
                cards.add(src);
            }
        }
        return cards;
    }

    /**
     * The card belongs to the player whose turn it is, in the lead faze.
     */
    protected boolean isMove(Card src) {
        DurakGameManager gameManager = (DurakGameManager) getGameManager();
        return gameManager.getFaze() == DurakGameManager.FAZE_LEAD
                && src.getWhose() == gameManager.getReferee().getStatus().playerIdMove;
    }
}
