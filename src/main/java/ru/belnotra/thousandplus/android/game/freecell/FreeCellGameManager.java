package ru.belnotra.thousandplus.android.game.freecell;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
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
import ru.belnotra.cardsdk.util.Utilites;
import ru.belnotra.thousandplus.client.configuration.FreeCellConfig;
import ru.belnotra.thousandplus.client.customization.FreeCellCustom;

/**
 * FreeCell: a numbered deal of one pack, face up from the deck into eight columns, played onto
 * four free cells and four homes. The number alone decides the deal, so a restart deals the same
 * cards again.
 */
public final class FreeCellGameManager extends GameManager {
	public static final int FIRST_SMART_ID = 1;
	public static final int SMART_NAME_COLUMN = 1;
	public static final int SMART_NAME_CELL = 2;
	public static final int SMART_NAME_HOME = 3;
	public static final int SMART_NAME_DECK = 4;

	/** How many piles each name has: 8 columns, 4 free cells, 4 homes, 1 deck. */
	private static final int[] SMARTS_SIZE = {8, 4, 4, 1};

	/** The deck, the last smart. */
	private static final int DECK_SMART_ID = 17;

	private static final int[] WEIGHT_CARDS = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

	private static final long serialVersionUID = -3530384473532317781L;

	private static final String TAG = "FreeCellGameManager";

	private transient FreeCellConfig freeCellConfig;
	private transient FreeCellCustom freeCellCustom;
	private transient FreeCellGameListener gameListener;

	private TreeMap<Integer, Smart> smartsMap;

	private MoveLog moveLog;

	private int dealNumber;

	private boolean gameInProgress;

	/**
	 * A running game comes back from the saved state when load is set; otherwise, or when that
	 * fails, the piles are made anew and the next start deals.
	 */
	@Override
	public void init(Controller controller, boolean load) {
		Log.v(TAG, "init");
		super.init(controller, load);
		freeCellConfig = (FreeCellConfig) controller.getConfiguration().getGameConfig(5);
		freeCellCustom = (FreeCellCustom) controller.getCustomization().getGameCustom(5);
		if (gameInProgress && load) {
			try {
				getPackOfCards().init(freeCellConfig);
				moveLog.init();
				initSmarts();
			} catch (Throwable ex) {
				gameInProgress = false;
				load = false;
				Log.e(TAG, "init error ", ex);
			}
		}
		if (!gameInProgress || !load) {
			setPackOfCards(new PackOfCards(52, WEIGHT_CARDS, freeCellConfig.getDesignDeck(), 0));
			moveLog = new MoveLog();
			smartsMap = new TreeMap<Integer, Smart>();
			for (int id = FIRST_SMART_ID; id <= DECK_SMART_ID; id++) {
				smartsMap.put(id, new FreeCellSmart());
			}
			initSmarts();
		}
	}

	/**
	 * Ids run columns 1..8, free cells 9..12, homes 13..16, deck 17; columns count from 0 in
	 * each name.
	 */
	private void initSmarts() {
		int id = FIRST_SMART_ID;
		for (int name = SMART_NAME_COLUMN; name <= SMART_NAME_DECK; name++) {
			for (int column = 0; column < SMARTS_SIZE[name - 1]; column++, id++) {
				Smart smart = smartsMap.get(id);
				smart.init(id, this);
				smart.initOrigCard();
				smart.setName(name);
				smart.setColumn(column);
			}
		}
	}

	public boolean isGameInProgress() {
		return gameInProgress;
	}

	public int getDealNumber() {
		return dealNumber;
	}

	/**
	 * The cards not yet on the homes.
	 */
	public int getRemainsCards() {
		int count = getPackOfCards().size();
		for (Smart smart : smartsMap.values()) {
			if (smart.getName() == SMART_NAME_HOME) {
				count -= smart.getCardsSize();
			}
		}
		return count;
	}

	@Override
	public void setGameListener(GameListener gameListener) {
		this.gameListener = (FreeCellGameListener) gameListener;
	}

	@Override
	public FreeCellGameListener getGameListener() {
		return gameListener;
	}

	@Override
	public GameConfig getGameConfig() {
		return freeCellConfig;
	}

	@Override
	public TreeMap<Integer, Smart> getSmartsMap() {
		return smartsMap;
	}

	@Override
	public MoveLog getMoveLog() {
		return moveLog;
	}

