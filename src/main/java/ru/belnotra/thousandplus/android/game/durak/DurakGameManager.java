/*
 * Runs one game of durak as a chain of phase objects that are pushed onto the inherited phase
 * stack and run on the game thread, with `notifyGameThread` waking that thread after each push.
 * Each phase reads and changes shared state: the `smartsMap` card holders, the referee's
 * `DurakStatus`, the move log and the pending dialog buttons. A new game runs `FPrepare`, then
 * `FDealing`, then `FRedealing`. After that, `FLead` repeats once per step of a round, and `FDeal`
 * ends each round and either starts the next one or declares the result. Lifecycle calls and UI
 * callbacks (`move`, `playerResponse`, `startNextFaze`) only queue phases, so all card changes
 * happen on the game thread.
 */
package ru.belnotra.thousandplus.android.game.durak;

import android.content.DialogInterface;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.MoveLog;
import ru.belnotra.cardsdk.game.PackOfCards;
import ru.belnotra.cardsdk.game.RateService;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.util.Utilites;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.controller.DurakGameScreenController;
import ru.belnotra.thousandplus.client.configuration.DurakConfig;
import ru.belnotra.thousandplus.client.customization.DurakCustom;

/**
 * Keys in `smartsMap` follow a fixed layout from `createSmarts`. For example, with three players:
 * ids 1–3 are the players, 4 is the attack table, 5 is the defence table, 6 is the deck and 7 is
 * the trash.
 */
public final class DurakGameManager extends GameManager {
    public static final int COLUMN1 = 1;
    /**
     * `faze` holds this value only while `FLead` runs. Every other phase sets it to 0, and move
     * logging and undo/redo check for this value.
     */
    public static final int FAZE_LEAD = 1;
    public static final int FIRST_SMART_ID = 1;
    /**
     * These name codes are stored on each smart with `setName`. Loops over `smartsMap` test them
     * to tell players, tables, deck and trash apart without casting.
     */
    public static final int SMART_NAME_DECK = 3;
    public static final int SMART_NAME_HOME = 2;
    public static final int SMART_NAME_PLAYER = 1;
    public static final int SMART_NAME_TRASH = 4;

    private static final long serialVersionUID = 3215876802314411608L;

    private static final String TAG = "DurakGameManager";

    /**
     * Transient fields are not serialized. `init` rebuilds them on every start, whether the game
     * is new or loaded.
     */
    private transient DurakConfig durakConfig;
    private transient DurakCustom durakCustom;
    /**
     * These ids are set while `initSmarts` binds the smarts. They always point at the two table
     * smarts that follow the last player id.
     */
    private transient int attackHomeSmartId;
    private transient int defenseHomeSmartId;
    private transient AnimateAction animateAction;

    /**
     * These phases keep no per-run state, so one instance of each is reused. `FPrepare`, `FMove`
     * and `FUndoRedo` are created fresh for each use.
     */
    private transient FDealing fDealing;
    private transient FRedealing fRedealing;
    private transient FLead fLead;
    private transient FDeal fDeal;
    private transient FSortedCards fSortedCards;

    private transient DurakGameListener gameListener;

    private transient DeckSmart deckSmart;
    private transient DeckSmart trashSmart;

    private transient DurakRateService rs;

    /**
     * The fields below are not transient. They go into the saved game through
     * `durakConfig.saveGame(this)`, which is why the phase classes are `Serializable`.
     */
    private int faze;
    /**
     * These hold the phases that `startNextFaze` will push for each dialog button. `FLead` also
     * sets `nextFazePositive` so that `move` resumes the loop after a human card.
     */
    private Runnable nextFazePositive;
    private Runnable nextFazeNeutral;
    private Runnable nextFazeNegative;

    private Referee referee;

    /**
     * A `TreeMap`, so iterating its values always visits smarts in ascending id order: players
     * first, then the tables, the deck and the trash.
     */
    private TreeMap<Integer, Smart> smartsMap;
    private GameDialog gameDialog;
    private GameDialog gameToast;

    /**
     * Records human-driven steps of the current round for undo/redo. It is emptied whenever a deal
     * or a round ends.
     */
    private MoveLog moveLog;
    /**
     * Stays false until the human makes a move in a round, so computer steps before that are not
     * logged.
     */
    private boolean humanMoved;

    /**
     * Kept across saves so that a restart deal can reuse the same shuffle seed.
     */
    private int randomSeed;

    /**
     * Mirrors the last code sent to `setScreenMenuButton`. Log entries store it so undo/redo can
     * restore the button.
     */
    private int screenMenuButtonCode;

    /**
     * Set by `FPrepare` and cleared at game over or when a load fails. `onStart` uses it to choose
     * between redrawing a running game and starting a new one.
     */
    private boolean gameInProgress;

    @Override
    public void init(Controller controller, boolean load) {
        Log.v(TAG, "init");
        super.init(controller, load);

        DurakGameScreenController gameScreenController =
                (DurakGameScreenController) controller.getGameScreenController(3);
        durakConfig = (DurakConfig) gameScreenController.getGameConfig();
        durakCustom = (DurakCustom) gameScreenController.getGameCustom();

        fDealing = new FDealing();
        fRedealing = new FRedealing();
        fLead = new FLead();
        fDeal = new FDeal();
        fSortedCards = new FSortedCards();
        animateAction = new AnimateAction(this);
        if (gameInProgress && load) {
            try {
                referee.init(this, durakConfig);
                getPackOfCards().init(durakConfig);
                moveLog.init();
                initSmarts();
                Log.d(TAG, "init ok");
            } catch (Throwable ex) {
                // Clearing both flags makes the next check take the fresh-setup branch instead of
                // leaving a half-restored game.
                gameInProgress = false;
                load = false;
                Log.e(TAG, "init error ", ex);
            }
        }
        if (!gameInProgress || !load) {
            PackOfCards packOfCards =
                    new PackOfCards(36, Referee.weightCards, durakConfig.getDesignDeck(), 0);
            setPackOfCards(packOfCards);

            createSmarts();
            initSmarts();
        }

        // A rating that fails to load, or is missing, is replaced with an empty
        // `DurakRateService`, so `rs` is never null after `init`.
        try {
            rs = (DurakRateService) durakConfig.loadRating();
        } catch (Throwable ex) {
            Log.e(TAG, "load rate error", ex);
        } finally {
            if (rs == null) rs = new DurakRateService();
        }
        rs.init(FIRST_SMART_ID, durakCustom.getMaxPlayers());
    }

