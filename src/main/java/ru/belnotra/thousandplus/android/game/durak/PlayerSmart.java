/*
 * Chooses cards for a durak player. The hand is kept in a TreeSet ordered by a selectable
 * comparator. From the cards on the table the code lists which hand cards may attack or beat the
 * last attack card, then picks one by summing votes. leadAttack and leadStruggle fill shared
 * scratch lists and run an inner expert that scores each candidate. A stop expert then votes on
 * whether to hold the card back, and null means no card is played. The experts read those lists
 * through the outer instance, so release clears them after each decision, and init must run first
 * to build the hand set, the lists and the links to referee and game manager.
 */
package ru.belnotra.thousandplus.android.game.durak;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.client.configuration.DurakConfig;

public class PlayerSmart extends DurakSmart {
    private static final String TAG = "PlayerSmart";

    /**
     * Codes stored in responseCode; ExpertAttackStop reads the defender's code and adds votes for
     * stopping the attack when it equals PASS.
     */
    public static final int NO_RESPONSE = 0;

    public static final int PASS = 1;

    public static final int READY = 2;

    /**
     * Candidate list that allows trumps and the list every expert scores; like the other transient
     * fields it is skipped by Java serialization, so after deserialization it stays null until
     * init runs again.
     */
    private transient List<Card> responseIncludeTrumpCards;

    private transient List<Card> responseOnlyTrumpCards;

    private transient List<Card> responseCards;

    /**
     * Reused buffer of cards whose position is known, rebuilt inside the expert loops before each
     * count.
     */
    private transient List<Card> universalCollection;

    /**
     * The hand; init and renewCardsCollection store a TreeSet here, so iteration follows the
     * comparator and two cards that compare as 0 are kept only once.
     */
    private transient Collection<Card> myCards;

    /**
     * Cards on the table, the attack pile plus the defence pile, rebuilt at the start of each
     * decision.
     */
    private transient List<Card> homeCards;

    private transient Referee referee;

    private transient DurakGameManager gameManager;

    private transient DurakConfig durakConfig;

    /**
     * Not transient, so unlike the lists this code survives serialization.
     */
    private int responseCode;

    private Card responceCard;

    private static final long serialVersionUID = -562474738170926835L;

    /**
     * Order matters: durakConfig must be set before createCardComparator reads it, and the hand
     * set starts empty, so no comparison needs referee before it is assigned below.
     */
    public void init(final int aId, final GameManager gameManager) {
        super.init(aId, gameManager);
        durakConfig = (DurakConfig) gameManager.getGameConfig();
        setCards(new TreeSet<Card>(createCardComparator()));
        this.gameManager = (DurakGameManager) gameManager;
        this.referee = this.gameManager.getReferee();

        universalCollection = new ArrayList<Card>();
        responseIncludeTrumpCards = new ArrayList<Card>();
        responseOnlyTrumpCards = new ArrayList<Card>();
        responseCards = new ArrayList<Card>();


        homeCards = new ArrayList<Card>();
    }

    /**
     * A TreeSet cannot be re-sorted in place, so the hand is copied into a new set with a freshly
     * chosen comparator; call this after the sorting setting or the trump changes, since
     * ExpertStruggle-independent comparator 2 reads the trump on every comparison.
     */
    public void renewCardsCollection() {
        final Collection<Card> oldCards = getCards();
        final TreeSet<Card> newCards = new TreeSet<Card>(createCardComparator());
        newCards.addAll(oldCards);
        setCards(newCards);
    }

    public Collection<Card> getCards() {
        return myCards;
    }

    public void setCards(final Collection<Card> myCards) {
        this.myCards = myCards;
    }

    /**
     * After the base class takes the card, it is tagged as lying in a hand.
     */
    public void addCard(final Card card) {
        super.addCard(card);
        card.setWhere(Card.HANDCARD);
    }

    /**
     * Reuses the inherited list cardsAvailableForExp: it is cleared and then holds only aCard, so
     * every call returns the same list object and overwrites the previous result.
     */
    public List<Card> getSubCards(final Card aCard) {
        cardsAvailableForExp.clear();
        cardsAvailableForExp.add(aCard);
        return cardsAvailableForExp;
    }

    @Override
    public List<Card> getCardsAvailableForImp(final Card aCard1, final Card aCard2) {
        return null;
    }

