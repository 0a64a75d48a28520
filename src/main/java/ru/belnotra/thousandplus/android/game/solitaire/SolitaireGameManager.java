package ru.belnotra.thousandplus.android.game.solitaire;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.MoveLog;
import ru.belnotra.cardsdk.game.PackOfCards;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.thousandplus.client.configuration.SolitaireConfig;

/**
 * Klondike with one deck. The deal and every action of the user run as phases on the game
 * thread. An action is logged as one batch of moves (the cards, then the card it leaves face up
 * on a tableau pile, as a move from the pile to itself) with the status before and after it, so
 * undo replays the batch backwards and redo forwards.
 */
public final class SolitaireGameManager extends GameManager {

	private static final String TAG = "SolitaireGameManager";

	private static final long serialVersionUID = -4412310262816127905L;

	public static final int SMART_NAME_TABLEAU = 1;
	public static final int SMART_NAME_HOME = 2;
	public static final int SMART_NAME_STOCK = 3;
	public static final int SMART_NAME_WASTE = 4;
	public static final int SMART_NAME_NEW_DECK = 5;

	public static final int SCORING_NONE = 0;
	public static final int SCORING_STANDARD = 1;
	public static final int SCORING_VEGAS = 2;

	/**
	 * Smart ids: the homes 1..4 come first, so a double tap tries them before the tableau piles
	 * 5..11; then the stock, the waste and the new deck.
	 */
	private static final int FIRST_TABLEAU_ID = 5;
	private static final int STOCK_ID = 12;
	private static final int WASTE_ID = 13;
	private static final int NEW_DECK_ID = 14;

	private static final int[] WEIGHTS = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

	private transient SolitaireConfig solitaireConfig;
	private transient SolitaireGameListener gameListener;
	private transient Timer timer;

	private TreeMap<Integer, Smart> smartsMap;
	private MoveLog moveLog;
	private SolitaireStatus status;
	private boolean gameInProgress;
	private long randomSeed;

	/**
	 * The rules the running game was dealt with: changed settings apply from the next deal.
	 */
	private int takeCard;
	private int scoring;

	/**
	 * Seconds played; not part of the status, so undo does not turn the clock back.
	 */
	private int time;

	@Override
	public void init(Controller controller, boolean load) {
		Log.v(TAG, "init");
		super.init(controller, load);
		solitaireConfig = (SolitaireConfig) controller.getGameScreenController(2).getGameConfig();
		if (gameInProgress && load) {
			try {
				getPackOfCards().init(solitaireConfig);
				moveLog.init();
				initSmarts();
			} catch (Throwable ex) {
				gameInProgress = false;
				load = false;
				Log.e(TAG, "init error ", ex);
			}
		}
		if (!gameInProgress || !load) {
			setPackOfCards(new PackOfCards(52, WEIGHTS, solitaireConfig.getDesignDeck(), 0));
			createSmarts();
			initSmarts();
		}
	}

	private void createSmarts() {
		smartsMap = new TreeMap<Integer, Smart>();
		for (int id = 1; id <= NEW_DECK_ID; id++) {
			smartsMap.put(id, id < FIRST_TABLEAU_ID ? new HomeSmart() : id < STOCK_ID ? new SolitaireSmart() : new DeckSmart());
		}
	}

	private void initSmarts() {
		for (Map.Entry<Integer, Smart> entry : smartsMap.entrySet()) {
			int id = entry.getKey();
			Smart smart = entry.getValue();
			smart.init(id, this);
			smart.initOrigCard();
			if (id < FIRST_TABLEAU_ID) {
				smart.setName(SMART_NAME_HOME);
				smart.setColumn(id - 1);
			} else if (id < STOCK_ID) {
				smart.setName(SMART_NAME_TABLEAU);
				smart.setColumn(id - FIRST_TABLEAU_ID);
			} else {
				smart.setName(SMART_NAME_STOCK + id - STOCK_ID);
			}
		}
	}

	@Override
	public void startGame(int startType) {
		Log.v(TAG, "startGame " + startType);
		stackFaze.clear();
		super.onStart();
		synchronized (stackFaze) {
			pushFaze(new FPrepare());
			pushFaze(new FDealing(startType == START_TYPE_RESTART));
			notifyGameThread();
		}
		super.startGameThread();
	}

	/**
	 * A running game is only drawn again; otherwise a new game is dealt.
	 */
	@Override
	public void onStart() {
		super.onStart();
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
		super.startGameThread();
		if (isPause()) {
			synchronized (stackFaze) {
				insertToTopFaze(new FRefreshCardCont());
				notifyGameThread();
			}
		}
		super.onResume();
	}

	@Override
	public void cancelGameThread() {
		cancelTimer();
		super.cancelGameThread();
	}

