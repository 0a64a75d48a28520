package ru.belnotra.thousandplus.android.game.durak;

import java.util.ArrayList;
import java.util.Collection;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;

/**
 * A place of cards in Durak: a player, a home on the table, the deck or the trash. Each knows
 * both homes, which the manager binds again on every init. The cards are kept in order and saved
 * with the game, so init keeps a loaded list; a player keeps his own hand instead.
 */
public abstract class DurakSmart extends Smart {
    private static final long serialVersionUID = 4893107262150236413L;

    protected transient ArrayList<Card> cardsAvailableForExp;

    private transient AttackHomeSmart attackHomeSmart;

    private transient AttackHomeSmart struggleHomeSmart;

    private ArrayList<Card> cards;

    @Override
    public void init(int id, GameManager gameManager) {
        super.init(id, gameManager);
        cardsAvailableForExp = new ArrayList<Card>(1);
        if (cards == null) {
            cards = new ArrayList<Card>();
        }
    }

    @Override
    public Collection<Card> getCards() {
        return cards;
    }

    @Override
    public void setCards(Collection<Card> cards) {
        this.cards = new ArrayList<Card>(cards);
    }

    public void bindHomeSmarts(AttackHomeSmart attackHomeSmart, AttackHomeSmart struggleHomeSmart) {
        this.attackHomeSmart = attackHomeSmart;
        this.struggleHomeSmart = struggleHomeSmart;
    }

    public AttackHomeSmart getAttackHomeSmart() {
        return attackHomeSmart;
    }

    public AttackHomeSmart getStruggleHomeSmart() {
        return struggleHomeSmart;
    }

    /**
     * The card laid last, or null when there is none.
     */
    @Override
    public Card getLastCard() {
        Card last = null;
        for (Card card : getCards()) {
            last = card;
        }
        return last;
    }
}