    /**
     * Read by other players' ExpertAttackStop through a cast to PlayerSmart.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(final int responseCode) {
        this.responseCode = responseCode;
    }

    public Card getResponceCard() {
        return responceCard;
    }

    public void setResponceCard(final Card responceCard) {
        this.responceCard = responceCard;
    }

    /**
     * Returns the card to lead or add, or null to stop attacking.
     */
    public Card leadAttack() {
        final DurakStatus status = referee.getStatus();
        final Collection<Card> attackHomeCards = getAttackHomeSmart().getCards();
        final Collection<Card> struggleHomeCards = getStruggleHomeSmart().getCards();

        homeCards.clear();
        homeCards.addAll(attackHomeCards);
        homeCards.addAll(struggleHomeCards);

        fillAvailableToAttackCards(responseIncludeTrumpCards
                , homeCards , true , status.getSuitTrump());
        fillAvailableToAttackCards(responseCards
                , homeCards , false , 0);

        Card cardRespone = null;

        // ExpertAttack scores each card in responseIncludeTrumpCards and keeps the highest,
        // yielding null when that list is empty.
        final ExpertAttack expertAttack = new ExpertAttack();
        expertAttack.run();
        cardRespone = (Card) expertAttack.responce;

        boolean attackStop = false;

        // The stop expert runs only for an actual candidate; a true result means the card is held
        // back.
        if (cardRespone != null) {
            final ExpertAttackStop expertAttackStop
                    = new ExpertAttackStop();
            expertAttackStop.attackCard = cardRespone;
            expertAttackStop.run();

            if (expertAttackStop.responce != null) {
                attackStop = (boolean) expertAttackStop.responce;
            }
        }

        // With an empty table the stop vote is ignored, so an opening lead from a non-empty hand
        // never returns null.
        if (homeCards.size() > 0 && attackStop) {
            cardRespone = null;
        }

        // The chosen card is held in a local variable, so clearing the shared lists does not lose
        // it.
        release();
        return cardRespone;
    }

    /**
     * Returns the card that beats the last attack card, or null when the player does not beat it.
     */
    public Card leadStruggle() {
        final DurakStatus status = referee.getStatus();
        final Card attackCard = getAttackHomeSmart().getLastCard();
        final Collection<Card> attackHomeCards = getAttackHomeSmart().getCards();
        final Collection<Card> struggleHomeCards = getStruggleHomeSmart().getCards();

        Card cardRespone;

        // responseIncludeTrumpCards is the only list the struggle experts score; the other two are
        // filled alongside it.
        fillAvailableToResistCards(responseIncludeTrumpCards
                , attackCard , true , status.getSuitTrump());
        fillAvailableToResistCards(responseCards
                , attackCard , false , 0);
        fillAvailableOnlyTrampToResistCards(responseOnlyTrumpCards
                , attackCard , status.getSuitTrump());
        homeCards.clear();
        homeCards.addAll(attackHomeCards);
        homeCards.addAll(struggleHomeCards);

        // With no beating card the expert is skipped, which also keeps Util.getCardMin in
        // ExpertStruggle away from an empty list.
        if (responseIncludeTrumpCards.size() == 0) {
            cardRespone = null;
        } else {
            final ExpertStruggle leadExpert = new ExpertStruggle();
            leadExpert.run();
            cardRespone = (Card) leadExpert.responce;

            boolean struggleStop = false;

            if (cardRespone != null) {
                final ExpertStruggleStop expertStruggleStop
                        = new ExpertStruggleStop();
                expertStruggleStop.struggleCard = cardRespone;
                expertStruggleStop.run();

                if (expertStruggleStop.responce != null) {
                    struggleStop = (boolean) expertStruggleStop.responce;
                }
            }

            // A true stop vote withdraws even a valid beating card, so the player gives up this
            // defence.
            if (struggleStop) {
                cardRespone = null;
            }

            release();
        }
        return cardRespone;
    }

    /**
     * Checks whether this player may add a card now without running any expert.
     */
    public boolean isAvailableToAttackCards() {
        final Collection<Card> attackHomeCards = getAttackHomeSmart().getCards();

        // первый ход при наличии карт возможен всегда
        if (attackHomeCards.size() == 0 && getCardsSize() > 0) {
            return true;
        }

        final Collection<Card> struggleHomeCards = getStruggleHomeSmart().getCards();

        homeCards.clear();
        homeCards.addAll(attackHomeCards);
        homeCards.addAll(struggleHomeCards);

        final DurakStatus status = referee.getStatus();
        fillAvailableToAttackCards(responseIncludeTrumpCards
                , homeCards , true , status.getSuitTrump());

        // The answer is taken before release clears the list it reads.
        boolean isAvailableToAttackCards = (responseIncludeTrumpCards.size() > 0);
        release();
        return isAvailableToAttackCards;
    }