	/**
	 * The game is saved whenever the game thread ends.
	 */
	@Override
	protected void onFinallyGameThread() {
		cancelTimer();
		solitaireConfig.saveGame(this);
	}

	@Override
	public void onUndoRedo(boolean redo) {
		runLockGameScreen();
		pushFazes(new FUndoRedo(redo));
	}

	/**
	 * The cards that go with src onto the pile of target, or null. A home takes one card at a
	 * time, and every pile is checked against its own top card whatever card of it was chosen.
	 */
	@Override
	public List<Card> getCardsAvailableForMove(Card src, Card target) {
		Smart srcSmart = smartsMap.get(src.getWhose());
		Smart targetSmart = smartsMap.get(target.getWhose());
		if (srcSmart == null || targetSmart == null || srcSmart == targetSmart) return null;
		List<Card> cards = srcSmart.getSubCards(src);
		if (cards == null || (targetSmart.getName() == SMART_NAME_HOME && cards.size() > 1)) return null;
		List<Card> accepted = targetSmart.getCardsAvailableForImp(src, getTopCard(targetSmart));
		return accepted == null || accepted.isEmpty() ? null : new ArrayList<Card>(cards);
	}

	/**
	 * The top card, or the blank, of every home and then every tableau pile.
	 */
	@Override
	public List<Card> getLastsCardOfSmart() {
		ArrayList<Card> cards = new ArrayList<Card>(11);
		for (Smart smart : smartsMap.values()) {
			if (smart.getName() == SMART_NAME_HOME || smart.getName() == SMART_NAME_TABLEAU) {
				cards.add(getTopCard(smart));
			}
		}
		return cards;
	}

	private static Card getTopCard(Smart smart) {
		return smart.getCardsSize() == 0 ? smart.getBlankCard() : smart.getLastCard();
	}

	/**
	 * Called for a move the user made. A face-down card the move uncovers on a tableau pile is
	 * turned face up in the same batch.
	 */
	@Override
	public void move(int srcSmartId, int targetSmartId, List<Card> cards, boolean banAnimation) {
		MoveLog batch = startBatch();
		Smart srcSmart = smartsMap.get(srcSmartId);
		int srcName = srcSmart.getName();
		batch.add(new Move(srcSmartId, targetSmartId, cards));
		if (smartsMap.get(targetSmartId).getName() == SMART_NAME_HOME) {
			addScore(10, 5);
		} else if (srcName == SMART_NAME_HOME) {
			addScore(-15, -5);
		} else if (srcName == SMART_NAME_WASTE) {
			addScore(5, 0);
		}
		List<Card> srcCards = (List<Card>) srcSmart.getCards();
		int index = srcCards.size() - cards.size() - 1;
		if (srcName == SMART_NAME_TABLEAU && index >= 0 && !srcCards.get(index).isAttr(Card.FLAG_FACE)) {
			batch.add(new Move(srcSmartId, srcSmartId, srcCards.get(index)));
			addScore(5, 0);
		}
		pushBatch(batch, banAnimation);
	}

	/**
	 * A tap on the stock: its next takeCard cards go face up to the waste. An empty stock takes the
	 * waste back face down, as long as the scoring allows another pass.
	 */
	public void clickDeckBack() {
		Smart stock = smartsMap.get(STOCK_ID);
		boolean turnWaste = stock.getCardsSize() == 0;
		List<Card> cards = new ArrayList<Card>(smartsMap.get(turnWaste ? WASTE_ID : STOCK_ID).getCards());
		if (cards.isEmpty() || (turnWaste && !canTurnWaste())) return;
		Collections.reverse(cards);

		MoveLog batch = startBatch();
		Move move;
		if (turnWaste) {
			move = new Move(WASTE_ID, STOCK_ID, cards);
			status.passes++;
			addScore(takeCard == 1 ? -100 : -20, 0);
		} else {
			move = new Move(STOCK_ID, WASTE_ID, cards.subList(0, Math.min(takeCard, cards.size())));
		}
		// undo puts the cards back in their old order
		move.setReversCards(true);
		batch.add(move);
		pushBatch(batch, false);
	}

	/**
	 * Vegas allows one pass through the stock when one card is turned, three when three are.
	 */
	private boolean canTurnWaste() {
		return scoring != SCORING_VEGAS || status.passes < (takeCard == 1 ? 0 : 2);
	}

	private void addScore(int standardPoints, int vegasPoints) {
		if (scoring == SCORING_STANDARD) {
			status.score = Math.max(0, status.score + standardPoints);
		} else if (scoring == SCORING_VEGAS) {
			status.score += vegasPoints;
		}
	}

	private MoveLog startBatch() {
		runLockGameScreen();
		MoveLog batch = new MoveLog();
		batch.setCurrentStatus(new SolitaireStatus(status));
		return batch;
	}

