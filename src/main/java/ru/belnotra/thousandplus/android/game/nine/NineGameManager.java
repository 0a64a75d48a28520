package ru.belnotra.thousandplus.android.game.nine;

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
import ru.belnotra.cardsdk.game.RateService;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.client.configuration.NineConfig;
import ru.belnotra.thousandplus.client.customization.NineCustom;

/**
 * The nine game: three players, the user south (id 1), west (2) and east (3), lay their cards on
 * four centre lines (ids 4 to 7). The holder of the nine of diamonds opens each round with it;
 * then each player in turn lays a nine or the next card of an open line, or passes and pays the
 * stake into the bank. The first to empty the hand takes the bank. The game is over at the end of
 * a round when a player's credit can no longer pay the stake.
 */
public final class NineGameManager extends GameManager {

	private static final String TAG = "NineGameManager";

	private static final long serialVersionUID = -3021559046287316484L;

	public static final int GAME_ID = 0;
	public static final int PLAYERS_SIZE = 3;
	public static final int LINES_SIZE = 4;
	public static final int FIRST_SMART_ID = 1;

	public static final int SMART_NAME_PLAYER = 1;
	public static final int SMART_NAME_LINE = 2;

	/**
	 * The nine of diamonds (type * 10 + suit) opens every round.
	 */
	public static final int FIRST_CARD_ID = Card.TYPE_NINE * 10 + Card.SUIT_DIAMONDS;

	private static final int[] WEIGHTS = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

	private TreeMap<Integer, Smart> smartsMap;
	NineStatus status;
	private MoveLog moveLog;
	private boolean gameInProgress;

	/**
	 * The computers' moves are logged only after the user's first card of the round, so an undo
	 * always ends on the user's own card.
	 */
	private boolean humanMoved;

	/**
	 * Each deal of a game is shuffled with this seed and the round number, so a restart deals the
	 * same cards again.
	 */
	private int randomSeed;

	/**
	 * The winner whose round-end bubble waits for its button, 0 when none waits.
	 */
	private int roundWinnerId;

	private Runnable nextFazePositive;

	private transient NineConfig config;
	private transient NineCustom custom;
	private transient NineGameListener gameListener;
	private transient RateService rs;
	private transient Random random;

	private transient FDealing fDealing;
	private transient FTurn fTurn;

	@Override
	public void init(Controller controller, boolean load) {
		Log.v(TAG, "init");
		super.init(controller, load);

		config = (NineConfig) controller.getConfiguration().getGameConfig(GAME_ID);
		custom = (NineCustom) controller.getCustomization().getGameCustom(GAME_ID);
		random = new Random();
		fDealing = new FDealing();
		fTurn = new FTurn();

		if (gameInProgress && load) {
			try {
				getPackOfCards().init(config);
				moveLog.init();
				initSmarts();
			} catch (Throwable e) {
				gameInProgress = false;
				load = false;
				Log.e(TAG, "init error ", e);
			}
		}
		if (!gameInProgress || !load) {
			setPackOfCards(new PackOfCards(36, WEIGHTS, config.getDesignDeck(), 0));
			createSmarts();
			initSmarts();
		}

		rs = config.loadRating();
		if (rs == null) rs = new RateService();
		rs.init(FIRST_SMART_ID, PLAYERS_SIZE);
	}

	/**
	 * Ids 1..3 are the players (columns 0 south, 1 west, 2 east), 4..7 the lines (columns 0..3).
	 */
	private void createSmarts() {
		smartsMap = new TreeMap<Integer, Smart>();
		int id = FIRST_SMART_ID;
		for (int i = 0; i < PLAYERS_SIZE; i++) {
			smartsMap.put(id++, new PlayerSmart());
		}
		for (int i = 0; i < LINES_SIZE; i++) {
			smartsMap.put(id++, new LineSmart());
		}
	}

	private void initSmarts() {
		int id = FIRST_SMART_ID;
		for (Smart smart : smartsMap.values()) {
			smart.init(id, this);
			getPackOfCards().copyCardInto(smart);
			boolean player = id < FIRST_SMART_ID + PLAYERS_SIZE;
			smart.setName(player ? SMART_NAME_PLAYER : SMART_NAME_LINE);
			smart.setColumn(player ? id - FIRST_SMART_ID : id - FIRST_SMART_ID - PLAYERS_SIZE);
			smart.setManualControl(id == FIRST_SMART_ID);
			id++;
		}
	}

	public boolean isGameInProgress() {
		return gameInProgress;
	}

	public NineStatus getStatus() {
		return status;
	}

	@Override
	public void setGameListener(GameListener gameListener) {
		this.gameListener = (NineGameListener) gameListener;
	}

	@Override
	public NineGameListener getGameListener() {
		return gameListener;
	}

