/*
 * Builds every card of one or more decks once and then shares them: the array keeps the fixed
 * build order, and an id-keyed map gives direct lookup. Image names come from a design id and a
 * card-back number, and they can be rebuilt for all cards at once. The map is transient, so after
 * deserialization init must run before getCard by id works. The other queries scan the array
 * through checkCard filters, so their results depend on the build order.
 */
package ru.belnotra.cardsdk.game;

import java.io.Serializable;
import java.util.HashMap;

import ru.belnotra.cardsdk.client.configuration.GameConfig;

public final class PackOfCards implements Serializable {
    private static final long serialVersionUID = 7787958934920977109L;
    private static final String TAG = PackOfCards.class.getSimpleName();
    public static final String BACK_ID = "cardback";
    public static final String DECK_ID = "d";
    public static final String TYPE_ID = "c";
    public static final String SUIT_ID = "s";
    public static final String NUMBER_ID = "n";

    private int suitsSize;

    /**
     * Not serialized; init rebuilds it from cards.
     */
    private transient HashMap<Integer, Card> mapCards;
    private Card[] cards;

    private int deckImageId;
    private int cardbackNumberImageId;

    public PackOfCards(int startLen, int[] arr_weight, int designId, int numberId) {
        this(startLen, 1, 4, arr_weight, designId, numberId);
    }

    /**
     * Each deck fills four suit rows of 13 - startT types into a slot of startLen cards, so
     * startLen is expected to be a multiple of four no larger than 52. arr_weight is indexed by
     * type position, so it needs 13 entries.
     */
    public PackOfCards(int startLen, int decksSize, int suitSize,
                       int[] arr_weight, int designId, int numberId) {
        this.suitsSize = suitSize;
        this.deckImageId = designId;
        this.cardbackNumberImageId = numberId;

        int[] arr_typ = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

        int[] arr_s;
        // suitSize 1 gives every card suit value 1, and suitSize 2 alternates the values 1 and 4.
        // Any other size gives four distinct values.
        if (suitSize == 1)
            arr_s = new int[]{1, 1, 1, 1};
        else if (suitSize == 2)
            arr_s = new int[]{1, 4, 1, 4};
        else
            arr_s = new int[]{1, 2, 3, 4};
        // Kept apart from arr_s so that ids stay distinct when suit values repeat: with suitSize
        // 1, all four rows share suit 1 but still get id digits 1 to 4.
        int[] arr_sv = {1, 2, 3, 4};

        // Smaller packs drop the lowest card types
        int startT = arr_typ.length - startLen / arr_s.length;

        // With startLen 36, startT is 13 - 36 / 4 = 4, so each suit row runs from type 6 to 14,
        // nine cards per row.
        mapCards = new HashMap<>(startLen * decksSize);
        cards = new Card[startLen * decksSize];

        int countDecks = 0;
        int ci_prefix = 0;
        int ci;
        StringBuilder nameImage;
        String nameImageStr;
        // One back image name is shared by all cards of all decks.
        String backImageName = createBackImageName(designId, numberId);
        do {
            // Each deck adds 1000 to the id, and type * 10 + suit digit gives the rest: in the
            // second deck, type 10 in the third suit row gets id 1000 + 100 + 3 = 1103.
            int idPrefix = countDecks * 1000;
            ci = 0;
            for (int si = 0; si < arr_s.length; si++)
                for (int ti = startT; ti < arr_typ.length; ti++) {
                    nameImage = new StringBuilder();
                    nameImage.append(TYPE_ID).append(arr_typ[ti]);
                    nameImage.append(SUIT_ID).append(arr_s[si]);
                    nameImageStr = createCardImageName(nameImage, designId);
                    Card card = new Card(arr_typ[ti], arr_s[si], arr_weight[ti], nameImageStr);
                    card.setBackImageName(backImageName);
                    int id = idPrefix + (arr_typ[ti] * 10 + arr_sv[si]);
                    card.setId(id);
                    // ci counts within the deck and ci_prefix is the deck's start offset. The
                    // array therefore holds decks one after another, each ordered by suit row and
                    // then by ascending type.
                    cards[ci_prefix + ci] = card;
                    mapCards.put(card.getId(), card);
                    ci++;
                }
            ci_prefix += startLen;
            countDecks++;
        } while (countDecks < decksSize);
    }

    /**
     * Must run after deserialization because mapCards is transient. If the configured design
     * differs, every card is renamed, and the back number is reset to 0.
     */
    public void init(GameConfig config) {
        mapCards = new HashMap<>(cards.length);
        for (Card card : cards)
            mapCards.put(card.getId(), card);
        int designId = config.getDesignDeck();
        if (designId != this.deckImageId) {
            this.deckImageId = designId;
            refreshImagesId(deckImageId, 0);
        }
    }

    /**
     * deckId 3 with numberId 2 gives cardback_d3n2. A deckId of 0 or less gives plain cardback and
     * ignores numberId.
     */
    public static String createBackImageName(int deckId, int numberId) {
        StringBuilder backImageNameBuff = new StringBuilder(BACK_ID);
        if (deckId > 0) {
            backImageNameBuff.append("_").append(DECK_ID).append(deckId);
            backImageNameBuff.append(NUMBER_ID).append(numberId);
        }
        return backImageNameBuff.toString();
    }