	private void pushBatch(MoveLog batch, boolean banAnimation) {
		batch.setFutureStatus(new SolitaireStatus(status));
		moveLog.add(batch);
		FMove fMove = new FMove(batch);
		fMove.banAnimation = banAnimation;
		pushFazes(fMove);
	}

	/**
	 * Queues an action, then the status it leaves and the unlock of the screen.
	 */
	private void pushFazes(Runnable faze) {
		synchronized (stackFaze) {
			pushFaze(faze);
			pushFaze(new FShowStatus());
			pushFazeUnlockGameScreen();
			notifyGameThread();
		}
	}

	private void fill() {
		AnimateAction animate = new AnimateAction(this);
		gameListener.fillCardCont(smartsMap.values(), animate);
		animate.pause();
	}

	/**
	 * The model changes first; the stock and the new deck hold their cards face down, the waste
	 * face up.
	 */
	private void flyCard(Smart srcSmart, Smart destSmart, List<Card> cards, int animateTime) {
		srcSmart.removeCards(cards);
		destSmart.addCards(cards);
		int name = destSmart.getName();
		if (name == SMART_NAME_STOCK || name == SMART_NAME_WASTE || name == SMART_NAME_NEW_DECK) {
			for (Card card : cards) {
				card.setAttr(Card.FLAG_FACE, name == SMART_NAME_WASTE);
			}
		}
		AnimateAction animate = new AnimateAction(this);
		animate.setAnimate(animateTime);
		gameListener.relocateCards(srcSmart.getId(), destSmart.getId(), cards, -1, animate);
		animate.pause();
	}

	private void showTimeScore() {
		gameListener.initTimeScore(solitaireConfig.isTimed(), scoring);
		gameListener.setTime(time);
		showStatus();
	}

	private void showStatus() {
		gameListener.setScore(status.score);
		gameListener.setImageLevel(smartsMap.get(STOCK_ID),
				smartsMap.get(WASTE_ID).getCardsSize() > 0 && canTurnWaste() ? 0 : 1);
		gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
	}