	@Override
	public GameConfig getGameConfig() {
		return config;
	}

	@Override
	public RateService getRateService() {
		return rs;
	}

	@Override
	public TreeMap<Integer, Smart> getSmartsMap() {
		return smartsMap;
	}

	@Override
	public MoveLog getMoveLog() {
		return moveLog;
	}

	@Override
	public void startGame(int typeStart) {
		Log.v(TAG, "startGame");
		stackFaze.clear();
		FPrepare fPrepare = new FPrepare();
		fPrepare.restart = typeStart == START_TYPE_RESTART;
		synchronized (stackFaze) {
			pushFaze(fPrepare);
			pushFaze(fDealing);
			notifyGameThread();
		}
		super.startGameThread();
	}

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
		if (isPause() && gameInProgress) {
			synchronized (stackFaze) {
				// the screen is drawn again before play goes on after a pause
				insertToTopFaze(new FRefreshCardCont());
				notifyGameThread();
			}
		}
		super.onResume();
	}

	@Override
	protected void onFinallyGameThread() {
		config.saveGame(this);
		super.onFinallyGameThread();
	}

	@Override
	public void onUndoRedo(boolean redo) {
		runLockGameScreen();
		synchronized (stackFaze) {
			pushFaze(new FUndoRedo(redo));
			pushFazeUnlockGameScreen();
			notifyGameThread();
		}
	}

	/**
	 * The round-end bubble's button: deals the next round.
	 */
	public void startNextFaze(int action) {
		runLockGameScreen();
		roundWinnerId = 0;
		synchronized (stackFaze) {
			pushFaze(nextFazePositive);
			notifyGameThread();
		}
	}

	/**
	 * Whether the rules let the card be laid now: the player whose turn it is holds it, and until
	 * the nine of diamonds lies on a line it is the only card that may be laid.
	 */
	private boolean canLay(Card card) {
		return status != null && card.getWhose() == status.playerIdMove
				&& (card.getId() == FIRST_CARD_ID || getPackOfCards().getCard(FIRST_CARD_ID).getWhose() >= FIRST_SMART_ID + PLAYERS_SIZE);
	}

	/**
	 * A target with whose 0 stands for the first line that takes the card; that line's id is
	 * written into it.
	 */
	@Override
	public List<Card> getCardsAvailableForMove(Card movedCard, Card targetCard) {
		if (!canLay(movedCard)) {
			return null;
		}
		if (targetCard.getWhose() == 0) {
			LineSmart line = getLine(movedCard);
			if (line == null) {
				return null;
			}
			targetCard.setWhose(line.getId());
			return line.getCardsAvailableForImp(movedCard, targetCard);
		}
		Smart target = smartsMap.get(targetCard.getWhose());
		return target instanceof LineSmart ? target.getCardsAvailableForImp(movedCard, targetCard) : null;
	}

	private LineSmart getLine(Card card) {
		for (Smart smart : smartsMap.values()) {
			if (smart instanceof LineSmart && ((LineSmart) smart).accepts(card)) {
				return (LineSmart) smart;
			}
		}
		return null;
	}

	/**
	 * The cards of the player that may be laid now.
	 */
	public List<Card> getCardsAvailableForLay(Smart player) {
		List<Card> cards = new ArrayList<Card>();
		for (Card card : player.getCards()) {
			if (canLay(card) && getLine(card) != null) {
				cards.add(card);
			}
		}
		return cards;
	}

	/**
	 * The ends of the lines: an empty line's blank, else its lowest and highest card. Only cards
	 * on screen (with a view in the tag) are given.
	 */
	@Override
	public List<Card> getLastsCardOfSmart() {
		List<Card> cards = new ArrayList<Card>(2 * LINES_SIZE);
		for (Smart smart : smartsMap.values()) {
			if (smart.getName() == SMART_NAME_LINE) {
				Card card = smart.getFirstCard();
				if (card.getTag() != null) cards.add(card);
				card = smart.getLastCard();
				if (smart.getCardsSize() > 1 && card.getTag() != null) cards.add(card);
			}
		}
		return cards;
	}

	/**
	 * The user lays a card (called on the UI thread after getCardsAvailableForMove).
	 */
	@Override
	public void move(int srcSmartId, int targetSmartId, List<Card> cards, boolean banAnimation) {
		Log.v(TAG, "move");
		runLockGameScreen();
		humanMoved = true;
		FMove fMove = new FMove(createMove(srcSmartId, targetSmartId, cards));
		fMove.banAnimation = banAnimation;
		synchronized (stackFaze) {
			pushFaze(fMove);
			pushFaze(nextFazePositive);
			notifyGameThread();
		}
	}

	/**
	 * Applies a move to the status and logs it; the cards fly in FMove. An empty card list is a
	 * pass: the player pays the stake into the bank, or all that is left when less.
	 */
	Move createMove(int srcSmartId, int targetSmartId, List<Card> cards) {
		Move move = new Move(srcSmartId, targetSmartId, cards);
		move.setCurrentStatus(new NineStatus(status));
		if (cards.isEmpty()) {
			int stake = Math.min(custom.getRate(), status.credits[srcSmartId]);
			status.credits[srcSmartId] -= stake;
			status.bank += stake;
		}
		status.playerIdMove = srcSmartId % PLAYERS_SIZE + FIRST_SMART_ID;
		move.setFutureStatus(new NineStatus(status));
		if (humanMoved) {
			moveLog.add(move);
		}
		return move;
	}

	private boolean isHumanLay(Move move) {
		return move.getSrcSmartId() == FIRST_SMART_ID && move.getSrcSmartId() != move.getTargetSmartId();
	}

	/**
	 * The model changes first, then the screen is told, and the game thread waits for the flight.
	 * The index is the place of the card in its new pile.
	 */
	private void flyCards(int srcSmartId, int targetSmartId, List<Card> cards, int animateDuration) {
		Smart sourceSmart = smartsMap.get(srcSmartId);
		Smart targetSmart = smartsMap.get(targetSmartId);
		sourceSmart.removeCards(cards);
		targetSmart.addCards(cards);
		int index = ((NineSmart) targetSmart).getCards().indexOf(cards.get(0));
		AnimateAction animateAction = new AnimateAction(this);
		animateAction.setAnimate(animateDuration);
		gameListener.relocateCards(srcSmartId, targetSmartId, cards, index, animateAction);
		animateAction.pause();
	}

	private void refreshBars() {
		gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
		gameListener.setPlayerBar(new NineStatus(status));
		gameListener.showTypeYourMove(roundWinnerId == 0 ? status.playerIdMove : 0);
	}

	/**
	 * The player with the most credit wins; each player's rate gets the profit or loss of the game.
	 */
	private void gameOver() {
		int winnerId = FIRST_SMART_ID;
		for (int id = FIRST_SMART_ID; id < FIRST_SMART_ID + PLAYERS_SIZE; id++) {
			if (status.credits[id] > status.credits[winnerId]) winnerId = id;
			int score = status.credits[id] - status.startCredit;
			rs.putRate(id, rs.getRate(id).totalScore + score, score);
		}
		config.saveRating(rs);
		gameInProgress = false;
		gameListener.gameOver(winnerId);
	}

	//FAZE

	private final class FPrepare implements Runnable, Serializable {
		private static final long serialVersionUID = 5902133710424187365L;
		private boolean restart;

		public void run() {
			runLockGameScreen();
			// a restart keeps the seed, so the game is dealt again as it was
			if (!restart || randomSeed == 0) {
				randomSeed = new Random().nextInt();
			}
			status = new NineStatus(PLAYERS_SIZE, config.getCredit());
			moveLog = new MoveLog();
			roundWinnerId = 0;
			gameInProgress = true;
			gameListener.showWord(0, 0, false);
		}
	}

	/**
	 * Deals 12 cards to each player; the holder of the nine of diamonds moves first.
	 */
	private final class FDealing implements Runnable, Serializable {
		private static final long serialVersionUID = -6186567316407720453L;

		public void run() {
			runLockGameScreen();
			PackOfCards pOfC = getPackOfCards();
			pOfC.release();
			for (Smart smart : smartsMap.values()) {
				smart.removeAllCards();
			}
			status.numRound++;
			status.bank = 0;

			List<Card> cards = new ArrayList<Card>(pOfC.size());
			for (int i = 0; i < pOfC.size(); i++) {
				cards.add(pOfC.getCardAt(i));
			}
			Collections.shuffle(cards, new Random(randomSeed + status.numRound));
			for (int i = 0; i < cards.size(); i++) {
				smartsMap.get(FIRST_SMART_ID + i % PLAYERS_SIZE).addCard(cards.get(i));
			}
			status.playerIdMove = pOfC.getCard(FIRST_CARD_ID).getWhose();

			humanMoved = false;
			moveLog.removeAllMoves();

			AnimateAction animateAction = new AnimateAction(NineGameManager.this);
			gameListener.fillCardCont(smartsMap.values(), animateAction);
			animateAction.pause();
			refreshBars();

			pushFaze(fTurn);
		}
	}

	/**
	 * One turn: a player with an empty hand ends the round; a player with no card to lay passes;
	 * the user is let play (move re-enters this phase); a computer lays its choice.
	 */
	private final class FTurn implements Runnable, Serializable {
		private static final long serialVersionUID = 7744803214395521938L;

		public void run() {
			for (Smart smart : smartsMap.values()) {
				if (smart.getName() == SMART_NAME_PLAYER && smart.getCardsSize() == 0) {
					pushFaze(new FRoundEnd(smart.getId()));
					return;
				}
			}

			PlayerSmart player = (PlayerSmart) smartsMap.get(status.playerIdMove);
			List<Card> cards = getCardsAvailableForLay(player);
			gameListener.showTypeYourMove(player.getId());

			if (cards.isEmpty()) {
				createMove(player.getId(), player.getId(), cards);
				refreshBars();
				gameListener.showWord(player.getId(), R.string.nine_game_pass, false);
				pushFaze(fTurn);
			} else if (player.isManualControl()) {
				nextFazePositive = fTurn;
				runUnlockGameScreen();
			} else {
				Card card = player.lead(cards, config.getDifficultyLevel(), random);
				new FMove(createMove(player.getId(), getLine(card).getId(), Collections.singletonList(card))).run();
				pushFaze(fTurn);
			}
		}
	}

	/**
	 * The winner takes the bank. The game is over when a player cannot pay the stake any more;
	 * otherwise the next round is dealt, after the winner's bubble is confirmed when the settings
	 * ask for it.
	 */
	private final class FRoundEnd implements Runnable, Serializable {
		private static final long serialVersionUID = -1566938622904581043L;
		private final int winnerId;

		FRoundEnd(int winnerId) {
			this.winnerId = winnerId;
		}

		public void run() {
			status.credits[winnerId] += status.bank;
			status.bank = 0;
			moveLog.removeAllMoves();

			boolean over = false;
			for (int id = FIRST_SMART_ID; id < FIRST_SMART_ID + PLAYERS_SIZE; id++) {
				over |= status.credits[id] < custom.getRate();
			}
			boolean wait = !over && config.showDialogueRoundCompleted();
			roundWinnerId = wait ? winnerId : 0;
			refreshBars();
			gameListener.showTypeYourMove(0);
			gameListener.showWord(winnerId, over ? R.string.nine_game_bank_is_my_game_over : R.string.nine_game_bank_is_my, wait);

			if (over) {
				gameOver();
			} else if (wait) {
				nextFazePositive = fDealing;
			} else {
				pushFaze(fDealing);
			}
		}
	}

	private final class FMove implements Runnable, Serializable {
		private static final long serialVersionUID = 1093844125736261004L;
		private final Move move;
		private boolean banAnimation;

		FMove(Move move) {
			this.move = move;
		}

		public void run() {
			gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
			List<Card> cards = move.getCards(getPackOfCards());
			if (!cards.isEmpty()) {
				flyCards(move.getSrcSmartId(), move.getTargetSmartId(), cards, banAnimation ? 0 : config.getAnimationMove());
			}
		}
	}

	/**
	 * Undo steps back over the computers' moves and passes to the user's last card; redo plays
	 * forward to the user's next card. The status of each move is restored with it.
	 */
	private final class FUndoRedo implements Runnable, Serializable {
		private static final long serialVersionUID = -2775410096471830935L;
		private final boolean redo;

		FUndoRedo(boolean redo) {
			this.redo = redo;
		}

		public void run() {
			int animationMove = config.getAnimationMove();
			if (redo) {
				Move move = moveLog.getNextMove();
				while (move != null) {
					status = new NineStatus((NineStatus) move.getFutureStatus());
					List<Card> cards = move.getCards(getPackOfCards());
					if (!cards.isEmpty()) flyCards(move.getSrcSmartId(), move.getTargetSmartId(), cards, animationMove);
					Move next = moveLog.getNextMoveTest();
					move = next == null || isHumanLay(next) ? null : moveLog.getNextMove();
				}
			} else {
				Move move;
				do {
					move = moveLog.getPrevMove();
					if (move == null) break;
					status = new NineStatus((NineStatus) move.getCurrentStatus());
					List<Card> cards = move.getCards(getPackOfCards());
					if (!cards.isEmpty()) flyCards(move.getTargetSmartId(), move.getSrcSmartId(), cards, animationMove);
				} while (!isHumanLay(move));
			}
			refreshBars();
		}
	}

	private final class FRefreshCardCont implements Runnable, Serializable {
		private static final long serialVersionUID = 3306587310167367152L;

		public void run() {
			Log.v(TAG, "FRefreshCardCont run");
			resumeLockScreen();
			AnimateAction animateAction = new AnimateAction(NineGameManager.this);
			gameListener.fillCardCont(smartsMap.values(), animateAction);
			animateAction.pause();
			refreshBars();
			// the round-end bubble that still waits for its button is shown again
			gameListener.showWord(roundWinnerId, R.string.nine_game_bank_is_my, true);
		}
	}

}