    /**
     * Outside manual control the hand always uses order 0; under manual control the configured
     * value picks order 0 to 3, and any other value falls back to 0.
     */
    protected Comparator<Card> createCardComparator() {
        Comparator<Card> comparater;
        if (!isManualControl()) {
            comparater = new OrderSortedCardsComparater0();
        } else {
            switch (durakConfig.getOrderSortedCards()) {
                case 0:
                    comparater = new OrderSortedCardsComparater0();
                    break;
                case 1:
                    comparater = new OrderSortedCardsComparater1();
                    break;
                case 2:
                    comparater = new OrderSortedCardsComparater2();
                    break;
                case 3:
                    comparater = new OrderSortedCardsComparater3();
                    break;
                default:
                    comparater = new OrderSortedCardsComparater0();
                    break;
            }
        }
        return comparater;
    }

    private void release() {
        universalCollection.clear();
        responseIncludeTrumpCards.clear();
        responseCards.clear();
        responseOnlyTrumpCards.clear();
        homeCards.clear();
    }

    /**
     * Adds higher cards of the attacked suit, then every trump when trumps are allowed and the
     * attack card is not trump. Example: eight of hearts attacking with spades trump yields the
     * hearts above the eight plus all spades; a trump attack card passes only the first loop, so
     * only higher trumps qualify.
     */
    private void fillAvailableToResistCards(final Collection<Card> p_ret
            , final Card attackCard
            , final boolean includeTrump
            , final int suitTrump) {
        p_ret.clear();

        for (final Card card : getCards()) {
            if (card.getSuit() == attackCard.getSuit() && card.getWeight() > attackCard.getWeight()) {
                p_ret.add(card);
            }
        }

        if (includeTrump && (attackCard.getSuit() != suitTrump)) {
            for (final Card card : getCards()) {
                if (card.getSuit() == suitTrump) {
                    p_ret.add(card);
                }
            }
        }
    }

    /**
     * Trump-only variant: against a trump only higher trumps qualify, and against any other suit
     * every trump does.
     */
    private void fillAvailableOnlyTrampToResistCards(final Collection<Card> p_ret
            , final Card attackCard
            , final int suitTrump) {
        p_ret.clear();

        for (final Card card : getCards()) {
            if (card.getSuit() == suitTrump) {
                if (suitTrump == attackCard.getSuit()) {
                    if (card.getWeight() > attackCard.getWeight()) {
                        p_ret.add(card);
                    }
                } else {
                    p_ret.add(card);
                }
            }
        }
    }

    /**
     * With an empty table, includeTrump adds the whole hand and otherwise skips cards of
     * suitTrump. With cards on the table, a card qualifies when Util.calculateCardTypeSize finds
     * its type in homeCards; with a seven and a nine on the table, only sevens and nines are
     * offered.
     */
    private void fillAvailableToAttackCards(
            final Collection<Card> p_ret
            , final Collection<Card> homeCards
            , final boolean includeTrump
            , final int suitTrump) {

        p_ret.clear();

        if (homeCards.size() == 0) {
            if (includeTrump) {
                p_ret.addAll(getCards());
            } else {
                for (final Card card : getCards()) {
                    if (card.getSuit() != suitTrump) {
                        p_ret.add(card);
                    }
                }
            }
        } else {
            for (final Card card : getCards()) {
                if (!includeTrump && card.getSuit() == suitTrump) {
                    continue;
                }
                final int count
                        = Util.calculateCardTypeSize(
                        homeCards
                        , card.getType());

                if (count > 0) {
                    p_ret.add(card);
                }
            }
        }
    }

    /**
     * Orders by suit, then weight, through the key suit*100+weight: spades of weight 5 gives 105
     * and diamonds of weight 3 gives 203, so all spades come first as long as weights stay below
     * 100. A suit outside the four constants maps to 0 and sorts first.
     */
    private class OrderSortedCardsComparater0 implements Comparator<Card> {
        public int compare(Card aCard1, Card aCard2) {
            int suit1 = getConverSuit(aCard1.getSuit());
            int weight1 = aCard1.getWeight();
            int suit2 = getConverSuit(aCard2.getSuit());
            int weight2 = aCard2.getWeight();

            final int key1 = suit1 * 100 + weight1;
            final int key2 = suit2 * 100 + weight2;
            return key1 < key2 ? -1 : key1 > key2 ? 1 : 0;
        }