	/**
	 * A new game takes a new deal number; a restart (START_TYPE_RESTART) deals the current one
	 * again.
	 */
	@Override
	public void startGame(int startType) {
		Log.v(TAG, "startGame");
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
	 * A running game only redraws its state; otherwise a new game is started.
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

	/**
	 * The game is saved whenever the game thread finishes.
	 */
	@Override
	protected void onFinallyGameThread() {
		freeCellConfig.saveGame(this);
		super.onFinallyGameThread();
	}

	/**
	 * The move is logged at once; its cards fly on the game thread.
	 */
	@Override
	public void move(int srcSmartId, int targetSmartId, List<Card> cards, boolean banAnimation) {
		Log.v(TAG, "move");
		runLockGameScreen();
		Move move = new Move(srcSmartId, targetSmartId, cards);
		moveLog.add(move);
		pushMove(move, false, banAnimation);
	}

	/**
	 * Undo flies the last move back, redo flies the undone move again.
	 */
	@Override
	public void onUndoRedo(boolean redo) {
		Move move = redo ? moveLog.getNextMove() : moveLog.getPrevMove();
		if (move != null) {
			runLockGameScreen();
			pushMove(move, !redo, false);
		}
	}

	private void pushMove(Move move, boolean back, boolean banAnimation) {
		synchronized (stackFaze) {
			pushFaze(new FMove(move, back, banAnimation));
			pushFazeUnlockGameScreen();
			notifyGameThread();
		}
	}

	/**
	 * The cards from src up that may go onto the pile of target, or null: src must head a run
	 * that its pile lets go, the target pile must take it, and the run may be no longer than the
	 * free cells and empty columns allow.
	 */
	@Override
	public List<Card> getCardsAvailableForMove(Card src, Card target) {
		Smart srcSmart = smartsMap.get(src.getWhose());
		FreeCellSmart targetSmart = (FreeCellSmart) smartsMap.get(target.getWhose());
		if (srcSmart == null || targetSmart == null || srcSmart == targetSmart) {
			return null;
		}
		List<Card> cards = srcSmart.getSubCards(src);
		if (cards == null || cards.size() > getMaxRun(targetSmart) || !targetSmart.isTake(src, cards.size())) {
			return null;
		}
		return cards;
	}

	/**
	 * One more than the empty free cells, doubled for each empty column other than the target.
	 */
	private int getMaxRun(Smart target) {
		int cells = 1;
		int columns = 0;
		for (Smart smart : smartsMap.values()) {
			if (smart != target && smart.getCardsSize() == 0) {
				if (smart.getName() == SMART_NAME_CELL) {
					cells++;
				} else if (smart.getName() == SMART_NAME_COLUMN) {
					columns++;
				}
			}
		}
		return cells << columns;
	}

	/**
	 * The drop targets, homes first and free cells next, so that a double tap sends a card home
	 * before it tries a cell: each pile's top card, or its blank when it is empty.
	 */
	@Override
	public List<Card> getLastsCardOfSmart() {
		ArrayList<Card> list = new ArrayList<Card>(16);
		for (int name : new int[] {SMART_NAME_HOME, SMART_NAME_CELL, SMART_NAME_COLUMN}) {
			for (Smart smart : smartsMap.values()) {
				if (smart.getName() == name) {
					Card card = smart.getLastCard();
					list.add(card == null ? smart.getBlankCard() : card);
				}
			}
		}
		return list;
	}

	/**
	 * Empties every pile and lays the pack into the deck in the order made from number; the deal
	 * takes the cards from the top.
	 */
	void shuffle(int number) {
		PackOfCards packOfCards = getPackOfCards();
		packOfCards.release();
		ArrayList<Card> cards = new ArrayList<Card>(packOfCards.size());
		for (int i = 0; i < packOfCards.size(); i++) {
			cards.add(packOfCards.getCardAt(i));
		}
		Collections.shuffle(cards, new Random(number));
		for (Smart smart : smartsMap.values()) {
			smart.removeAllCards();
		}
		smartsMap.get(DECK_SMART_ID).addCards(cards);
	}

	/**
	 * Draws every pile anew and waits until the screen has done it.
	 */
	private void fillCardCont() {
		AnimateAction animate = new AnimateAction(this);
		gameListener.fillCardCont(smartsMap.values(), animate);
		animate.pause();
	}

	/**
	 * Updates the model before animating; the cards go on top of the target.
	 */
	private void flyCard(Smart srcSmart, Smart destSmart, List<Card> cards, int animateTime) {
		srcSmart.removeCards(cards);
		destSmart.addCards(cards);
		AnimateAction animate = new AnimateAction(this);
		animate.setAnimate(animateTime);
		gameListener.relocateCards(srcSmart.getId(), destSmart.getId(), cards, -1, animate);
		animate.pause();
	}

	/**
	 * Resets the state of a game; the screen stays locked until the deal is done.
	 */
	private final class FPrepare implements Runnable, Serializable {
		private static final long serialVersionUID = 6398043795810256284L;

		@Override
		public void run() {
			Log.v(TAG, "FPrepare run");
			runLockGameScreen();
			moveLog.removeAllMoves();
			gameInProgress = true;
			gameListener.setEnableUndoRedo(false, false);
		}
	}

	/**
	 * Deals the pack of the deal number card by card into the columns, left to right, so the
	 * first four get 7 cards and the others 6. Each deal counts as a game in the statistic.
	 */
	private final class FDealing implements Runnable, Serializable {
		private static final long serialVersionUID = -2271578536604919587L;

		private final boolean restart;

		FDealing(boolean restart) {
			this.restart = restart;
		}

		@Override
		public void run() {
			Log.v(TAG, "FDealing run");
			if (!restart || dealNumber < 1) {
				int number;
				do {
					number = Utilites.rnd(1, freeCellCustom.getMaxDealNumber());
				} while (number == dealNumber);
				dealNumber = number;
			}
			shuffle(dealNumber);
			Statistic statistic = freeCellConfig.getStatistic();
			statistic.setTotalGame(statistic.getTotalGame() + 1);
			freeCellConfig.saveStatistic(statistic);

			gameListener.setDealNumber(dealNumber);
			gameListener.setRemainsCards(getRemainsCards());
			fillCardCont();

			// With no dealing animation the cards are laid at once and drawn in one fill.
			int time = freeCellConfig.getAnimationDealing();
			Smart deck = smartsMap.get(DECK_SMART_ID);
			for (int i = 0; deck.getCardsSize() > 0; i++) {
				Card card = deck.getLastCard();
				card.setAttr(Card.FLAG_FACE, true);
				ArrayList<Card> cards = new ArrayList<Card>(1);
				cards.add(card);
				Smart column = smartsMap.get(FIRST_SMART_ID + i % SMARTS_SIZE[0]);
				if (time > 0) {
					flyCard(deck, column, cards, time);
				} else {
					deck.removeCards(cards);
					column.addCards(cards);
				}
			}
			if (time <= 0) {
				fillCardCont();
			}
			pushFazeUnlockGameScreen();
		}
	}

	/**
	 * Flies the cards of a move, or back from its target to its source for an undo. With all
	 * cards home the game is won: the win is counted and the screen told.
	 */
	private final class FMove implements Runnable, Serializable {
		private static final long serialVersionUID = 4021772640873580561L;

		private final Move move;
		private final boolean back;
		private final boolean banAnimation;

		FMove(Move move, boolean back, boolean banAnimation) {
			this.move = move;
			this.back = back;
			this.banAnimation = banAnimation;
		}

		@Override
		public void run() {
			Log.v(TAG, "FMove run");
			Smart srcSmart = smartsMap.get(back ? move.getTargetSmartId() : move.getSrcSmartId());
			Smart destSmart = smartsMap.get(back ? move.getSrcSmartId() : move.getTargetSmartId());
			flyCard(srcSmart, destSmart, move.getCards(getPackOfCards()),
					banAnimation ? 0 : freeCellConfig.getAnimationMove());
			gameListener.setRemainsCards(getRemainsCards());
			if (getRemainsCards() == 0) {
				gameInProgress = false;
				moveLog.removeAllMoves();
				Statistic statistic = freeCellConfig.getStatistic();
				statistic.setWinning(statistic.getWinning() + 1);
				freeCellConfig.saveStatistic(statistic);
				gameListener.gameOver();
			}
			gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
		}
	}

	/**
	 * Redraws every view from the model after resume or restore.
	 */
	private final class FRefreshCardCont implements Runnable, Serializable {
		private static final long serialVersionUID = -6217604632146386338L;

		@Override
		public void run() {
			Log.v(TAG, "FRefreshCardCont run");
			resumeLockScreen();
			gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
			gameListener.setDealNumber(dealNumber);
			gameListener.setRemainsCards(getRemainsCards());
			fillCardCont();
		}
	}

}