    /**
     * Gives each smart its id, column, name code and links to both tables. Ids must follow the
     * layout that `createSmarts` produced. Any cast or lookup failure sends control to the catch
     * block, and there are at most two passes.
     */
    private void initSmarts() {
        // A failed pass recreates the smarts and binds them once more.
        int countAttempts = 2;
        do {
            try {
                int count = 1;
                int playersSize = durakConfig.getPlayersSize();
                for (int i = 0; i < playersSize; i++, count++) {
                    PlayerSmart so = (PlayerSmart) smartsMap.get(count);
                    // Only seat 1 is marked for manual control. Other code treats seat 1 as the
                    // human: it shows that hand face up and uses it as the undo stop point.
                    so.setManualControl(count == 1);
                    so.init(count, this);
                    getPackOfCards().copyCardInto(so);
                    so.setColumn(i);
                    so.setName(SMART_NAME_PLAYER);
                }
                // Two passes: the first id after the players becomes the attack table and the next
                // becomes the defence table.
                for (int i = 0; i < 2; i++, count++) {
                    if (i == 0) {
                        attackHomeSmartId = count;
                    } else if (i == 1) {
                        defenseHomeSmartId = count;
                    }
                    AttackHomeSmart so = (AttackHomeSmart) smartsMap.get(count);
                    so.init(count, this);
                    so.initOrigCard();
                    so.setColumn(i);
                    so.setName(SMART_NAME_HOME);
                }
                deckSmart = (DeckSmart) smartsMap.get(count);
                deckSmart.init(count, this);
                deckSmart.initOrigCard();
                deckSmart.setColumn(0);
                deckSmart.setName(SMART_NAME_DECK);
                count++;
                trashSmart = (DeckSmart) smartsMap.get(count);
                trashSmart.init(count, this);
                trashSmart.initOrigCard();
                trashSmart.setColumn(0);
                trashSmart.setName(SMART_NAME_TRASH);

                AttackHomeSmart attackHome = (AttackHomeSmart) smartsMap.get(attackHomeSmartId);
                AttackHomeSmart strugleHome = (AttackHomeSmart) smartsMap.get(defenseHomeSmartId);

                // Every smart, including the deck and the trash, gets both table links. This is
                // why every map value must be a `DurakSmart`.
                Iterator<Smart> it = smartsMap.values().iterator();
                while (it.hasNext()) {
                    DurakSmart so = (DurakSmart) it.next();
                    so.bindHomeSmarts(attackHome, strugleHome);
                }
                // Setting the counter to 0 after a full pass ends the retry loop.
                countAttempts = 0;
            } catch (Throwable ex) {
                countAttempts--;
                createSmarts();
                Log.e(TAG, "initSmarts error ", ex);
            }
        } while (countAttempts > 0);
    }

    /**
     * Fills a new map with empty holders in the id order that `initSmarts` expects. With two
     * players: players 1–2, tables 3–4, deck 5, trash 6.
     */
    private void createSmarts() {
        int count = FIRST_SMART_ID;
        smartsMap = new TreeMap<Integer, Smart>();
        int playersSize = durakConfig.getPlayersSize();
        for (int i = 0; i < playersSize; i++, count++) {
            PlayerSmart playerSmart = new PlayerSmart();
            smartsMap.put(count, playerSmart);
        }
        AttackHomeSmart attackHomeSmart = new AttackHomeSmart();
        smartsMap.put(count, attackHomeSmart);
        count++;
        StruggleHomeSmart struggleHomeSmart = new StruggleHomeSmart();
        smartsMap.put(count, struggleHomeSmart);
        count++;
        deckSmart = new DeckSmart();
        smartsMap.put(count, deckSmart);
        count++;
        trashSmart = new DeckSmart();
        smartsMap.put(count, trashSmart);
    }

    @Override
    public void cancelGameThread() {
        Log.v(TAG, "cancelGameThread");
        if (referee != null) referee.cancelTimer();
        super.cancelGameThread();
    }

    public boolean isGameInProgress() {
        return gameInProgress;
    }

    @Override
    public void setGameListener(GameListener gameListener) {
        this.gameListener = (DurakGameListener) gameListener;
    }

    @Override
    public DurakGameListener getGameListener() {
        return gameListener;
    }

    @Override
    public RateService getRateService() {
        return rs;
    }

    @Override
    public GameConfig getGameConfig() {
        return durakConfig;
    }

    public Referee getReferee() {
        return referee;
    }

    public int getFaze() {
        return faze;
    }

    public DurakSmart getTrashSmart() {
        return trashSmart;
    }

    public DurakSmart getDeckSmart() {
        return deckSmart;
    }

    @Override
    public void startGame(int typeDealing) {
        Log.v(TAG, "startGame");
        animateAction.setBanAnimate(true);
        stackFaze.clear();
        super.onStart();

        FPrepare fPrepare = new FPrepare();
        // Both pushes and the wake-up happen under the stack lock, so the game thread cannot take
        // a phase before the whole start sequence is queued.
        synchronized (stackFaze) {
            pushFaze(fPrepare);
            // Only a restart deal keeps the stored `randomSeed`. A new game draws a fresh one in
            // `FDealing`.
            fDealing.restart = typeDealing == START_TYPE_RESTART;
            pushFaze(fDealing);
            notifyGameThread();
        }
        super.startGameThread();
    }

    @Override
    public void onStart() {
        if (App.i().DEBUG) Log.v(TAG, "onStart");
        super.onStart();
        // A running game only needs its views redrawn from the saved state. Otherwise a new game
        // is dealt.
        if (gameInProgress) {
            pushFaze(new FRefreshCardCont());
            notifyGameThread();
        } else {
            startGame(START_TYPE_NEW);
        }
        super.startGameThread();
    }

