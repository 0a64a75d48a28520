/*
 * Base for a holder of cards during a game: subclasses supply the collection, and this class keeps
 * the cards' ownership fields in step as cards are added or removed. addCard sets both the bind id
 * and whose to this holder's id, while removeCard clears only whose, so PackOfCards.copyCardInto
 * can later refill the holder. The id, name, manager and flags are transient and only the blank
 * card is serialized, so init has to run again after deserialization, and initOrigCard swaps the
 * deserialized cards for the pack's own instances.
 */
package ru.belnotra.cardsdk.game;

import android.util.Log;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public abstract class Smart implements Serializable {
    public static final String TAG = "Smart";
    private static final long serialVersionUID = -7080805454478957216L;

    private transient GameManager manager;
    private transient int id;
    private transient int name;
    private transient boolean manualControl;

    private transient int column = 0;

    /**
     * Stands for an empty holder in getFirstCard; init marks it blank and owned by this id.
     */
    private Card blankCard;

    public abstract Collection<Card> getCards();

    public abstract void setCards(Collection<Card> collection);

    /**
     * Reuses an existing blank card, as after deserialization, but sets its owner and blank flag
     * again.
     */
    public void init(int id, GameManager m) {
        setId(id);
        manager = m;
        if (blankCard == null) blankCard = new Card();
        blankCard.setWhose(getId());
        blankCard.setAttr(Card.FLAG_BLANK, true);
    }

    public boolean isManualControl() {
        return manualControl;
    }

    public void setManualControl(boolean manualControl) {
        this.manualControl = manualControl;
    }

    // Replaces the cards held here with the matching instances from the pack
    public void initOrigCard() {
        // Needs getCards to return a List, and needs the pack's id map already rebuilt. Setting by
        // index inside the loop is allowed because it does not change the list's size.
        PackOfCards packOfCards = getGameManager().getPackOfCards();
        List<Card> thisCards = (List<Card>) getCards();
        for (Card card : thisCards) {
            Card origCard = packOfCards.getCard(card.getId());
            int ix = thisCards.indexOf(card);
            thisCards.set(ix, origCard);
        }
    }

    public GameManager getGameManager() {
        return manager;
    }

    public int getId() {
        return id;
    }

    private void setId(int id) {
        this.id = id;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public Card getBlankCard() {
        return blankCard;
    }

    public void setBlankCard(Card blankCard) {
        this.blankCard = blankCard;
        this.blankCard.setWhose(getId());
    }

    /**
     * An empty holder yields the blank card; otherwise the result is the first card in the
     * collection's iteration order.
     */
    public Card getFirstCard() {
        return getCards().isEmpty() ? blankCard
                : getCards().iterator().hasNext() ? getCards().iterator().next() : null;
    }

    public Card getLastCard() {
        return null;
    }

    public PackOfCards getPackOfCards() {
        return manager.getPackOfCards();
    }

    public Collection<Card> getCardsAvailableForExp() {
        return getCards();
    }

    public List<Card> getCardsAvailableForImp(Card src, Card target) {
        return null;
    }

    public List<Card> getSubCards(Card card) {
        return null;
    }

    public int getCardsSize() {
        return getCards().size();
    }

    public void removeAllCards() {
        getCards().clear();
    }

    /**
     * The bind id and the owner both become this holder's id.
     */
    public void addCard(Card card) {
        getCards().add(card);
        card.setBindSmartId(getId());
        card.setWhose(getId());
    }

    public void addCards(List<Card> cards) {
        for (int i = 0; i < cards.size(); i++)
            addCard(cards.get(i));
    }

    /**
     * Logs an error when the card was not held, but still clears its owner if the owner points
     * here. The bind id is left unchanged.
     */
    public void removeCard(Card card) {
        boolean remove = getCards().remove(card);
        if (!remove) {
            Log.e("Smart", "removeCard error card " + card.getImageName() + "smart id=" + getId());
        }
        if (card.getWhose() == getId()) card.setWhose(0);
    }

    public void removeCards(List<Card> cards) {
        for (int i = 0; i < cards.size(); i++)
            removeCard(cards.get(i));
    }

    public int getName() {
        return name;
    }

    public void setName(int name) {
        this.name = name;
    }

    /**
     * Subclasses can override this to change the card order.
     */
    protected Comparator<Card> createCardComparator() {
        return new CardComparator();
    }

    public static final class CardComparator implements Comparator<Card> {
        @Override
        public int compare(Card card1, Card card2) {
            // Only matching ids compare as 0, so sorted sets keep distinct cards of equal type;
            // those are ordered by id.
            return card1.getId() == card2.getId() ? 0 : card1.getType() != card2.getType()
                    ? Integer.compare(card1.getType(), card2.getType()) : Integer.compare(card1.getId(), card2.getId());
        }
    }
}