	/**
	 * Ticks once a second while the game is not paused. A timed standard game loses 2 points
	 * every 10 seconds.
	 */
	private void startTimer() {
		cancelTimer();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!isPause()) {
					time++;
					gameListener.setTime(time);
					if (time % 10 == 0 && solitaireConfig.isTimed() && scoring == SCORING_STANDARD) {
						addScore(-2, 0);
						gameListener.setScore(status.score);
					}
				}
			}
		}, 1000, 1000);
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * A won game: a timed standard game of 30 seconds or more earns 700000 / seconds.
	 */
	private void gameOver() {
		gameInProgress = false;
		cancelTimer();
		int bonus = scoring == SCORING_STANDARD && solitaireConfig.isTimed() && time >= 30 ? 700000 / time : 0;
		status.score += bonus;
		Statistic statistic = solitaireConfig.getStatistic();
		statistic.setWinning(statistic.getWinning() + 1);
		solitaireConfig.saveStatistic(statistic);
		gameListener.gameOver(status.score, time, bonus);
	}

	public boolean isGameInProgress() {
		return gameInProgress;
	}

	public int getTakeCard() {
		return takeCard;
	}

	public int getScoring() {
		return scoring;
	}

	@Override
	public MoveLog getMoveLog() {
		return moveLog;
	}

	@Override
	public SolitaireGameListener getGameListener() {
		return gameListener;
	}

	@Override
	public void setGameListener(GameListener gameListener) {
		this.gameListener = (SolitaireGameListener) gameListener;
	}

	@Override
	public GameConfig getGameConfig() {
		return solitaireConfig;
	}

	@Override
	public TreeMap<Integer, Smart> getSmartsMap() {
		return smartsMap;
	}

	/**
	 * A new game: the rules from the settings, a clear score and log, empty piles.
	 */
	private final class FPrepare implements Runnable, Serializable {
		private static final long serialVersionUID = 3063915297712203155L;

		@Override
		public void run() {
			runLockGameScreen();
			cancelTimer();
			takeCard = solitaireConfig.getDraw();
			scoring = solitaireConfig.getScoring();
			status = new SolitaireStatus();
			status.score = scoring == SCORING_VEGAS ? -52 : 0;
			time = 0;
			moveLog = new MoveLog();
			createSmarts();
			initSmarts();
			gameInProgress = true;
			showTimeScore();
		}
	}

	/**
	 * Shuffles the pack into the new deck and deals from it: 1 to 7 cards to the tableau piles,
	 * the last of each face up, and the other 24 to the stock. A restart deals the same order
	 * again.
	 */
	private final class FDealing implements Runnable, Serializable {
		private static final long serialVersionUID = -2700906536451566284L;

		private final boolean restart;

		FDealing(boolean restart) {
			this.restart = restart;
		}

		@Override
		public void run() {
			PackOfCards packOfCards = getPackOfCards();
			packOfCards.release();
			if (!restart || randomSeed == 0) {
				randomSeed = System.nanoTime();
			}
			ArrayList<Card> cards = new ArrayList<Card>(packOfCards.size());
			for (int i = 0; i < packOfCards.size(); i++) {
				cards.add(packOfCards.getCardAt(i));
			}
			Collections.shuffle(cards, new Random(randomSeed));
			Smart newDeck = smartsMap.get(NEW_DECK_ID);
			newDeck.addCards(cards);
			fill();

			int animateTime = solitaireConfig.getAnimationDealing();
			for (int row = 0; row < 7; row++) {
				for (int column = row; column < 7; column++) {
					Card card = newDeck.getLastCard();
					card.setAttr(Card.FLAG_FACE, column == row);
					flyCard(newDeck, smartsMap.get(FIRST_TABLEAU_ID + column), Collections.singletonList(card), animateTime);
				}
			}
			flyCard(newDeck, smartsMap.get(STOCK_ID), new ArrayList<Card>(newDeck.getCards()), animateTime);

			Statistic statistic = solitaireConfig.getStatistic();
			statistic.setTotalGame(statistic.getTotalGame() + 1);
			solitaireConfig.saveStatistic(statistic);
			showStatus();
			startTimer();
			pushFazeUnlockGameScreen();
		}
	}

	/**
	 * Plays a batch in order. A move of a pile to itself turns its card: face up when it follows a
	 * flight in the batch (a move), face down when it comes first (its undo).
	 */
	private final class FMove implements Runnable, Serializable {
		private static final long serialVersionUID = -7519458734960361318L;

		private final MoveLog moveCont;

		private boolean banAnimation;

		FMove(MoveLog moveCont) {
			this.moveCont = moveCont;
		}

		@Override
		public void run() {
			int animateTime = solitaireConfig.getAnimationMove();
			boolean open = false;
			for (int i = 0; i < moveCont.size(); i++) {
				Move move = moveCont.getMoveAt(i);
				List<Card> cards = move.getCards(getPackOfCards());
				if (move.getSrcSmartId() == move.getTargetSmartId()) {
					Card card = cards.get(cards.size() - 1);
					card.setAttr(Card.FLAG_FACE, open);
					AnimateAction animate = new AnimateAction(SolitaireGameManager.this);
					animate.setAnimate(animateTime > 0 ? 250 : 0);
					gameListener.rotateCard(card, animate);
					animate.pause();
				} else {
					flyCard(smartsMap.get(move.getSrcSmartId()), smartsMap.get(move.getTargetSmartId()), cards,
							banAnimation ? 0 : animateTime);
					open = true;
				}
			}
		}
	}

	private final class FUndoRedo implements Runnable, Serializable {
		private static final long serialVersionUID = 8112360707283939742L;

		private final boolean redo;

		FUndoRedo(boolean redo) {
			this.redo = redo;
		}

		@Override
		public void run() {
			MoveLog batch = (MoveLog) (redo ? moveLog.getNextMove() : moveLog.getPrevMove());
			if (batch == null) {
				return;
			}
			SolitaireStatus before = (SolitaireStatus) batch.getCurrentStatus();
			SolitaireStatus after = (SolitaireStatus) batch.getFutureStatus();
			// the score changes only by what the move changed, so the timer's deductions stay
			int points = redo ? after.score - before.score : before.score - after.score;
			addScore(points, points);
			status.passes = redo ? after.passes : before.passes;
			if (redo) {
				new FMove(batch).run();
			} else {
				MoveLog back = new MoveLog();
				for (int i = batch.size() - 1; i > -1; i--) {
					Move move = batch.getMoveAt(i);
					back.add(new Move(move.getTargetSmartId(), move.getSrcSmartId(), move.getRevesrCards(getPackOfCards())));
				}
				new FMove(back).run();
			}
		}
	}

	/**
	 * Shows what an action left and ends the game once all 52 cards are home.
	 */
	private final class FShowStatus implements Runnable, Serializable {
		private static final long serialVersionUID = -1466931916035512787L;

		@Override
		public void run() {
			showStatus();
			int homeCards = 0;
			for (int id = 1; id < FIRST_TABLEAU_ID; id++) {
				homeCards += smartsMap.get(id).getCardsSize();
			}
			if (homeCards == 52 && gameInProgress) {
				gameOver();
			}
		}
	}

	/**
	 * Draws the whole table again after a restore or a pause.
	 */
	private final class FRefreshCardCont implements Runnable, Serializable {
		private static final long serialVersionUID = 5190772283102434560L;

		@Override
		public void run() {
			resumeLockScreen();
			fill();
			showTimeScore();
			if (gameInProgress) {
				startTimer();
			}
		}
	}

}