    @Override
    public void onResume() {
        if (App.i().DEBUG) Log.v(TAG, "onResume");
        if (referee != null) referee.setPauseTimer(false);
        super.startGameThread();
        if (App.i().DEBUG) Log.v(TAG, "pause=" + isPause());
        // After a pause, a redraw phase is inserted on top of the stack, so the screen is
        // refreshed before any queued phase continues.
        if (isPause()) {
            synchronized (stackFaze) {
                insertToTopFaze(new FRefreshCardCont());
                notifyGameThread();
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (App.i().DEBUG) Log.v(TAG, "onPause");
        super.onPause();
        if (referee != null) referee.setPauseTimer(true);
    }

    @Override
    public void onUndoRedo(boolean redo) {
        runLockGameScreen();
        FUndoRedo fUndoRedo = new FUndoRedo(redo);
        synchronized (stackFaze) {
            pushFaze(fUndoRedo);
            pushFazeUnlockGameScreen();
            notifyGameThread();
        }
    }

    @Override
    public List<Card> getCardsAvailableForMove(Card src, Card target) {
        List<Card> list = null;
        if (target.getWhose() == 0) {
            Iterator<Smart> it = smartsMap.values().iterator();
            while (it.hasNext()) {
                Smart smart = it.next();
                if (smart.getName() == SMART_NAME_HOME) {
                    list = smart.getCardsAvailableForImp(src, null);
                    if (list != null && list.size() > 0) {
                        target.setWhose(smart.getId());
                        return list;
                    }
                }
            }
            return null;
        } else {
            DurakSmart smart = (DurakSmart) smartsMap.get(target.getWhose());
            if (smart == null) return null;
            list = smart.getCardsAvailableForImp(src, target);
        }
        return list;
    }

    @Override
    public void move(int srcSmartId, int targetSmartId, List<Card> cards, boolean banAnimation) {
        Log.v(TAG, "move");
        runLockGameScreen();

        // From here on in the round, `FLead` and `playerResponse` also log computer steps.
        humanMoved = true;

        DurakMove moveo = new DurakMove(srcSmartId, targetSmartId, cards);

        moveo.setCurrentStatus(new DurakStatus(referee.getStatus()));
        FMove fMove = new FMove(moveo);

        fMove.banAnimation = banAnimation;

        PlayerSmart so = (PlayerSmart) smartsMap.get(srcSmartId);
        so.setResponseCode(PlayerSmart.READY);
        so.setResponceCard(cards.get(0));

        moveo.setCurrentResponseCode(so.getResponseCode());
        moveo.setCurrentScreenMenuButtonCode(screenMenuButtonCode);

        // Moves are logged only during `FLead`. Deal phases never produce undo entries.
        if (faze == FAZE_LEAD) moveLog.add(moveo);

        synchronized (stackFaze) {
            pushFaze(fMove);
            // The queued move is followed by whatever phase `FLead` left waiting in
            // `nextFazePositive`, normally `FLead` itself.
            pushFaze(nextFazePositive);
            notifyGameThread();
        }
    }

    /**
     * Changes a player's answer code, for example to `PASS` when the player takes or stops
     * attacking. In the lead phase after a human move, it logs the change as an entry with no
     * cards. Undo and redo replay such an entry by restoring the old or new code rather than
     * moving cards.
     */
    public void playerResponse(int smartId, int responseCode) {
        PlayerSmart so = (PlayerSmart) smartsMap.get(smartId);
        int currentResponseCode = so.getResponseCode();
        int futureResponseCode = responseCode;
        so.setResponseCode(responseCode);

        if (faze == FAZE_LEAD && humanMoved) {
            DurakMove moveo = new DurakMove();
            moveo.setSrcSmartId(smartId);

            moveo.setCurrentResponseCode(currentResponseCode);
            moveo.setFutureResponseCode(futureResponseCode);
            moveo.setCurrentStatus(new DurakStatus(referee.getStatus()));
            moveo.setCurrentScreenMenuButtonCode(screenMenuButtonCode);
            moveLog.add(moveo);
        }
    }

    /**
     * Maps a dialog button to the phase stored for it. An unknown button acts as positive.
     * Clearing the stored dialog and toast keeps `FRefreshCardCont` from showing them again.
     */
    public void startNextFaze(int nexFaze) {
        Log.v(TAG, "startNextFaze");
        runLockGameScreen();
        gameDialog = null;
        gameToast = null;
        synchronized (stackFaze) {
            switch (nexFaze) {
                case DialogInterface.BUTTON_POSITIVE:
                    pushFaze(nextFazePositive);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    pushFaze(nextFazeNeutral);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pushFaze(nextFazeNegative);
                    break;
                default:
                    pushFaze(nextFazePositive);
                    break;
            }
            notifyGameThread();
            // All three targets are cleared after one use, so a second button press pushes null
            // instead of repeating a phase.
            nextFazeNegative = nextFazePositive = nextFazeNeutral = null;
        }
    }

    public void doSortedCardsOnGameThread() {
        pushFaze(fSortedCards);
        notifyGameThread();
    }

    @Override
    public void doRefreshDesignDeckOnGameThread() {
        pushFaze(new FRefreshDesignDeck());
        notifyGameThread();
    }

    @Override
    public TreeMap<Integer, Smart> getSmartsMap() {
        return smartsMap;
    }

    @Override
    public List<Card> getLastsCardOfSmart() {
        ArrayList<Card> list = new ArrayList<Card>(2);
        DurakStatus status = referee.getStatus();
        if (status.playerIdMove == status.playerIdStruggle) {
            list.add(smartsMap.get(defenseHomeSmartId).getBlankCard());
        } else {
            list.add(smartsMap.get(attackHomeSmartId).getBlankCard());
        }
        return list;
    }

    @Override
    public MoveLog getMoveLog() {
        return moveLog;
    }

    public int getNumRound() {
        return referee.getStatus().numRound;
    }

    public int getNumMove() {
        return referee.getStatus().numMove;
    }

    @Override
    protected void onFinallyGameThread() {
        if (App.i().DEBUG) Log.v(TAG, "onFinallyGameThread");
        if (referee != null) {
            referee.cancelTimer();
        }
        durakConfig.saveGame(this);
        super.onFinallyGameThread();
    }

    /**
     * Moves the cards in the model first, then asks the listener to animate them. `num` is the
     * index of the first moved card in the destination's list, or -1 if it is not found there.
     */
    private void flyCard(Smart srcSmart, Smart destSmart, List<Card> cards, int animateTime) {
        Log.v(TAG, "flyCard");
        srcSmart.removeCards(cards);
        destSmart.addCards(cards);

        int num = -1;

        Card card = cards.get(0);
        int count = 0;
        for (Card c : destSmart.getCards()) {
            if (card.equals(c)) {
                num = count;
                break;
            }
            count++;
        }

        AnimateAction animate = new AnimateAction(this);
        animate.setAnimate(animateTime);

        gameListener.relocateCards(srcSmart.getId(), destSmart.getId(), cards, num, animate);
        animate.pause();
    }

    /**
     * Shows the drop area only to a human who is on move: the defence table when that human is the
     * defender, otherwise the attack table. During computer turns both are hidden.
     */
    private void refreshVisibleBlankView() {
        DurakStatus status = referee.getStatus();
        PlayerSmart so = (PlayerSmart) smartsMap.get(status.playerIdMove);
        if (so.isManualControl()) {
            if (status.playerIdMove == status.playerIdStruggle) {
                gameListener.setVisibleBlankView(attackHomeSmartId, false);
                gameListener.setVisibleBlankView(defenseHomeSmartId, true);
            } else {
                gameListener.setVisibleBlankView(attackHomeSmartId, true);
                gameListener.setVisibleBlankView(defenseHomeSmartId, false);
            }
        } else {
            gameListener.setVisibleBlankView(attackHomeSmartId, false);
            gameListener.setVisibleBlankView(defenseHomeSmartId, false);
        }
    }

    private void refreshScreenMenuButton(int code) {
        screenMenuButtonCode = code;
        gameListener.setScreenMenuButton(screenMenuButtonCode);
    }

    private void showGameDialog(GameDialog gameDialog) {
        this.gameDialog = gameDialog;
        gameListener.showGameDialog(gameDialog);
    }

    private void showGameToast(GameDialog gameToast) {
        Log.d(TAG, "showGameToast toast = " + gameToast);
        this.gameToast = gameToast;
        gameListener.showGameToast(gameToast);
    }

    /**
     * Only the defender's answer affects the toast. `PASS` shows the take toast, and any other
     * code clears it. Answers from attackers leave the current toast unchanged.
     */
    private void showGameToast(PlayerSmart movablePlayerSmart,
                               DurakStatus status) {
        GameDialog gameToast;
        switch (movablePlayerSmart.getResponseCode()) {
            case PlayerSmart.PASS:
                if (movablePlayerSmart.getId() == status.playerIdStruggle) {
                    DurakGameTost.ToastTake toastTake = new DurakGameTost.ToastTake();
                    toastTake.smartId = movablePlayerSmart.getId();
                    gameToast = toastTake;
                    showGameToast(gameToast);
                }
                break;
            default:
                if (movablePlayerSmart.getId() == status.playerIdStruggle) {
                    showGameToast(null);
                }
        }
    }

    /**
     * Ends a round. It clears both tables, refills hands from the deck, checks for game over and
     * chooses the next attacker and defender before pushing `FLead`.
     */
    private final class FDeal implements Runnable, Serializable {
        private static final long serialVersionUID = 2697756079374694383L;

        @Override
        public void run() {
            faze = 0;
            Log.v(TAG, "FDeal Run");
            gameListener.setVisibleBlankView(attackHomeSmartId, false);
            gameListener.setVisibleBlankView(defenseHomeSmartId, false);

            // With a move animation of 400, for example, each dealt card flies for 200.
            int dealingTime = durakConfig.getAnimationMove() / 2;

            DurakStatus status = referee.getStatus();
            gameListener.showTypeYourMove(status.playerIdMove, faze);
            showGameToast(null);

            PlayerSmart smartStruggle = (PlayerSmart) smartsMap.get(status.playerIdStruggle);
            ArrayList<Card> srcCards = new ArrayList<Card>(1);
            // Code 1 from the defender means taking. The home cards then go to his hand instead of
            // the trash, and FLAG_NOTICED on each card carries that flag.
            boolean struggleToTake = smartStruggle.getResponseCode() == PlayerSmart.PASS;

            Smart destSmart;
            // The defender either takes all table cards into his hand or they go to the trash.
            if (struggleToTake) destSmart = smartStruggle;
            else destSmart = trashSmart;

            // Cards are taken from the end of each table's list, one per `flyCard` call, until the
            // table is empty.
            Iterator<Smart> it = smartsMap.values().iterator();
            while (it.hasNext()) {
                Smart smart = it.next();
                if (smart.getName() == SMART_NAME_HOME) {
                    while (smart.getCardsSize() > 0) {
                        Card card = smart.getLastCard();
                        card.setAttr(Card.FLAG_NOTICED, struggleToTake);
                        srcCards.clear();
                        srcCards.add(card);
                        flyCard(smart, destSmart, srcCards, dealingTime);
                    }
                }
            }

            // Draw order: the player who began the round, then the other attackers in seat order,
            // with the defender last. With four seats, the round begun by 2 and defender 3 gives
            // 2, 4, 1, 3, provided `getNextPlayerId` steps to the next seat and wraps after the
            // last one.
            ArrayList<PlayerSmart> destSmarts = new ArrayList<PlayerSmart>();
            destSmarts.add((PlayerSmart) smartsMap.get(status.playerIdBeginRound));
            int id = getNextAttackSmartId(status.playerIdBeginRound, status.playerIdStruggle, false);
            while (id != status.playerIdBeginRound) {
                destSmarts.add((PlayerSmart) smartsMap.get(id));
                id = getNextAttackSmartId(id, status.playerIdStruggle, false);
            }
            destSmarts.add(smartStruggle);

            // draw cards from the deck up to six per player
            for (int i = 0; i < destSmarts.size(); i++) {
                // A player already holding six or more cards draws none, because the count starts
                // at or below zero.
                PlayerSmart destPlayer = destSmarts.get(i);
                for (int q = 6 - destPlayer.getCardsSize(); q > 0; q--) {
                    if (deckSmart.getCardsSize() > 0) {
                        Card card = deckSmart.getLastCard();
                        srcCards.clear();
                        srcCards.add(card);

                        flyCard(deckSmart, destPlayer, srcCards, dealingTime);
                        gameListener.setDeckCount(deckSmart.getCardsSize());
                    } else {
                        break;
                    }
                }
                // Once the deck is empty, the remaining players in the order get nothing.
                if (deckSmart.getCardsSize() == 0) {
                    break;
                }
            }

            // The game can only end after the deck is exhausted. While cards remain, every round
            // goes on to the next one.
            if (deckSmart.getCardsSize() == 0) {
                int countPlayer = 0;
                int winnerId = 0;
                it = smartsMap.values().iterator();
                while (it.hasNext()) {
                    Smart smart = it.next();
                    if (smart.getName() == SMART_NAME_PLAYER && smart.getCardsSize() > 0) {
                        countPlayer++;
                        winnerId = smart.getId();
                    }
                }
                // With one player left holding cards, that player is the `winnerId` passed on.
                // With none left, the result is a draw and no one gets a win.
                if (countPlayer < 2) {
                    if (countPlayer == 0) {
                        winnerId = 0;
                        if (App.i().DEBUG) Log.d(TAG, "End game draw");
                    }
                    it = smartsMap.values().iterator();
                    while (it.hasNext()) {
                        Smart smart = it.next();
                        if (smart.getName() == SMART_NAME_PLAYER) {
                            DurakRate durakRate =
                                    (DurakRate) rs.getRate(smart.getId(), null);
                            if (durakRate == null) {
                                durakRate = new DurakRate(smart.getId());
                                rs.putRate(durakRate);
                            }
                            Statistic statistic = durakRate.getStatistic();
                            statistic.setTotalGame(statistic.getTotalGame() + 1);
                            // Every player's game count goes up by one, but a win is credited only
                            // to `winnerId`, and only when it is not 0.
                            if (winnerId != 0 && smart.getId() == winnerId) {
                                statistic.setWinning(statistic.getWinning() + 1);
                            }
                        }
                    }

                    durakConfig.saveRating(rs);
                    // The round ends here without pushing a phase, so the loop stops after
                    // `gameOver`.
                    gameInProgress = false;
                    gameListener.gameOver(winnerId);
                    return;
                }
            }

            // After a take, the defender loses his turn: the next seat with cards attacks,
            // skipping the defender. Otherwise the defender attacks next if he still holds cards.
            if (smartStruggle.getResponseCode() == PlayerSmart.PASS) {
                int attackerId = getNextAttackSmartId(smartStruggle.getId(), smartStruggle.getId(), true);
                status.playerIdBeginRound = attackerId;
                // Passing 0 as the defender id skips no seat for being the defender, because
                // player ids start at 1. Only empty hands are skipped.
                int struggleId = getNextAttackSmartId(attackerId, 0, true);
                status.playerIdStruggle = struggleId;
            } else {
                int attackerId;
                if (smartStruggle.getCardsSize() > 0) {
                    attackerId = smartStruggle.getId();
                } else {
                    attackerId = getNextAttackSmartId(smartStruggle.getId(), 0, true);
                }
                status.playerIdBeginRound = attackerId;
                int struggleId = getNextAttackSmartId(attackerId, 0, true);
                status.playerIdStruggle = struggleId;
            }

            // Answers are reset so that no pass or take carries over into the new round.
            it = smartsMap.values().iterator();
            while (it.hasNext()) {
                Smart smart = it.next();
                if (smart.getName() == SMART_NAME_PLAYER) {
                    PlayerSmart playerSmart = (PlayerSmart) smart;
                    playerSmart.setResponseCode(PlayerSmart.NO_RESPONSE);
                }
            }

            // The new round starts with the attacker on move.
            status.playerIdBeginDrawing = status.playerIdBeginRound;
            status.playerIdMove = status.playerIdBeginRound;

            gameListener.showDirectionMove(smartsMap.keySet(), status);
            pushFaze(fLead);

            Log.d(TAG, "end FDeal");
        }

        /**
         * Returns the first seat after `smartId` that is not `playerIdStruggle` and, when
         * `skeepPlayerBlank` is true, has cards in hand. The search only stops when such a seat is
         * found.
         */
        private int getNextAttackSmartId(int smartId, int playerIdStruggle, boolean skeepPlayerBlank) {
            int nextId;
            Smart smart;
            int next;
            int playersSize = durakConfig.getPlayersSize();
            next = Util.getNextPlayerId(smartId, playersSize);
            smart = smartsMap.get(next);
            nextId = next;
            while (nextId == playerIdStruggle || (skeepPlayerBlank && smart.getCardsSize() == 0)) {
                nextId = Util.getNextPlayerId(nextId, playersSize);
                smart = smartsMap.get(nextId);
            }
            next = nextId;
            return next;
        }
    }

    /**
     * Shuffles the whole pack into the deck, deals six cards to each player, and sets the trump
     * and the first attacker. It then hands over to `FRedealing`.
     */
    private final class FDealing implements Runnable, Serializable {
        private static final long serialVersionUID = 2863332624841401065L;
        /**
         * Set by `startGame` before this phase is queued.
         */
        private boolean restart = false;

        @Override
        public void run() {
            faze = 0;
            PackOfCards packOfCards = getPackOfCards();
            // The pack and all holders are emptied first, so a redeal starts from 36 cards no
            // matter where the previous game stopped.
            packOfCards.release();

            Iterator<Smart> it = smartsMap.values().iterator();
            while (it.hasNext()) {
                Smart smart = it.next();
                smart.removeAllCards();
            }
            deckSmart.removeAllCards();

            // Id 0 matches no map key. This temporary holder exists only to receive a copy of
            // every card in the pack.
            PlayerSmart allCardsSmart = new PlayerSmart();
            allCardsSmart.init(0, DurakGameManager.this);
            packOfCards.copyAllInto(allCardsSmart);

            ArrayList<Card> cards = new ArrayList<Card>(allCardsSmart.getCards());

            // A restart with a stored seed of at least 1 keeps that seed. A new game, or a missing
            // seed, takes a new one from the clock.
            if (!restart || randomSeed < 1) {
                randomSeed = Utilites.rnd(1, Integer.MAX_VALUE, (int) System.currentTimeMillis());
            }

            // Cards are drawn at random positions from the remaining list and appended to the deck
            // until the list is empty.
            while (!cards.isEmpty()) {
                int ixCard = Utilites.rnd(0, cards.size() - 1, randomSeed);
                Card card = cards.get(ixCard);
                deckSmart.addCard(card);
                cards.remove(ixCard);
            }

            animateAction.setAnimate(0);
            animateAction.setEndAnimate(false);
            gameListener.fillCardCont(smartsMap.values(), animateAction);
            animateAction.pause();

            // `dealing` takes cards from the end of the deck list, so the first card stays at the
            // bottom, and its suit becomes the trump.
            dealing();
            DurakStatus status = referee.getStatus();
            status.suitTrump = deckSmart.getFirstCard().getSuit();

            ArrayList<Card> playersCards = new ArrayList<Card>();
            it = smartsMap.values().iterator();
            while (it.hasNext()) {
                Smart smart = it.next();
                if (smart.getName() == SMART_NAME_PLAYER) playersCards.addAll(smart.getCards());
            }

            // The owner of the lowest trump starts. If no player holds a trump, the owner of the
            // lowest card under `getCardMin` starts.
            Card cardMin = Util.getTrumpCardMin(playersCards, status.suitTrump);
            if (cardMin == null) cardMin = Util.getCardMin(playersCards, false, status.suitTrump);
            status.playerIdBeginRound = cardMin.getWhose();

            status.playerIdMove = status.playerIdBeginRound;
            status.playerIdBeginDrawing = status.playerIdBeginRound;
            // The defender is the seat after the first attacker.
            status.playerIdStruggle = Util.getNextPlayerId(status.playerIdBeginDrawing, durakConfig.getPlayersSize());
            status.numMove = 0;
            it = smartsMap.values().iterator();
            while (it.hasNext()) {
                Smart smart = it.next();
                if (smart.getName() == SMART_NAME_PLAYER) {
                    PlayerSmart playerSmart = (PlayerSmart) smart;
                    playerSmart.setResponseCode(PlayerSmart.NO_RESPONSE);
                }
            }

            gameListener.setPlayerBar(smartsMap.keySet(), status);
            gameListener.showDirectionMove(smartsMap.keySet(), status);
            gameListener.setDeclaringTrump(status);
            gameListener.setDeckCount(deckSmart.getCardsSize());

            // Undo history never reaches back across a deal.
            moveLog.removeAllMoves();
            gameListener.setEnableUndoRedo(false, false);

            humanMoved = false;
            // Pushed straight onto `stackFaze`, not through `pushFaze`.
            stackFaze.push(fRedealing);
        }

        /**
         * Deals `playersSize` × 6 cards from the end of the deck list, round-robin over the
         * players in id order. Other smarts in the list are stepped over. With two players, 12
         * cards go out and 24 stay in the deck.
         */
        private void dealing() {
            int animateTime = 0;

            ArrayList<Card> srcCardVector = new ArrayList<Card>(deckSmart.getCards());
            ArrayList<Card> cardV = new ArrayList<Card>(1);
            cardV.add(new Card());
            ArrayList<Smart> smartsV = new ArrayList<Smart>(smartsMap.values());

            int ixSmart = 0;
            int ixCard = srcCardVector.size() - 1;
            int count = durakConfig.getPlayersSize() * 6;
            while (count > 0) {
                Smart smart = smartsV.get(ixSmart);

                // Non-player holders come after the players in id order, so the index runs past
                // them and wraps to 0.
                if (smart.getName() != SMART_NAME_PLAYER) {
                    ixSmart++;
                    if (ixSmart >= smartsV.size()) {
                        ixSmart = 0;
                    }
                    continue;
                }

                Card card = srcCardVector.get(ixCard);
                smart.addCard(card);
                count--;

                // Cards dealt to seat 1 are flagged to be shown face up.
                if (smart.getId() == 1) {
                    card.setAttr(Card.FLAG_REQUEST_FACE, true);
                }
                srcCardVector.remove(ixCard);
                ixCard--;
                ixSmart++;

                if (ixSmart >= smartsV.size()) {
                    ixSmart = 0;
                }

                cardV.set(0, card);

                if (animateTime > 0 && !animateAction.isBanAnimate()) {
                    animateAction.setAnimate(animateTime);
                    animateAction.setEndAnimate(false);
                    gameListener.relocateCards(deckSmart.getId(), smart.getId(), cardV, -1, animateAction);
                    animateAction.pause();
                }
            }

            // Without per-card animation, the deck is rebuilt from the undealt list and every
            // container is redrawn in one pass.
            if (animateTime <= 0 || animateAction.isBanAnimate()) {
                deckSmart.removeAllCards();
                deckSmart.getCards().addAll(srcCardVector);

                animateAction.setAnimate(0);
                animateAction.setEndAnimate(false);
                gameListener.fillCardCont(smartsMap.values(), animateAction);
                animateAction.pause();
            }

        }
    }

    /**
     * Starts play after a deal by queuing a sort of the human's hand and the first lead step.
     */
    private final class FRedealing implements Runnable, Serializable {
        private static final long serialVersionUID = -9016800515246536094L;

        @Override
        public void run() {
            Log.v(TAG, "FRedealing Run");
            faze = 0;
            stackFaze.push(fSortedCards);
            stackFaze.push(fLead);
        }
    }

    /**
     * One step of a round. It either ends the round, passes the turn to another attacker, waits
     * for the human, or plays one card for a computer player, then queues itself again.
     */
    private final class FLead implements Runnable, Serializable {
        private static final long serialVersionUID = -1876607102296055971L;

        /**
         * Set at the start of each run and read by `moveCard` and `setNextAttackSmart` during that
         * same run.
         */
        DurakStatus status;
        PlayerSmart smartMove;


        @Override
        public void run() {
            faze = FAZE_LEAD;
            Log.v(TAG, "FLead Run");
            status = referee.getStatus();
            smartMove = (PlayerSmart) smartsMap.get(status.playerIdMove);

            gameListener.showTypeYourMove(status.playerIdMove, faze);

            Smart smartStrugglehome = smartsMap.get(defenseHomeSmartId);
            Smart smartAttackhome = smartsMap.get(attackHomeSmartId);
            PlayerSmart smartStruggle = (PlayerSmart) smartsMap.get(status.playerIdStruggle);

            if (App.i().DEBUG) Log.d(TAG, "smartMove = " + smartMove.getId() + " smartStruggle = " + smartStruggle
                    .getId());

            // Starts at 1 for the defender, then adds each other player who has passed. With three
            // players, two passes reach 3, which equals `playersSize`.
            int countAnswerTake = 1;

            Iterator<Smart> it = smartsMap.values().iterator();
            while (it.hasNext()) {
                Smart smart = it.next();
                if (smart.getName() == SMART_NAME_PLAYER && smart.getId() != status.playerIdStruggle) {
                    PlayerSmart playerSmart = (PlayerSmart) smart;
                    if (playerSmart.getResponseCode() == PlayerSmart.PASS) countAnswerTake++;
                }
            }

            // End of round: six cards beaten; every attacker passed, checked while an attacker is
            // on move or while the defender began drawing; the defender taking with as many open
            // cards as he holds; or the defender left with no cards.
            boolean condition1 = smartStrugglehome.getCardsSize() == 6;
            boolean condition2 = countAnswerTake >= durakConfig.getPlayersSize() && smartMove.getId() != status.playerIdStruggle;
            boolean condition3 = countAnswerTake >= durakConfig.getPlayersSize() && status.playerIdBeginDrawing ==
                    status.playerIdStruggle;
            // Example for the take case: 4 attack cards and 1 beaten card with 3 cards in the
            // defender's hand gives 4 == 1 + 3, so nothing more can be added.
            boolean condition4 = smartStruggle.getResponseCode() == PlayerSmart.PASS && smartAttackhome.getCardsSize() ==
                    smartStrugglehome.getCardsSize() + smartStruggle.getCardsSize();
            boolean condition5 = smartStruggle.getCardsSize() == 0;

            if (condition1 || condition2 || condition3 || condition4 || condition5) {
                if (App.i().DEBUG) Log.d(TAG, "Конец раунда " +
                        " condition1=" + condition1 +
                        " condition2=" + condition2 +
                        " condition3=" + condition3 +
                        " condition4=" + condition4 +
                        " condition5=" + condition5);
                refreshScreenMenuButton(DurakGameScreenController.SCR_MENU_BLANK_ID);

                // The round-end dialog is shown only when animation is off or the setting asks for
                // it, the human still has cards, and the human is not the one taking. Its positive
                // button leads to `FDeal`.
                if ((durakConfig.getAnimationMove() == 0 || durakConfig.showDialogueRoundCompleted()) &&
                        smartsMap.get(1).getCardsSize() != 0 &&
                        !(smartStruggle.isManualControl() && smartStruggle.getResponseCode() == PlayerSmart.PASS)) {
                    DurakGameDialog.DialogRoundFinish dialog = new DurakGameDialog.DialogRoundFinish();
                    dialog.smartId = status.playerIdStruggle;
                    dialog.take = smartStruggle.getResponseCode() == PlayerSmart.PASS;

                    showGameDialog(dialog);
                    nextFazePositive = fDeal;
                } else {
                    // Without a dialog, the round ends at once.
                    pushFaze(fDeal);
                }
                // Undo cannot cross a round boundary.
                moveLog.removeAllMoves();
                gameListener.setEnableUndoRedo(false, false);
                humanMoved = false;

            } else {
                // An attacker who has passed hands the turn to the next attacker without playing.
                if (smartMove.getResponseCode() == PlayerSmart.PASS) {
                    if (App.i().DEBUG) Log.d(TAG, "Переход хода");
                    setNextAttackSmart();
                    pushFaze(fLead);
                } else {
                    gameListener.showDirectionMove(smartsMap.keySet(), status);
                    refreshVisibleBlankView();

                    // Computer turns run straight on. The button is blanked, and the last human
                    // log entry records that blank as its after-state.
                    if (!smartMove.isManualControl()) {
                        refreshScreenMenuButton(DurakGameScreenController.SCR_MENU_BLANK_ID);

                        DurakMove moveo = (DurakMove) moveLog.getLastMove();
                        if (moveo != null && humanMoved) {
                            moveo.setFutureScreenMenuButtonCode(screenMenuButtonCode);
                        }
                    } else {
                        // A `READY` human has already played through `move`. The code is reset and
                        // execution falls through to the play below, which uses `getResponceCard`.
                        switch (smartMove.getResponseCode()) {
                            case PlayerSmart.READY:
                                smartMove.setResponseCode(PlayerSmart.NO_RESPONSE);
                                break;
                            case PlayerSmart.NO_RESPONSE:
                                // Buttons for a waiting human: take for the defender; for an
                                // attacker with cards on the table, OK once the defender has taken
                                // and pass otherwise.
                                if (smartMove.getId() == smartStruggle.getId()) {
                                    refreshScreenMenuButton(DurakGameScreenController.SCR_MENU_TAKE_ID);
                                } else {
                                    if (smartMove.isAvailableToAttackCards()) {
                                        if (smartAttackhome.getCardsSize() > 0) {
                                            if (smartStruggle.getResponseCode() == PlayerSmart.PASS) {
                                                refreshScreenMenuButton(DurakGameScreenController.SCR_MENU_OK_ID);
                                            } else {
                                                refreshScreenMenuButton(DurakGameScreenController.SCR_MENU_PASS_ID);
                                            }
                                        }
                                    } else {
                                        // A human attacker with no card that can be added is
                                        // passed automatically and the loop continues without
                                        // waiting.
                                        smartMove.setResponseCode(PlayerSmart.PASS);
                                        pushFaze(fLead);
                                        return;
                                    }
                                }
                                // wait for the human player's move
                                runUnlockGameScreen();
                                // The phase stops here. The human's `move` or a dialog button
                                // later pushes `fLead` to continue.
                                nextFazePositive = fLead;
                                DurakMove moveo = (DurakMove) moveLog.getLastMove();
                                if (moveo != null && humanMoved) {
                                    moveo.setFutureScreenMenuButtonCode(screenMenuButtonCode);
                                }
                                return;
                        }
                    }

                    if (smartMove.getId() == status.playerIdStruggle) {
                        if (App.i().DEBUG) Log.d(TAG, "защита");

                        Card card;
                        // A human defender's card has already moved through `move`. A computer
                        // defender picks one with `leadStruggle`, where null means taking.
                        if (smartMove.isManualControl()) card = smartMove.getResponceCard();
                        else card = smartMove.leadStruggle();

                        // After each defence, the turn returns to the attacker who was on move.
                        status.playerIdMove = status.playerIdBeginDrawing;
                        if (card != null) {
                            if (!smartMove.isManualControl()) moveCard(card, smartStrugglehome.getId());
                            pushFaze(fLead);
                        } else { // взять карты
                            playerResponse(smartMove.getId(), PlayerSmart.PASS);
                            showGameToast(smartMove, status);
                            pushFaze(fLead);
                        }
                    } else {
                        if (App.i().DEBUG) Log.d(TAG, "Атака");

                        Card card = null;
                        if (smartMove.isManualControl()) {
                            card = smartMove.getResponceCard();
                        } else if (smartStruggle.getCardsSize() + smartStrugglehome.getCardsSize() >
                                smartAttackhome.getCardsSize()) {
                            card = smartMove.leadAttack();
                        }

                        if (card != null) {
                            if (!smartMove.isManualControl()) moveCard(card, attackHomeSmartId);
                            // An attacker who has played his last card is marked as passed, so
                            // `setNextAttackSmart` and the end checks count him out.
                            if (smartMove.getCardsSize() == 0) {
                                smartMove.setResponseCode(PlayerSmart.PASS);
                            }

                            // While the defender has not taken, each new card gives him the turn
                            // and reopens the other attackers who hold cards. After a take, the
                            // attacker keeps the turn to add more.
                            if (smartStruggle.getResponseCode() != PlayerSmart.PASS) {
                                status.playerIdMove = status.playerIdStruggle;
                                it = smartsMap.values().iterator();
                                while (it.hasNext()) {
                                    Smart smart = it.next();
                                    if (smart.getName() == SMART_NAME_PLAYER
                                            && smart.getId() != status.playerIdStruggle
                                            && smart.getCardsSize() != 0) {
                                        ((PlayerSmart) smart).setResponseCode(PlayerSmart.NO_RESPONSE);
                                    }
                                }
                            }

                            pushFaze(fLead);
                        } else {
                            playerResponse(smartMove.getId(), PlayerSmart.PASS);
                            if (App.i().DEBUG) Log.d(TAG, "Переход хода 2");
                            setNextAttackSmart();
                            pushFaze(fLead);
                        }
                    }
                }
            }
        }

        /**
         * Plays a computer card straight away on the game thread. The card is turned face up, the
         * referee is told, and `FMove` runs inline, so the card is moved before the next `FLead`
         * runs.
         */
        private void moveCard(Card card, int destSmartId) {
            card.setAttr(Card.FLAG_REQUEST_FACE, true);
            DurakMove move = new DurakMove(smartMove.getId(), destSmartId, card);
            move.setCurrentStatus(new DurakStatus(referee.getStatus()));
            move.setCurrentScreenMenuButtonCode(screenMenuButtonCode);
            referee.move(smartMove.getId(), destSmartId);
            FMove fMove = new FMove(move);
            fMove.banAnimation = false;

            // Computer moves are logged only after the human has moved in this round. `undo` then
            // rolls them back together with the human's move.
            if (faze == FAZE_LEAD && humanMoved) moveLog.add(move);
            fMove.run();
        }

        /**
         * Moves the turn to the next seat that is neither the defender nor empty-handed, marking
         * each skipped empty attacker as passed. The new mover also becomes
         * `playerIdBeginDrawing`.
         */
        private void setNextAttackSmart() {
            Smart next;
            int playersSize = durakConfig.getPlayersSize();
            status.playerIdMove = Util.getNextPlayerId(smartMove.getId(), playersSize);
            next = smartsMap.get(status.playerIdMove);

            // The loop stops after `playersSize` + 1 steps without success and keeps the last seat
            // reached.
            int count = playersSize;
            while ((status.playerIdMove == status.playerIdStruggle) || (next.getCardsSize() == 0)) {
                if (count < 0) {
                    Log.d(TAG, "setNextAttackSmart break");
                    status.playerIdMove = next.getId();
                    break;
                }

                if (status.playerIdMove != status.playerIdStruggle && next.getCardsSize() == 0) {
                    ((PlayerSmart) next).setResponseCode(PlayerSmart.PASS);
                }
                status.playerIdMove = Util.getNextPlayerId(status.playerIdMove, playersSize);
                next = smartsMap.get(status.playerIdMove);

                count--;
            }

            status.playerIdBeginDrawing = status.playerIdMove;
        }
    }

    /**
     * Re-sorts the human's hand (seat 1) and redraws only that container.
     */
    private final class FSortedCards implements Runnable, Serializable {
        private static final long serialVersionUID = -5894234666088700919L;

        @Override
        public void run() {
            Log.v(TAG, "FSortedCards Run");
            PlayerSmart smart = (PlayerSmart) smartsMap.get(1);
            smart.renewCardsCollection();
            ArrayList<Smart> list = new ArrayList<Smart>(1);
            list.add(smart);
            gameListener.refreshCardContainer(list);
        }
    }

    private final class FRefreshDesignDeck implements Runnable, Serializable {
        private static final long serialVersionUID = 4476452266099095220L;

        @Override
        public void run() {
            Log.v(TAG, "FRefreshDesignDeck Run");
            ArrayList<Smart> list = new ArrayList<Smart>();
            list.addAll(smartsMap.values());
            // The trash is left out of the redraw. All other containers get the card images of the
            // current deck design.
            list.remove(trashSmart);
            getPackOfCards().refreshImagesId(durakConfig.getDesignDeck(), 0);
            gameListener.refreshCardContainer(list);
        }
    }

    /**
     * Undo or redo for one human step. After the replay, both tables are laid out again and the
     * buttons reflect what the log still allows.
     */
    private final class FUndoRedo implements Runnable, Serializable {
        private static final long serialVersionUID = -843840153073486221L;

        private boolean redo;

        public FUndoRedo(boolean redo) {
            this.redo = redo;
        }

        @Override
        public void run() {
            // Only the undo branch replays moves. In both cases the tables and buttons are
            // refreshed.
            if (!redo) {
                undo();
            }
            gameListener.relayoutCardContainer(attackHomeSmartId);
            gameListener.relayoutCardContainer(defenseHomeSmartId);
            gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
        }

        /**
         * Walks the log backwards. Entries without cards restore the snapshot status and the
         * player's earlier answer, and card moves are flown back. It stops after undoing an entry
         * by seat 1, so the computer replies are undone together with the human step before them.
         */
        public void undo() {
            if (faze == FAZE_LEAD) {
                while (true) {
                    DurakMove moveo = (DurakMove) moveLog.getPrevMove();
                    if (moveo == null) {
                        break;
                    }
                    if (moveo.getTargetSmartId() == 0 || moveo.getCards(getPackOfCards()) == null) {
                        referee.setStatus(new DurakStatus((DurakStatus) moveo.getCurrentStatus()));
                        PlayerSmart smart = (PlayerSmart) smartsMap.get(moveo.getSrcSmartId());
                        smart.setResponseCode(moveo.getCurrentResponseCode());
                        showGameToast(smart, referee.getStatus());
                    } else {
                        PlayerSmart playerSmart = (PlayerSmart) smartsMap.get(moveo.getSrcSmartId());
                        referee.setStatus(new DurakStatus((DurakStatus) moveo.getCurrentStatus()));

                        // The reverse move swaps source and target and uses the cards as
                        // `getRevesrCards` gives them.
                        Move reverseMove = new Move(moveo.getTargetSmartId(), moveo.getSrcSmartId(),
                                moveo.getRevesrCards(getPackOfCards()));

                        FMove fMove = new FMove(reverseMove);
                        gameListener.showTypeYourMove(playerSmart.getId(), faze);
                        fMove.run();
                    }
                    refreshScreenMenuButton(moveo.getCurrentScreenMenuButtonCode());

                    if (moveo.getSrcSmartId() == 1) {
                        return;
                    }
                }
            }
        }

        /**
         * Replays forward from each entry's after-state. The first entry is always applied, then
         * following entries until the next one made by seat 1, which is left for the next redo.
         */
        public void redo() {

            if (faze == FAZE_LEAD) {
                DurakMove moveo = (DurakMove) moveLog.getNextMove();
                if (moveo != null) {
                    referee.setStatus(new DurakStatus((DurakStatus) moveo.getFutureStatus()));
                    FMove fMove = new FMove(moveo);
                    fMove.run();
                    while (true) {
                        DurakMove moveo2;
                        // `getNextMoveTest` only looks ahead, so a seat 1 entry is not consumed
                        // when the loop stops on it.
                        moveo = (DurakMove) moveLog.getNextMoveTest();
                        if (moveo == null) {
                            break;
                        }
                        if (moveo.getSrcSmartId() == 1) {
                            break;
                        }
                        moveo2 = (DurakMove) moveLog.getNextMove();
                        if (moveo2 == null) {
                            return;
                        }
                        moveo = moveo2;
                        if (moveo.getTargetSmartId() == 0 || moveo.getCards(getPackOfCards()) == null) {
                            referee.setStatus(new DurakStatus((DurakStatus) moveo.getFutureStatus()));
                            PlayerSmart srcSmart = (PlayerSmart) smartsMap.get(moveo.getSrcSmartId());
                            srcSmart.setResponseCode(moveo.getFutureResponseCode());
                            showGameToast(srcSmart, referee.getStatus());
                            if (App.i().DEBUG) Log.d(TAG, "srcSmart id=" + srcSmart.getId() + " resp=" +
                                    moveo.getFutureResponseCode() + " stus=" + referee.getStatus().getPlayerIdStruggle());
                        } else {
                            referee.setStatus(new DurakStatus((DurakStatus) moveo.getFutureStatus()));
                            FMove fMove2 = new FMove(moveo);
                            PlayerSmart playerSmart = (PlayerSmart) smartsMap.get(moveo.getSrcSmartId());
                            gameListener.showTypeYourMove(playerSmart.getId(), faze);
                            fMove2.run();
                        }
                        refreshScreenMenuButton(moveo.getFutureScreenMenuButtonCode());
                        Log.d(TAG, "redo2=1" + screenMenuButtonCode);
                    }
                }
            }
        }
    }  // FUndoRedo

    /**
     * Performs a move, or a `MoveLog` of moves, by changing the holders and animating. It runs
     * either as a queued phase or inline from `moveCard` and undo/redo.
     */
    private final class FMove implements Runnable, Serializable {
        private static final long serialVersionUID = -6640224108174507269L;

        private MoveLog moveCont;
        private boolean banAnimation = false;

        /**
         * A `MoveLog` is itself a `Move`, so a whole sequence can be passed in and replayed in
         * order.
         */
        public FMove(Move move) {
            if (move instanceof MoveLog) {
                moveCont = (MoveLog) move;
            } else {
                moveCont = new MoveLog();
                moveCont.add(move);
            }
        }

        @Override
        public void run() {
            Log.v(TAG, "FMove Run");
            gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());

            // Becomes true after the first card that actually travels. A later rotation in the
            // same sequence then turns its card face up, while one before any travel turns it face
            // down.
            boolean openCard = false;
            int move_animation_time = durakConfig.getAnimationMove();
            for (int i = 0; i < moveCont.size(); i++) {
                Move moveo = moveCont.getMoveAt(i);
                if (moveo.getCards(getPackOfCards()).size() == 0) continue;

                // A move whose source equals its target does not relocate anything and only flips
                // the last card of the move.
                if (moveo.getSrcSmartId() == moveo.getTargetSmartId()) {
                    rotateCard(moveo, openCard, move_animation_time);
                } else {
                    int time;
                    if (banAnimation) time = 0;
                    else time = move_animation_time;
                    flyCard(moveo, time);
                    openCard = true;
                }
            }
        }

        private void rotateCard(Move moveo, boolean openCard, int move_animation_time) {
            Log.v(TAG, "FMove rotateCard");
            List<Card> cards = moveo.getCards(getPackOfCards());
            Card card = cards.get(cards.size() - 1);
            card.setAttr(Card.FLAG_FACE, openCard);

            int time;
            // The flip takes a fixed 250 whenever move animation is on at all.
            if (move_animation_time > 0) time = 250;
            else time = 0;

            AnimateAction animate = new AnimateAction(DurakGameManager.this);
            animate.setAnimate(time);

            gameListener.rotateCard(card, animate);
            animate.pause();
        }

        private void flyCard(Move moveo, int animateTime) {
            Log.v(TAG, "FMove flyCard");
            Smart srcSmart = smartsMap.get(moveo.getSrcSmartId());
            Smart destSmart = smartsMap.get(moveo.getTargetSmartId());

            List<Card> cards = moveo.getCards(getPackOfCards());

            srcSmart.removeCards(cards);
            destSmart.addCards(cards);

            int num = -1;
            // Cards dropped on a table get index -1, while other destinations get the position of
            // the first moved card.
            if (destSmart.getName() != SMART_NAME_HOME) {
                Card card = cards.get(0);
                int count = 0;
                for (Card c : destSmart.getCards()) {
                    if (card.equals(c)) {
                        num = count;
                        break;
                    }
                    count++;
                }
            }

            AnimateAction animate = new AnimateAction(DurakGameManager.this);
            animate.setAnimate(animateTime);

            gameListener.relocateCards(srcSmart.getId(), destSmart.getId(), cards, num, animate);
            animate.pause();
            Log.d(TAG, "FMove flyCard ended");
        }

    } // FMove

    /**
     * Resets all game state for a new game: a new referee, log and smarts, with the screen locked
     * and every view cleared. `FDealing` runs after it.
     */
    private final class FPrepare implements Runnable, Serializable {
        private static final long serialVersionUID = 3921508689772484065L;
        private int typeDealing = 0;

        @Override
        public void run() {
            Log.v(TAG, "FPrepare run");
            runLockGameScreen();
            faze = 0;
            // The menu button starts blank until `FLead` sets one for the human.
            screenMenuButtonCode = DurakGameScreenController.SCR_MENU_BLANK_ID;
            referee = new Referee(DurakGameManager.this, durakConfig);
            moveLog = new MoveLog();
            createSmarts();
            initSmarts();
            animateAction.setBanAnimate(false);
            humanMoved = false;
            gameInProgress = true;

            if (referee != null) {
                referee.cancelTimer();
            }

            // When `typeDealing` is new or restart, the log and the referee status are cleared.
            if (typeDealing == START_TYPE_NEW || typeDealing == START_TYPE_RESTART) {
                moveLog.removeAllMoves();
                referee.release();
            }

            DurakStatus status = referee.getStatus();
            if (typeDealing == START_TYPE_NEW) {
                // For a new game, a random seat from 1 to `playersSize` is stored as the dealer.
                status.playerIdDealing = Utilites.rnd(1, durakConfig.getPlayersSize(),
                        System.currentTimeMillis());
            }

            gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
            gameListener.setPlayerBar(smartsMap.keySet(), status);
            gameListener.setScreenMenuButton(screenMenuButtonCode);
            showGameDialog(null);
            showGameToast(null);
        }
    } // FPrepare

    /**
     * Redraws the whole screen from the current state: cards, the mover, player bars, any pending
     * dialog or toast, the menu button, the trump and the deck count. It runs after a resume or a
     * reload, where views may have been rebuilt.
     */
    private final class FRefreshCardCont implements Runnable, Serializable {
        private static final long serialVersionUID = -3765545427230172616L;

        @Override
        public void run() {
            Log.v(TAG, "FRefreshCardCont run");
            // The screen lock is restored first, because the redraw can run in the middle of a
            // locked step.
            resumeLockScreen();
            gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
            AnimateAction animate = new AnimateAction(DurakGameManager.this);
            gameListener.fillCardCont(smartsMap.values(), animate);
            animate.pause();

            DurakStatus status = referee.getStatus();
            PlayerSmart smartMove = (PlayerSmart) smartsMap.get(status.playerIdMove);
            gameListener.showTypeYourMove(smartMove.getId(), faze);
            gameListener.setPlayerBar(smartsMap.keySet(), status);
            gameListener.showGameDialog(gameDialog);
            gameListener.showGameToast(gameToast);
            gameListener.showDirectionMove(smartsMap.keySet(), status);
            gameListener.setScreenMenuButton(screenMenuButtonCode);
            gameListener.setDeclaringTrump(status);
            // A loaded game can reach here without deck cards, so the count falls back to 0.
            if (deckSmart != null && deckSmart.getCards() != null) {
                gameListener.setDeckCount(deckSmart.getCardsSize());
            } else {
                gameListener.setDeckCount(0);
            }
        }
    }
}