        public int getConverSuit(int aSuit) {
            int exit = 0;
            switch (aSuit) {
                case Card.SUIT_SPADES:
                    exit = 1;
                    break;
                case Card.SUIT_CLUBS:
                    exit = 3;
                    break;
                case Card.SUIT_DIAMONDS:
                    exit = 2;
                    break;
                case Card.SUIT_HEARTS:
                    exit = 4;
                    break;
            }
            return exit;
        }
    }

    /**
     * Orders by type first, then suit, through the key type*100+suit; for equal types spades, code
     * 1, comes before hearts, code 4.
     */
    private class OrderSortedCardsComparater1 extends OrderSortedCardsComparater0 {
        public int compare(Card aCard1, Card aCard2) {
            int type1 = aCard1.getType();
            int suit1 = getConverSuit(aCard1.getSuit());
            int type2 = aCard2.getType();
            int suit2 = getConverSuit(aCard2.getSuit());

            final int key1 = type1 * 100 + suit1;
            final int key2 = type2 * 100 + suit2;
            return key1 < key2 ? -1 : key1 > key2 ? 1 : 0;
        }
    }

    /**
     * Rotates the suit codes so the trump gets 1 and the others follow in code order, wrapping
     * after 4. Example: trump clubs has code 3, so trumpCode is 2; clubs 3-2=1, hearts 4-2=2,
     * spades 1-2=-1+4=3, diamonds 2-2=0+4=4. A trump of 0 keeps the plain codes.
     */
    private class OrderSortedCardsComparater2 extends OrderSortedCardsComparater0 {
        public int getConverSuit(int aSuit) {
            final int suitTrump = PlayerSmart.this.referee.getStatus().suitTrump;
            if (suitTrump == 0) {
                return getCodeSuit(aSuit);
            } else {
                final int trumpCode = getCodeSuit(suitTrump) - 1;
                int suitCode = getCodeSuit(aSuit) - trumpCode;
                if (suitCode < 1) {
                    suitCode = suitCode + 4;
                }

                if (App.i().DEBUG) {
                    Log.d(TAG, "getConverSuit=" + suitCode);
                }
                return suitCode;
            }
        }

        /**
         * The same code table as the base class, kept separate so the rotation above can use
         * unrotated codes.
         */
        private int getCodeSuit(int aSuit) {
            int exit = 0;
            switch (aSuit) {
                case Card.SUIT_SPADES:
                    exit = 1;
                    break;
                case Card.SUIT_CLUBS:
                    exit = 3;
                    break;
                case Card.SUIT_DIAMONDS:
                    exit = 2;
                    break;
                case Card.SUIT_HEARTS:
                    exit = 4;
                    break;
            }
            return exit;
        }
    }

    /**
     * Reverses the rotated codes as 5 minus code, so the trump moves from 1 to 4 and sorts last; a
     * raw suit of 0 is returned unchanged.
     */
    private class OrderSortedCardsComparater3 extends OrderSortedCardsComparater2 {
        public int getConverSuit(int aSuit) {
            return (aSuit != 0) ? 5 - super.getConverSuit(aSuit) : aSuit;
        }
    }

    /**
     * Defence expert and base of the other experts: run fills votes, and calculate stores the best
     * key in responce.
     */
    private class ExpertStruggle implements Runnable {
        Object responce;

        /**
         * putVote overwrites an existing key, so each key keeps only its last vote.
         */
        HashMap<Object, Integer> votes = new HashMap<Object, Integer>();

        public void putVote(final Object key, final int value) {
            votes.put(key, value);
            if (App.i().DEBUG) {
                Log.d(TAG, "Object =" + key + "votes=" + votes.get(key));
            }
        }

        /**
         * maxVote starts at -1, so any non-negative vote wins over an empty pick. Only a strictly
         * higher vote replaces the pick, so ties go to the key that HashMap iteration reaches
         * first. With no votes, responce is left unchanged.
         */
        public void calculate() {
            int maxVote = -1;

            for (final Object key : votes.keySet()) {
                final int vote = votes.get(key);
                if (vote > maxVote) {
                    maxVote = vote;
                    responce = key;
                }
            }
        }