    /**
     * Appends to the caller's builder and returns its content: c10s3 with design 2 becomes
     * c10s3_d2, while a design id of 0 or less leaves the prefix unchanged.
     */
    public static String createCardImageName(StringBuilder prefix, int deckImageId) {
        if (deckImageId > 0) prefix.append("_").append(DECK_ID).append(deckImageId);
        return prefix.toString();
    }

    /**
     * Starts from each card's default image name rather than its current one, and sets both
     * resource ids of every card to 0.
     */
    public void refreshImagesId(int deckImageId, int cardbackNumberImageId) {
        this.deckImageId = deckImageId;
        this.cardbackNumberImageId = cardbackNumberImageId;
        StringBuilder nameImage;
        for (Card card : cards) {
            nameImage = new StringBuilder(card.getImageNameDefault());
            card.setImageName(createCardImageName(nameImage, deckImageId));
            card.setBackImageName(createBackImageName(deckImageId, cardbackNumberImageId));
            card.setImgFaceResId(0);
            card.setImgBackResId(0);
        }
    }

    public int getSuitSize() {
        return suitsSize;
    }

    /**
     * Returns null for an unknown id. Depends on the map that init rebuilds after deserialization.
     */
    public Card getCard(int cardId) {
        return mapCards.get(cardId);
    }

    public synchronized Card getCardAt(int index) {
        return cards[index];
    }

    public int size() {
        return cards.length;
    }

    public void release() {
        // Returns every card to the pool: it becomes unowned and unbound, has all attributes
        // cleared, and is then marked visible.
        for (int i = 0; i < cards.length; i++) {
            Card card = cards[i];
            // Attributes are cleared before FLAG_VIS is set, so these two calls must stay in this
            // order.
            card.setWhere(Card.POOLCARD);
            card.setWhose(0);
            card.setBindSmartId(0);
            card.setAttr(0);
            card.setAttr(Card.FLAG_VIS, true);
        }
    }

    /**
     * Adds the cards in pack order; Smart.addCard rebinds each one to that smart's id.
     */
    public void copyAllInto(Smart smart) {
        for (int i = 0; i < cards.length; i++)
            smart.addCard(cards[i]);
    }

    /**
     * Adds, in pack order, only the cards whose bind id equals the smart's id. This refills a
     * smart from the bindings left on the pack's cards.
     */
    public void copyCardInto(Smart smart) {
        for (Card card : cards)
            if (card.getBindSmartId() == smart.getId()) smart.addCard(card);
    }

    /**
     * Returns the first match in pack order, or null.
     */
    public Card getCard(int type, int suit, int where, int whose) {
        for (int i = 0; i < cards.length; i++)
            if (checkCard(cards[i], type, suit, where, whose))
                return cards[i];
        return null;
    }

    // A zero criterion matches any card; where is a bit mask
    public boolean checkCard(Card card, int type, int suit, int where, int whose) {
        // A where of A | B matches a card in either place, while type, suit and whose must match
        // exactly.
        return
                (type == 0 || type == card.getType()) &&
                        (suit == 0 || suit == card.getSuit()) &&
                        (where == 0 || (card.getWhere() & where) > 0) &&
                        (whose == 0 || whose == card.getWhose());
    }

    /**
     * Uses the same filters; all zeros counts every card.
     */
    public int getVolCards(int type, int suit, int where, int whose) {
        int vol = 0;
        for (int i = 0; i < cards.length; i++)
            if (checkCard(cards[i], type, suit, where, whose))
                vol++;
        return vol;
    }

    /**
     * Min and max go by position, not weight: they return the first or last match in pack order.
     * Within one deck and one suit, that is the lowest or highest type, because rows are built in
     * ascending type.
     */
    public Card getMin(int suit, int where, int whose) {
        for (int i = 0; i < cards.length; i++)
            if (checkCard(cards[i], 0, suit, where, whose))
                return cards[i];
        return null;
    }

    public Card getMax(int suit, int where, int whose) {
        for (int i = cards.length - 1; i >= 0; i--)
            if (checkCard(cards[i], 0, suit, where, whose))
                return cards[i];
        return null;
    }

    /**
     * Scans from the end and replaces the result only on a strictly smaller weight, so among equal
     * weights the match with the highest index wins. Returns null if nothing matches.
     */
    public Card getMinWeightCard(int suit, int where, int whose) {
        Card card;
        int weightMin = Integer.MAX_VALUE;
        Card resultCard = null;
        for (int i = cards.length - 1; i >= 0; i--) {
            card = cards[i];
            if (checkCard(card, 0, suit, where, whose) && card.getWeight() < weightMin) {
                resultCard = card;
                weightMin = resultCard.getWeight();
            }
        }
        return resultCard;
    }

    /**
     * Same scan with a strictly greater weight; ties also go to the highest index.
     */
    public Card getMaxWeightCard(int suit, int where, int whose) {
        Card card;
        int weightMax = Integer.MIN_VALUE;
        Card resultCard = null;
        for (int i = cards.length - 1; i >= 0; i--) {
            card = cards[i];
            if (checkCard(card, 0, suit, where, whose) && card.getWeight() > weightMax) {
                resultCard = card;
                weightMax = resultCard.getWeight();
            }
        }
        return resultCard;
    }
}
