/*
 * Models one playing card with a fixed type (rank 2 to 14), suit and weight, plus mutable state:
 * which player owns it, where it lies, a bit set of display flags, image names and resource ids.
 * Flags are changed through setAttr(mask, boolean) and tested with isAttr, so several can be held
 * at once. The no-argument constructor gives a blank card marked with FLAG_BLANK. The copy
 * constructor copies owner, flags, tag and resource ids but not where, targetWhose, bindSmartId,
 * backImageName or the comparator. Resource ids and tag are transient, so after deserialization
 * they are zero or null and must be set again.
 */
package ru.belnotra.cardsdk.game;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Card
 */
public final class Card implements Serializable {

    private static final long serialVersionUID = 8085406418359265623L;

    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;
    public static final int TYPE_FIVE = 5;
    public static final int TYPE_SIX = 6;
    public static final int TYPE_SEVEN = 7;
    public static final int TYPE_EIGHT = 8;
    public static final int TYPE_NINE = 9;
    public static final int TYPE_TEN = 10;
    public static final int TYPE_JACK = 11;
    public static final int TYPE_QUEEN = 12;
    public static final int TYPE_KING = 13;
    public static final int TYPE_ACE = 14;

    public static final int SUIT_SPADES = 1, SUIT_CLUBS = 2, SUIT_DIAMONDS = 3, SUIT_HEARTS = 4;

    /**
     * Flag values are distinct powers of two so they can be combined in attr; isAttr(FLAG_VIS |
     * FLAG_FACE) is true if either bit is set.
     */
    public static final int FLAG_VIS = 1;
    public static final int FLAG_FACE = 2;
    public static final int FLAG_SEL = 4; // карта выделена
    public static final int FLAG_FLY = 8;
    public static final int FLAG_BLINK = 16;
    public static final int FLAG_REQUEST_FACE = 32; // запрос мены рубашки карты
    public static final int FLAG_BLANK = 64;// бланковочная карта(неизвестно что за карта)
    public static final int FLAG_NOTICED = 128; // лежит в отоих

    /**
     * Location codes are also distinct powers of two, though where is only set and read as a whole
     * value in this class.
     */
    public static final int HANDCARD = 1; // в руке
    public static final int WIDOWCARD = 8; // при раздачу в отоих
    public static final int DOWNCARD = 32; // сброшена
    public static final int TRICKCARD = 16; // в кучке перед владельцем
    public static final int POOLCARD = 4; // в прикупе
    public static final int MOVECARD = 2; // в движении по прикупу

    /**
     * compare delegates to this; while it is unset, every pair of cards compares as 0.
     */
    private Comparator<Card> comparator;
    private int id;
    private int bindSmartId = 0;

    private final int suit, type, weight;
    private String imageName, backImageName;

    private int whose = 0;
    private int targetWhose;
    private int where;
    private int attr;

    private transient int imgFaceResId = 0;
    private transient int imgBackResId = 0;
    private transient int imgResId = 0;
    private transient Object tag;

    /**
     * @param cardType The card's type
     * @param cardSuit The card's suit
     */

    public Card(int cardType, int cardSuit, int cWeight, String imgName) {
        super();
        type = cardType;
        suit = cardSuit;
        weight = cWeight;
        imageName = imgName;
        // The id packs type and suit: the queen (12) of hearts (4) gives 12*10+4 = 124. Suits stay
        // below 10, so each type and suit pair gets its own id, and the blank card gets 0.
        id = cardType * 10 + cardSuit;
    }

    public Card() {
        this(0, 0, 0, "");
        setAttr(Card.FLAG_BLANK, true);
    }

    public Card(Card card) {
        this(card.getType(), card.getSuit(), card.getWeight(), card.getImageName());
        setWhose(card.getWhose());
        setAttr(card.getAttr());
        setTag(card.getTag());
        setImgFaceResId(card.getImgFaceResId());
        setImgBackResId(card.getImgBackResId());
        setImgResId(card.getImgResId());
    }

    public int getBindSmartId() {
        return bindSmartId;
    }

    public void setBindSmartId(int bindSmartId) {
        this.bindSmartId = bindSmartId;
    }

    public int getAttr() {
        return attr;
    }

    public void setAttr(int attr) {
        this.attr = attr;
    }

    public int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public String getImageName() {
        return imageName;
    }

    void setImageName(String name) {
        this.imageName = name;
    }

    public String getBackImageName() {
        return backImageName;
    }

    public void setBackImageName(String backImageName) {
        this.backImageName = backImageName;
    }

    /**
     * Returns the part before the first underscore, e.g. "club_2" gives "club"; a name with no
     * underscore, or one that starts with an underscore, is returned whole.
     */
    public String getImageNameDefault() {
        int ix = imageName.indexOf("_");
        return ix > 0 ? imageName.substring(0, imageName.indexOf("_")) : imageName;
    }

    /**
     * Works the same way as getImageNameDefault, but on backImageName.
     */
    public String getBackImageNameDefault() {
        int ix = backImageName.indexOf("_");
        return ix > 0 ? backImageName.substring(0, backImageName.indexOf("_")) : backImageName;
    }

    public int getSuit() {
        return suit;
    }

    public int getType() {
        return type;
    }

    public int getWeight() {
        return weight;
    }

    public int getWhere() {
        return where;
    }

    public void setWhere(int where) {
        this.where = where;
    }

    public int getWhose() {
        return whose;
    }

    public void setWhose(int whose) {
        this.whose = whose;
    }

    /**
     * Sets or clears only the bits in mask and leaves the others as they are: attr 5 (VIS|SEL)
     * after setAttr(FLAG_SEL, false) becomes 1.
     */
    public void setAttr(int mask, boolean data) {
        if (data)
            this.attr |= mask;
        else
            this.attr &= ~mask;
    }

    /**
     * True when any bit of the mask is set in attr, not only when all of them are.
     */
    public boolean isAttr(int mask) {
        return (this.attr & mask) > 0;
    }

    public int getTargetWhose() {
        return targetWhose;
    }

    public void setTargetWhose(int targetWhose) {
        this.targetWhose = targetWhose;
    }

    public int getImgFaceResId() {
        return imgFaceResId;
    }

    public void setImgFaceResId(int imgFaceResId) {
        this.imgFaceResId = imgFaceResId;
    }

    public int getImgBackResId() {
        return imgBackResId;
    }

    public void setImgBackResId(int imgBackResId) {
        this.imgBackResId = imgBackResId;
    }

    public int getImgResId() {
        return imgResId;
    }

    public void setImgResId(int imgResId) {
        this.imgResId = imgResId;
    }

    public void setComparator(Comparator<Card> comparator) {
        this.comparator = comparator;
    }

    /**
     * With no comparator set, every card compares equal (0).
     */
    public int compare(Card other) {
        return comparator != null ? comparator.compare(this, other) : 0;
    }
}