        public void run() {
            int size = responseIncludeTrumpCards.size();

            // A single candidate is returned without scoring.
            if (size == 1) {
                responce = responseIncludeTrumpCards.get(0);
                return;
            }

            votes.clear();

            final Card attackCard = getAttackHomeSmart().getLastCard();
            final Collection<Card> trashCards = gameManager.getTrashSmart().getCards();
            final Collection<Card> struggleHomeCards = getStruggleHomeSmart().getCards();
            final DurakStatus status = referee.getStatus();

            // Lowest candidate, trumps included, as found by Util.getCardMin; leadStruggle only
            // runs this expert with a non-empty list.
            final Card minCard
                    = Util.getCardMin(
                    responseIncludeTrumpCards
                    , true
                    , status.suitTrump);

            // Each candidate gets one vote per rule it meets. The rules favour non-trumps, types
            // already on the table, types largely accounted for, the card one type above the
            // attack card and the lowest card.
            for (final Card card : responseIncludeTrumpCards) {
                int vote = 0;

                if (App.i().DEBUG) {
                    Log.d(TAG, "StruggleExpert card=" + card.getImageName());
                }

                if (card.getSuit() != status.suitTrump) {
                    vote++;

                    if (App.i().DEBUG) {
                        Log.d(TAG, "StruggleExpert 1 vote");
                    }
                }

                int count = 0;
                count = Util.calculateCardTypeSize(
                        homeCards
                        , card.getType());
                if (count > 0) {
                    vote++;

                    if (App.i().DEBUG) {
                        Log.d(TAG, "StruggleExpert 2 vote");
                    }
                }

                // известные карты: отбой, стол и открытые карты других игроков
                universalCollection.clear();
                universalCollection.addAll(trashCards);
                universalCollection.addAll(homeCards);

                // Another player's card counts only when flagged FLAG_NOTICED; this player's own
                // hand is excluded by id.
                for (final Smart smart : gameManager.getSmartsMap().values()) {
                    if (smart.getName() == DurakGameManager.SMART_NAME_PLAYER && smart.getId() != getId()) {
                        for (final Card card2 : smart.getCards()) {
                            if (card2.isAttr(Card.FLAG_NOTICED)) {
                                universalCollection.add(card2);
                            }
                        }
                    }
                }

                count = Util.calculateCardTypeSize(
                        universalCollection
                        , card.getType());
                // A vote when more than two known cards share this type.
                if (count > 2) {
                    vote++;
                }

                // та же масть на одну старше
                if (card.getSuit() == attackCard.getSuit()) {
                    if (card.getType() == attackCard.getType() + 1) {
                        vote++;
                    }
                }

                if (card.equals(minCard)) {
                    // чем младше тем лучше
                    vote++;
                }

                count = Util.calculateCardTypeSize(
                        getCards()
                        , card.getType());

                // With five cards in the defence pile a card that is alone of its type gets a
                // vote; below five, a type held more than once gets it.
                if (count == 1 && struggleHomeCards.size() == 5) {
                    vote++;
                } else if (count > 1 && struggleHomeCards.size() < 5) {
                    vote++;
                }

                if (attackCard.getSuit() == card.getSuit()) {
                    vote++;
                }

                // This rule depends only on the attack card, so it adds the same vote to every
                // candidate.
                if (attackCard.getSuit() != status.suitTrump && attackCard.getType() != Card.TYPE_ACE) {
                    vote++;
                }

                putVote(card, vote);
            }
            calculate();
        }
    }

    /**
     * Attack expert: scores every card the attack rules allow and leaves responce null when there
     * is none.
     */
    private class ExpertAttack extends ExpertStruggle {

        public ExpertAttack() {
        }

        public void run() {
            int size = responseIncludeTrumpCards.size();

            if (size == 0) {
                responce = null;
                return;
            }

            votes.clear();

            // The player count returned here gates the rule for more than two players and the
            // two-player endgame below.
            final int currentPlayerSize = Util.calculateCurrentPlayerSize(gameManager.getSmartsMap());

            final Collection<Card> trashCards = gameManager.getTrashSmart().getCards();
            final Collection<Card> deckCards = gameManager.getDeckSmart().getCards();
            final DurakStatus status = referee.getStatus();

            final Card minCard
                    = Util.getCardMin(
                    responseIncludeTrumpCards
                    , true
                    , status.suitTrump);


            for (final Card card : responseIncludeTrumpCards) {
                int vote = 0;

                // не козырь
                if (card.getSuit() != status.suitTrump) {
                    vote += 2;
                }

                // у меня есть ещё карты того же достоинства
                int count = Util.calculateCardTypeSize(
                        getCards()
                        , card.getType());

                // Two copies of the type give one extra vote and three or more give two.
                if (count > 1) {
                    vote++;
                    if (count > 2) {
                        vote++;
                    }
                }

                // With more than two players, a vote when own copies plus discarded copies of the
                // type number fewer than four.
                if (currentPlayerSize > 2) {
                    final int count2 = Util.calculateCardTypeSize(
                            trashCards
                            , card.getType());
                    if ((count + count2) < 4) {
                        vote++;
                    }
                }

                // чем мельше тем лучше
                if (card.equals(minCard)) {
                    vote++;
                }

                // некозырная карта, близкая к самой младшей
                if (card.getSuit() != status.suitTrump) {
                    // Non-trumps of the lowest candidate's type or one type above it also get this
                    // vote.
                    if (card.getType() < minCard.getType() + 2) {
                        vote++;
                    }
                }

                // есть ещё карты этой масти
                count = Util.calculateCardSuitSize(
                        getCards()
                        , card.getSuit());

                if (count > 1) {
                    vote++;
                }

                // все младшие карты уже в отбое
                count = (card.getType() - Card.TYPE_SIX) * 4;
                if (count > 0) {
                    int count2 = 0;
                    for (final Card card2 : trashCards) {
                        if (card2.getType() < card.getType()) {
                            count2++;
                        }
                    }
                    if (count == count2) {
                        vote++;
                    }
                } else {
                    vote++;
                }

                // мелочь не жалко
                if (card.getType() < Card.TYPE_JACK) {
                    vote++;
                }

                // один на один, колоды нет, две карты на руках: старший козырь
                if (currentPlayerSize == 2
                        && deckCards.size() == 0
                        && getCardsSize() == 2) {

                    // Five extra votes, more than any other single rule gives, for a trump that
                    // Util.isCardLargestTrump reports as highest among the discarded and table
                    // cards.
                    if (card.getSuit() == status.suitTrump) {
                        universalCollection.clear();
                        universalCollection.addAll(trashCards);
                        universalCollection.addAll(homeCards);
                        boolean longest
                                = Util.isCardLargestTrump(
                                universalCollection
                                , card
                                , status.suitTrump);

                        if (longest) {
                            vote += 5;
                        }
                    }
                }
                putVote(card, vote);
            }
            calculate();
        }
    }

    /**
     * Votes on whether to stop attacking with the chosen card: proCount under key true means stop
     * and conCount under key false means go on, and calculate takes the larger side.
     */
    private class ExpertAttackStop extends ExpertStruggle {
        Card attackCard;

        private ExpertAttackStop() {
        }

        public void run() {
            int conCount = 0;
            int proCount = 0;

            final DurakStatus status = referee.getStatus();
            final Collection<Card> deckCards = gameManager.getDeckSmart().getCards();
            final Collection<Card> trashCards = gameManager.getTrashSmart().getCards();
            final Collection<Card> struggleHomeCards = getStruggleHomeSmart().getCards();
            final PlayerSmart playerStruggle
                    = (PlayerSmart) gameManager.getSmartsMap().get(status.playerIdStruggle);

            // Two steps along Util.getNextAttackSmartId from the current defender give the player
            // who defends next; a vote to stop when that is this player.
            final int playerIdBeginRound
                    = Util.getNextAttackSmartId(
                    status.playerIdStruggle
                    , 0
                    , durakConfig.getPlayersSize()
                    , gameManager.getSmartsMap()
                    , true);

            final int nextPlayerIdStruggle
                    = Util.getNextAttackSmartId(
                    playerIdBeginRound
                    , 0
                    , durakConfig.getPlayersSize()
                    , gameManager.getSmartsMap()
                    , true);

            // следующим отбиваться мне
            if (nextPlayerIdStruggle == getId()) {
                proCount++;
            }

            // In two-player play with more than 12 cards in the deck, a card above ten or a trump
            // earns a vote to stop; otherwise only a trump card does.
            if (durakConfig.getPlayersSize() == 2
                    && deckCards.size() > 12
                    && (attackCard.getType() > Card.TYPE_TEN || attackCard.getSuit() == status.suitTrump)) {
                proCount++;
            } else if (attackCard.getSuit() == status.suitTrump) {
                proCount++;
            }

            // A vote to stop when the defence pile already holds more than two trumps.
            int count = Util.calculateCardSuitSize(struggleHomeCards, status.suitTrump);
            if (count > 2) {
                proCount++;
            }

            // The smart under status.playerIdStruggle must be a PlayerSmart for this cast; when
            // its last code is PASS, a card above a queen adds a vote to stop.
            if (playerStruggle.getResponseCode() == PASS) {
                if (attackCard.getType() > Card.TYPE_QUEEN) {
                    proCount++;
                }
                if (attackCard.getSuit() > status.suitTrump) {
                    proCount++;
                }
            }

            // For a non-trump card, a vote to go on when all lower cards already lie in the
            // discard, counted as four per type above six, or when the card's count is 0 or below.
            if (attackCard.getSuit() != status.suitTrump) {
                count = (attackCard.getType() - Card.TYPE_SIX) * 4;
                if (count > 0) {
                    int count2 = 0;
                    for (final Card card : trashCards) {
                        if (card.getType() < attackCard.getType()) {
                            count2++;
                        }
                    }
                    if (count == count2) {
                        conCount++;
                    }
                } else {
                    conCount++;
                }
            }

            // A vote to go on with a non-trump card when this player holds fewer than three
            // trumps.
            count = Util.calculateCardSuitSize(getCards(), status.suitTrump);
            if (count < 3 && attackCard.getSuit() != status.suitTrump) {
                conCount++;
            }

            putVote(false, conCount);
            putVote(true, proCount);
            calculate();
        }
    }

    /**
     * Votes on whether to give up defending with the chosen card; true makes leadStruggle return
     * null.
     */
    private class ExpertStruggleStop extends ExpertStruggle {
        Card struggleCard;

        private ExpertStruggleStop() {
        }

        public void run() {
            if (App.i().DEBUG) {
                Log.d(TAG, "ExpertStruggleStop run playerId=" + getId());
            }
            int conCount = 0;
            int proCount = 0;

            final DurakStatus status = referee.getStatus();
            Util.calculateCurrentPlayerSize(gameManager.getSmartsMap());
            final Collection<Card> deckCards = gameManager.getDeckSmart().getCards();
            final Collection<Card> attackHomeCards = getAttackHomeSmart().getCards();
            final Collection<Card> struggleHomeCards = getStruggleHomeSmart().getCards();


            int forWhomLead
                    = Util.getNextAttackSmartId(
                    getId()
                    , getId()
                    , durakConfig.getPlayersSize()
                    , gameManager.getSmartsMap()
                    , true);

            Util.getNextAttackSmartId(
                    forWhomLead
                    , 0
                    , durakConfig.getPlayersSize()
                    , gameManager.getSmartsMap()
                    , true);

            // With more than six cards in the deck, votes to give up come from trumps in the
            // attack pile in two-player play, more than one trump in a defence pile under four
            // cards, and defending in two-player play with a trump, an extra vote when it is above
            // a jack.
            int count = Util.calculateCardSuitSize(attackHomeCards, status.suitTrump);
            if (durakConfig.getPlayersSize() == 2 && count > 0 && deckCards.size() > 6) {
                proCount++;
            }
            count = Util.calculateCardSuitSize(struggleHomeCards, status.suitTrump);
            if (count > 1 && deckCards.size() > 6 && struggleHomeCards.size() < 4) {
                proCount++;
            }
            if (durakConfig.getPlayersSize() == 2
                    && struggleCard.getSuit() == status.suitTrump
                    && struggleCard.getType() > Card.TYPE_JACK
                    && deckCards.size() > 6) {
                proCount++;
            }

            if (durakConfig.getPlayersSize() == 2
                    && struggleCard.getSuit() == status.suitTrump
                    && deckCards.size() > 6
                    && struggleHomeCards.size() < 4) {
                proCount++;
            }


            // A tie goes to key false, so the player gives up only when proCount is strictly
            // higher.
            if (conCount == proCount) {
                conCount++;
            }

            putVote(false, conCount);
            putVote(true, proCount);
            calculate();
        }
    }
}
