/*
 * Runs a three-player trick-taking card game as a chain of phase objects. Each phase is a Runnable
 * queued with pushFaze on the inherited stackFaze and run by the game thread. A phase either
 * queues its successor itself, or shows a dialog and stores the phases to continue with in
 * nextFazePositive, nextFazeNegative and nextFazeNeutral, which startNextFaze or move later queue.
 * A round goes through dealing, optional redeal checks, bidding for the widow, widow reveal and
 * pickup, passing two cards, trick play and scoring, then returns to dealing. Cards sit in Smart
 * containers keyed by id in smartsMap, round state sits in the referee's ThousandStatus, and
 * per-round totals and flags sit in the Scoresheet.
 */
package ru.belnotra.thousandplus.android.game.thousand;

import android.content.DialogInterface;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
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
import ru.belnotra.cardsdk.util.Utilites;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.controller.ThousandGameScreenController;
import ru.belnotra.thousandplus.client.configuration.ThousandConfig;
import ru.belnotra.thousandplus.client.customization.ThousandCustom;

/**
 * Non-transient fields form the saved game, and transient ones are rebuilt in init. Player id 1 is
 * the one answered through dialogs and setHumanResponse; ids 2 and 3 decide through their own
 * PlayerSmart methods.
 */
public final class ThousandGameManager extends GameManager {
	
	private static final String TAG="ThousandGameManager";

	private static final long serialVersionUID = -8018428780500473737L;

	/**
	 * The id layout built by createSmarts and walked by initSmarts depends on this count: players
	 * get ids 1..3, homes 4..6, the deck 7 and trick piles 8..10.
	 */
	public static final int PLAYERS_SIZE = 3;
	public static final int COLUMN1 = 1;
	public static final int FIRST_SMART_ID = 1;
	
	/**
	 * These values are set with setName and compared with getName() to tell container kinds apart
	 * while iterating smartsMap.
	 */
	public static final int SMART_NAME_PLAYER = 1;
	public static final int SMART_NAME_HOME = 2;
	public static final int SMART_NAME_DECK = 3;
	public static final int SMART_NAME_TRICK = 4;
	
	/**
	 * Only these three values are ever stored in faze; every other phase sets 0. Undo and redo act
	 * only in FAZE_DOWN_CARDS and FAZE_LEAD, and move() logs moves only in FAZE_DOWN_CARDS.
	 */
	public static final int FAZE_DOWN_CARDS = 1;
	public static final int FAZE_TNENDER_WIDOW = 2;
	public static final int FAZE_LEAD = 3;

	/**
	 * Holds the dialog shown last and not yet answered. FRefreshCardCont shows it again after a
	 * resume, and startNextFaze clears it once a button is pressed.
	 */
	private GameDialog gameDialog;
	private transient AnimateAction animateAction;
	/**
	 * A TreeMap, so values() yields containers in ascending id order. The dealing rotation and the
	 * search for a free home in getCardsAvailableForMove both rely on that order.
	 */
	private TreeMap<Integer, Smart> smartsMap;
	private transient DeckSmart deckSmart;
	private transient ThousandCustom thousandCustom;
	private transient ThousandConfig configOrig;
	
	private Referee referee;
	private transient Agreement agreement;
	private transient AgreementManager agreementManager;
	private Scoresheet scoresheet;
	
	private MoveLog moveLog;
	/**
	 * Current interactive phase: one of the FAZE_ constants, or 0.
	 */
	private int faze;
	
	private transient FDealing fDealing;
	private transient FRedealing fRedealing;
	private transient FTenderWidow fTenderWidow;
	private transient FWidowOpen fWidowOpen;
	private transient FWidowMove fWidowMove;
	private transient FLead fLead;
	private transient FMoveDownCards fMoveDownCards;
	private transient FDownCard fDownCard;
	private transient FAssign fAssign;
	private transient FMoveTrick fMoveTrick;
	private transient FCalc fCalc;
	private transient FCancelDownCards fCancelDownCards;

	private transient ThousandGameListener gameListener;
	private transient RateService rs;

	private boolean gameInProgress;
	
	/**
	 * Kept in the saved state so FDealing can reuse the previous seed when a round is restarted.
	 */
	private int randomSeed;
	
	/**
	 * Set by every human move and cleared by FPrepare; FLead reads it when deciding whether to log
	 * a computer move.
	 */
	private boolean humanMoved;
	
	/**
	 * Continuations chosen by the current dialog. startNextFaze queues one of them according to
	 * the pressed button, and move() always queues nextFazePositive after the card animation.
	 */
	private Runnable nextFazeNegative;
	private Runnable nextFazePositive;
	private Runnable nextFazeNeutral;
	
	/**
	 * Reads config, custom data and the rule agreement from the game screen controller. It then
	 * creates the phase objects and either restores the saved game or builds a fresh pack and
	 * containers. The rating service is loaded last, or created when none is saved.
	 */
	public void init(Controller controller, boolean isRepeatedEnter) {
		Log.v(TAG, "init");

		super.init(controller, isRepeatedEnter);

		ThousandGameScreenController thousandGameScreenController = (ThousandGameScreenController) controller.getGameScreenController(1);
		configOrig = (ThousandConfig) thousandGameScreenController.getGameConfig();
		thousandCustom = (ThousandCustom) thousandGameScreenController.getGameCustom();
		
		agreement = thousandGameScreenController.getAgreement();
		
		fDealing = new FDealing();
		fLead = new FLead();
		fRedealing = new FRedealing();
		fTenderWidow = new FTenderWidow();
		fWidowOpen = new FWidowOpen();
		fWidowMove = new FWidowMove();
		
		fAssign = new FAssign();
		fDownCard = new FDownCard();
		fMoveDownCards = new FMoveDownCards();
		fCancelDownCards = new FCancelDownCards();
		fCalc = new FCalc();
		fMoveTrick = new FMoveTrick();

		animateAction = new AnimateAction(this);
		
		// A saved game is reused only when one was in progress and the screen is being re-entered.
		// Its restored parts need init calls to reattach to this manager and config.
		if (gameInProgress&&isRepeatedEnter) {
			try {

				scoresheet.init();
				
				referee.init(this, configOrig, thousandCustom);

				getPackOfCards().init(configOrig);
				moveLog.init();
				
				initSmarts();
				
			} catch (Throwable e) {
				gameInProgress = false;
				isRepeatedEnter = false;
				Log.e(TAG, "init error ", e);
			}
		}

		if(!gameInProgress||!isRepeatedEnter) {
			// The pack holds 24 cards weighted by Referee.weightCards.
			setPackOfCards(new PackOfCards(24, Referee.weightCards, configOrig.getDesignDeck(), 0));
			
			createSmarts();
			initSmarts();

		}

		// rs.init receives the player count; the leading 1 is passed as is.
		rs = (RateService) configOrig.loadRating();
		if(rs == null) rs = new RateService();
		rs.init(1, PLAYERS_SIZE);
	}

	/**
	 * Re-binds every container in smartsMap to this manager, in the same id order createSmarts
	 * used. Each player is tied to its home and trick pile by column, and each container gets a
	 * copy of the pack's cards. If anything throws, such as a missing id or a container of the
	 * wrong class, the map is rebuilt once with createSmarts and the binding is retried; a second
	 * failure is only logged.
	 */
	private void initSmarts() {
		
		boolean reinit = false;
		boolean recreated = false;
		
		do{
			reinit = false;
			try {
				
				int idSmart = FIRST_SMART_ID;
				// Maps column to player so the later home and trick loops can bind each to the
				// player in the same column.
				HashMap<Integer, PlayerSmart> mapPlayerSmart = new HashMap<Integer, PlayerSmart>(PLAYERS_SIZE);
				for (int currentColumn = 0; currentColumn < PLAYERS_SIZE; currentColumn++) {

					PlayerSmart playerSmart = (PlayerSmart) smartsMap.get(idSmart);
					playerSmart.init(idSmart, this);
					getPackOfCards().copyCardInto(playerSmart);
					playerSmart.setColumn(currentColumn);
					playerSmart.setName(SMART_NAME_PLAYER);
					mapPlayerSmart.put(currentColumn, playerSmart);
					idSmart++;
				}

				for (int currentColumn = 0; currentColumn < PLAYERS_SIZE; currentColumn++) {

					HomeSmart homeSmart = (HomeSmart) smartsMap.get(idSmart);
					homeSmart.init(idSmart, this);
					getPackOfCards().copyCardInto(homeSmart);
					homeSmart.setColumn(currentColumn);
					homeSmart.setName(SMART_NAME_HOME);
					mapPlayerSmart.get(currentColumn).bindHomeId(idSmart);
					idSmart++;
				}

				// The single deck container takes the next id after the three homes, 7 with the
				// default sizes, and is also cached in deckSmart for dealing.
				deckSmart = (DeckSmart) smartsMap.get(idSmart);
				deckSmart.init(idSmart, this);
				getPackOfCards().copyCardInto(deckSmart);
				deckSmart.setColumn(0);
				deckSmart.setName(SMART_NAME_DECK);
				idSmart++;

				for (int currentColumn = 0; currentColumn < PLAYERS_SIZE; currentColumn++) {

					TrickSmart trickSmart = (TrickSmart) smartsMap.get(idSmart);
					trickSmart.init(idSmart, this);
					getPackOfCards().copyCardInto(trickSmart);
					trickSmart.setColumn(currentColumn);
					trickSmart.setName(SMART_NAME_TRICK);
					PlayerSmart playerSmart = mapPlayerSmart.get(currentColumn);
					// Trick piles and players point at each other, so FMoveTrick can find a
					// winner's pile from the player and scoring can find the owner from the pile.
					trickSmart.bindPlayerId(playerSmart.getId());
					playerSmart.bindTrickId(idSmart);
					idSmart++;
				}

			} catch (Throwable e) {
				// recreated limits the rebuild to one attempt, so the do-while cannot loop forever
				// on data that keeps failing.
				if(!recreated) {
					reinit = recreated = true;
					createSmarts();
				} else
					Log.e(TAG, "initSmarts error ", e);
			}
		}while(reinit);
	}

	/**
	 * Builds empty containers with consecutive ids starting at FIRST_SMART_ID, in the fixed order
	 * players, homes, deck, trick piles. initSmarts casts each id back to its expected class, so
	 * the two methods must keep the same order.
	 */
	private void createSmarts() {

		int idSmart = FIRST_SMART_ID;

		Smart smart;
		
		smartsMap = new TreeMap<Integer, Smart>();
	
		for(int i=0; i<PLAYERS_SIZE; i++) {
			smart = new PlayerSmart();
			smartsMap.put(idSmart, smart);
			idSmart ++;
		}

		for(int i=0; i<PLAYERS_SIZE; i++) {
			smart = new HomeSmart();
			smartsMap.put(idSmart, smart);
			idSmart ++;
		}

		deckSmart = new DeckSmart();
		smartsMap.put(idSmart, deckSmart);
		idSmart ++;

		for(int i=0; i<PLAYERS_SIZE; i++) {
			smart = new TrickSmart();
			smartsMap.put(idSmart, smart);
			idSmart ++;
		}

	}
	
	@Override
	public void cancelGameThread() {
		Log.v(TAG, "cancelGameThread");

		// The referee's timer is stopped before the inherited thread shutdown; the referee is null
		// until FPrepare has run once.
		if(referee!=null) referee.cancelTimer();
		
		super.cancelGameThread();
	}

	public boolean isGameInProgress() {
		return gameInProgress;
	}
	
	@Override
	public void setGameListener(GameListener gameListener) {
		this.gameListener = (ThousandGameListener) gameListener;
	}
	
	@Override
	public ThousandGameListener getGameListener() {
		return gameListener;
	}

	@Override
	public RateService getRateService() {
		return rs;
	}

	@Override
	public GameConfig getGameConfig() {
		return configOrig;
	}

	public Agreement getAgreement() {
		return agreement;
	}
	
	public AgreementManager getAgreementManager() {
		return agreementManager;
	}
	
	public Referee getReferee() {
		return referee;
	}

	public Scoresheet getScoresheet() {
		return scoresheet;
	}

	public int getFaze() {
		return faze;
	}
	
	/**
	 * Starts a new or restarted game by clearing queued phases and queueing FPrepare and then a
	 * dealing phase. Animation is banned until FPrepare lifts the ban, so the setup redraws happen
	 * without motion.
	 */
	@Override
	public void startGame(int typeStart) {
		Log.v(TAG, "startGame");
		animateAction.setBanAnimate(true);

        stackFaze.clear();
		
		FPrepare fPrepare = new FPrepare();
		synchronized (stackFaze){
			pushFaze(fPrepare);
			// A separate FDealing instance carries the restart flag for this first deal only. The
			// shared fDealing field keeps its own flag, which redeal dialogs reset to false.
			FDealing fDealing = new FDealing();
			// With restart set, FDealing keeps the stored randomSeed when it is at least 1.
			fDealing.restart = typeStart == START_TYPE_RESTART;
			pushFaze(fDealing);
			notifyGameThread();
		}

		super.startGameThread();
		
	}
	
	@Override
	public void onStart() {
		if (App.i().DEBUG) Log.v(TAG, "onStart");

		super.onStart();

		// A game already in progress only needs its screen rebuilt from the current state;
		// otherwise a brand-new game starts.
		if(gameInProgress){
			pushFaze(new FRefreshCardCont());
			notifyGameThread();
		}else{
			startGame(START_TYPE_NEW);
		}
		
		super.startGameThread();

	}

	@Override
	public void onResume() {
		super.startGameThread();
		if(referee!=null) referee.setPauseTimer(false);
		
		// After a pause the refresh is put on top of the queue, so the screen and any pending
		// dialog are restored before the next game step.
		if(isPause()) {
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

		if(referee!=null) referee.setPauseTimer(true);
	}

	/**
	 * The screen stays locked until the queued unlock step runs after the undo or redo phase.
	 */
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
	
	/**
	 * Decides which cards a drag may move and onto which container. A target with owner id 0 is a
	 * drop on empty table space: homes are tried in id order, and the first that accepts the card
	 * becomes the target's owner. Null means the move is refused.
	 */
	@Override
	public List<Card> getCardsAvailableForMove(Card movedCard, Card targetCard) {
		List<Card> movedCards = null;
		
		if(targetCard.getWhose() == 0) {
			for(Smart smart : smartsMap.values()) {
				if(smart.getName() == ThousandGameManager.SMART_NAME_HOME) {
					movedCards = smart.getCardsAvailableForImp(movedCard, null);
					if(movedCards!=null && movedCards.size()>0) {
						targetCard.setWhose(smart.getId());
						return movedCards;
					}
				}
			}
			return null;
		} else {
			// A known target container delegates to its own rule; an id missing from the map
			// refuses the move.
			ThousandSmart targetSmart = (ThousandSmart) smartsMap.get(targetCard.getWhose());
			movedCards = targetSmart==null?null:targetSmart.getCardsAvailableForImp(movedCard, targetCard);
		}
		
		return movedCards;
	}

	/**
	 * Applies a human move. The referee status is snapshotted before and after referee.move, so
	 * undo and redo can restore either side. The card flight runs on the game thread, followed by
	 * whatever nextFazePositive the current phase left.
	 */
	@Override
	public void move(int srcSmartId, int targetSmartId, List<Card> movedCards, boolean banAnimation) {
		Log.v(TAG, "move");
		
		runLockGameScreen();
		humanMoved = true;
		
		Move move = new Move(srcSmartId, targetSmartId, movedCards);
		move.setCurrentStatus(new ThousandStatus(referee.getStatus()));
		referee.move(srcSmartId, targetSmartId);
		move.setFutureStatus(new ThousandStatus(referee.getStatus()));
		
		FMove fMove = new FMove(move);
		fMove.banAnimation = banAnimation;
		 
		// Only moves made while passing cards in FAZE_DOWN_CARDS enter the undo log.
		if(faze == ThousandGameManager.FAZE_DOWN_CARDS) {
			moveLog.add(move);
		} 
		
		synchronized (stackFaze) {
			pushFaze(fMove);
			pushFaze(nextFazePositive);
			notifyGameThread();
		}

	}
	
	/**
	 * Continues the game after a dialog closes by queueing the continuation tied to the pressed
	 * button. Clearing gameDialog first keeps FRefreshCardCont from showing an answered dialog
	 * again.
	 */
	public void startNextFaze(int action) {
		runLockGameScreen();
		Log.v(TAG, "startNextFaze");
		
		gameDialog = null;
		
		synchronized (stackFaze) {
			switch(action) {
			case DialogInterface.BUTTON_POSITIVE:
				pushFaze(nextFazePositive);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				pushFaze(nextFazeNegative);
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				pushFaze(nextFazeNeutral);
				break;
			// Any other action code, such as a dismissed dialog, is handled like the positive
			// button.
			default:
				pushFaze(nextFazePositive);
				break;
			}
			notifyGameThread();
		}
		
	}
	
	@Override
	public TreeMap<Integer, Smart> getSmartsMap() {
		return smartsMap;
	}
	
	/**
	 * Collects the single card of each home holding fewer than two cards, skipping cards with no
	 * tag. Homes are visited in id order, so the list is ordered by home id.
	 */
	public List<Card> getLastsCardOfSmart() {
		List<Card> cards = new ArrayList<Card>(PLAYERS_SIZE);
		
		for(Smart smart : smartsMap.values()) {
			if(smart.getName() == ThousandGameManager.SMART_NAME_HOME && smart.getCardsSize() < 2) {
				Card card = smart.getFirstCard();
				if(card!=null && card.getTag()!=null)
					cards.add(card);
			}
		}
		
		return cards;
	}
	
	@Override
	public MoveLog getMoveLog() {
		return moveLog;
	}
	
	public int getNumRound() {
		ThousandStatus status = referee.getStatus();
		return status.numRound;
	}

	public int getNumMove() {
		ThousandStatus status = referee.getStatus();
		return status.numMove;
	}

    /**
     * The game is saved each time the game thread finishes, after the referee timer is stopped.
     */
    @Override
    protected void onFinallyGameThread() {
        if (App.i().DEBUG) Log.v(TAG, "onFinallyGameThread");
		if(referee!=null) referee.cancelTimer();
        configOrig.saveGame(this);

        super.onFinallyGameThread();
    }

    /**
     * Turns every card of a container face up or face down one by one with zero-length rotations,
     * pausing on each animation before the next card.
     */
    private void openCards(Smart smart, boolean isOpen) {
		List<Card> cards = (List<Card>) smart.getCards();
		for(Card card : cards) {
			card.setAttr(Card.FLAG_FACE, isOpen);
			AnimateAction animateAction = new AnimateAction(this);
			animateAction.setAnimate(0);
			gameListener.rotateCard(card, animateAction);
			animateAction.pause();
		}
	}
	
	/**
	 * Moves all of a container's cards, copying the list first so removing them from the source
	 * does not disturb the list being moved.
	 */
	private void flyCard(Smart sourceSmart, Smart targetSmart, int animateDuration) {
		Log.v(TAG, "FWidowMove flyCard");
		List<Card> movedCards = new ArrayList<Card>(sourceSmart.getCards());
		flyCard(sourceSmart, targetSmart, movedCards, animateDuration);
	}
	
	/**
	 * Updates both containers first, then asks the listener to animate. elementAt is the position
	 * of the first moved card in the target after the add, or -1 if it is not found. The phase
	 * thread pauses on the action before returning, as every animated step here does.
	 */
	private void flyCard(Smart sourceSmart, Smart targetSmart, List<Card> movedCards, int animateDuration) {
		Log.v(TAG, "FWidowMove flyCard");
		sourceSmart.removeCards(movedCards);
		targetSmart.addCards(movedCards);
		
		int elementAt = -1;
		int index = 0;
		Card firstCard = movedCards.get(0);
		for(Card card : targetSmart.getCards()) {
			if(firstCard.equals(card)) {
				elementAt = index;
				break;
			}
			index++;
		}
		
		AnimateAction animateAction = new AnimateAction(this);
		animateAction.setAnimate(animateDuration);
		gameListener.relocateCards(sourceSmart.getId(), targetSmart.getId(), movedCards, elementAt, animateAction);
		
		animateAction.pause();
	}
	
	
	//FAZE
	
	private final class FPrepare implements Runnable, Serializable {
		private static final long serialVersionUID = 3921508689772484065L;
		private int typeStart = 0;

		/**
		 * Builds the per-game objects: a new referee, move log, scoresheet and agreement manager.
		 * It rebinds the containers, clears scores and barrel flags, and refreshes the player bar,
		 * the undo buttons and the scoresheet. Passing null to showGameDialog clears any dialog
		 * left on screen.
		 */
		public void run() {
			runLockGameScreen();

			Iterator<Smart> iter;
			
			// faze 0 keeps undo and redo inactive while the game is being set up.
			faze = 0;

			referee = new Referee(ThousandGameManager.this, configOrig, thousandCustom);
			moveLog = new MoveLog();
			scoresheet = new Scoresheet();
			agreementManager = new AgreementManager(agreement, scoresheet);
			
			initSmarts();
			
			// Lifts the ban set in startGame, so later dealing and moves can animate.
			animateAction.setBanAnimate(false);
			humanMoved = false;
			gameInProgress = true;

			if(referee!=null) referee.cancelTimer();
			
			// typeStart is never assigned in this class and keeps its initial 0. The branch
			// therefore runs only if 0 equals one of those inherited constants.
			if(typeStart == START_TYPE_NEW || typeStart == START_TYPE_RESTART) {
				moveLog.removeAllMoves();
				referee.release();
			}
			
			ThousandStatus status = referee.getStatus();		
			if(typeStart == START_TYPE_NEW) {
				// The first dealer is drawn at random between 1 and PLAYERS_SIZE, seeded with the
				// current time.
				status.playerIdDealing = Utilites.rnd(1, ThousandGameManager.PLAYERS_SIZE, System.currentTimeMillis());
			}
		
			iter = smartsMap.values().iterator();
			while(iter.hasNext()) {
				Smart smart = iter.next();
				if(smart.getName() == ThousandGameManager.SMART_NAME_PLAYER) {
					PlayerSmart playerSmart = (PlayerSmart) smart;
					playerSmart.setScore(0);
					playerSmart.setBarrel(false);
				}
			}
			
			gameDialog = null;
			
			gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
			gameListener.setPlayerBar(smartsMap.keySet(), status);
			gameListener.fillScoresheet(smartsMap.values(), scoresheet);

			//ShowDialog
			gameListener.showGameDialog(null);
		}
	}

	/**
	 * Starts every round. It empties all containers, shuffles the pack into the deck, deals,
	 * resets the round fields of the status and the players' bids, and then queues the redeal
	 * check.
	 */
	private final class FDealing implements Runnable, Serializable {

		private static final long serialVersionUID = 2863332624841401065L;
		
		/**
		 * Set only for the first deal of a restarted game; redeal dialogs force it back to false
		 * on the shared instance.
		 */
		private boolean restart = false;

		public void run() {
			faze = 0;
			
			PackOfCards pOfC = getPackOfCards();
			pOfC.release();
			
			Iterator<Smart> iter = smartsMap.values().iterator();
			while(iter.hasNext()) {
				Smart smart = iter.next();  
				smart.removeAllCards();
			}
			
			deckSmart.removeAllCards();
			
			// Формируем колоду
			PlayerSmart packSmart = new PlayerSmart();
			// A temporary container with id 0 that only serves to pull every card out of the pack
			// before shuffling.
			packSmart.init(0, ThousandGameManager.this);
			pOfC.copyAllInto(packSmart);

			
			ArrayList<Card> cards = new ArrayList<Card>(packSmart.getCards());
								
			// A new seed is drawn unless this is a restart with a stored seed. A restart therefore
			// passes the previous seed to Utilites.rnd again.
			if(!restart || randomSeed<1) {
				randomSeed = Utilites.rnd(1, Integer.MAX_VALUE, (int) System.currentTimeMillis());
			}
			
			// Builds the deck order by repeatedly taking the card at a random index from the
			// remaining list and removing it, until the list is empty.
			while(!cards.isEmpty()) {
				int ixCard = Utilites.rnd(0, cards.size()-1, randomSeed);
				Card card = cards.get(ixCard);
				deckSmart.addCard(card);
				cards.remove(ixCard);
			}
			
			// Redraws all containers at once with no animation, showing the full deck before
			// dealing.
			animateAction.setAnimate(0);
			animateAction.setEndAnimate(false);
			gameListener.fillCardCont(smartsMap.values(), animateAction);
			animateAction.pause();
			
			dealing();
			
			ThousandStatus status = referee.getStatus();
			// The dealer opens both the round and the bidding. Trump, trump-declaring players,
			// widow winner and the move count are cleared for the new round.
			status.playerIdBeginRound = status.playerIdDealing;
			status.playerIdMove = status.playerIdBeginRound;
			status.playerIdSetAceTrump=0;
			status.playerIdSetTramp=0;
			status.playerIdWinWidow=0;
			status.numMove = 0;
			status.suitTrump = 0;
			
			// Only before the first round does the rule agreement decide whether the game opens
			// with gold rounds.
			if(status.numRound == 0) {
				status.isGoldRound = agreement.getBool(R.string.config_key_thousand_dark1);
				status.isPlayingGoldRound = false;
			}
			
			iter = smartsMap.values().iterator();
			while(iter.hasNext()) {
				Smart smart = iter.next();
				if(smart.getName() == ThousandGameManager.SMART_NAME_PLAYER) {
					PlayerSmart playerSmart = (PlayerSmart)(smart);
					// A tender of -1 marks a player who has not bid yet. FTenderWidow treats any
					// non-zero tender as still bidding and 0 as having passed.
					playerSmart.setScore(0);
					playerSmart.setValueTender(-1);
					playerSmart.setHumanResponse(-1);
				}
			}
			gameListener.setPlayerBar(smartsMap.keySet(), status);
			
			// Pushed directly onto stackFaze, where other phases use pushFaze.
			stackFaze.push(fRedealing);
		}
		
		/**
		 * Deals from the end of the deck list while cycling through smartsMap in id order,
		 * skipping the deck and trick piles. A home takes a card only while empty, so each home
		 * ends with one widow card. With 24 cards, the first cycle gives one card to each of the 3
		 * players and 3 homes; the other 18 cards go 3 per cycle to the players. Each player ends
		 * with 7 cards and the widow holds 3.
		 */
		private void dealing() {

			// The duration is 0, so the per-card animation below is skipped and the closing
			// fillCardCont draws the dealt hands in one step.
			int animateDuration = 0;
			
			
			ArrayList<Card> vectorCards = new ArrayList<Card>(deckSmart.getCards());
			ArrayList<Card> movedCards = new ArrayList<Card>(1);
			movedCards.add(new Card());
			ArrayList<Smart> smarts = new ArrayList<Smart>(smartsMap.values());
			
			int ixSmart = 0;
			int ixCard = vectorCards.size()-1;
			while(!vectorCards.isEmpty()) {
				Smart smart = smarts.get(ixSmart);
				if(smart.getName() == ThousandGameManager.SMART_NAME_PLAYER || smart.getName() == ThousandGameManager.SMART_NAME_HOME) {
					// A filled home is passed over without using a card, so the deck index stays
					// on the same card for the next player.
					if(smart.getName() == ThousandGameManager.SMART_NAME_HOME && smart.getCardsSize() > 0) {
						ixSmart++;
						ixSmart = ixSmart < smarts.size() ? ixSmart : 0;
						continue;
					}

					Card card = vectorCards.get(ixCard);
					smart.addCard(card);
					// Cards dealt to homes are marked as widow cards.
					if(smart.getName() == ThousandGameManager.SMART_NAME_HOME) card.setWhere(Card.WIDOWCARD);
					// Cards dealt to player id 1 are flagged to be shown face up.
					if(smart.getId() == ThousandGameManager.FIRST_SMART_ID)
						card.setAttr(Card.FLAG_REQUEST_FACE, true);
					
					vectorCards.remove(ixCard);
					ixCard--;

					ixSmart++;
					ixSmart = ixSmart < smarts.size() ? ixSmart : 0;
					
					movedCards.set(0, card);
					
					if(animateDuration > 0 && !animateAction.isBanAnimate()) {
						animateAction.setAnimate(animateDuration);
						animateAction.setEndAnimate(false);
						gameListener.relocateCards(deckSmart.getId(), smart.getId(), movedCards, -1, animateAction);
						animateAction.pause();
					} 
					
				} else {
					ixSmart++;
					ixSmart = ixSmart < smarts.size() ? ixSmart : 0;
					continue;
				}
			
			}
			
			if(animateDuration <= 0 || animateAction.isBanAnimate()) {
				animateAction.setAnimate(0);
				animateAction.setEndAnimate(false);
				gameListener.fillCardCont(smartsMap.values(), animateAction);
				animateAction.pause();
			}

		}
		
	}

	/**
	 * Checks the optional redeal rules on the freshly dealt hands. If a player may ask for a new
	 * deal and the PlayerSmart agrees, that player's hand is shown and a dialog offers the choice.
	 * The positive button redeals with fDealing and the negative one goes on to bidding. With no
	 * redeal, bidding starts directly.
	 */
	private final class FRedealing implements Runnable, Serializable {

		private static final long serialVersionUID = -9016800515246536094L;

		public void run() {
			faze = 0;
			nextFazePositive = fDealing;
			fDealing.restart = false;
			nextFazeNegative = fTenderWidow;
			
			ThousandStatus status = referee.getStatus();
			status.playerIdWinWidow=0;
			// The bid starts from 0 with no widow winner and no passes, ready for the forced
			// opening bid in FTenderWidow.
			status.valueTender=0;
			status.countPass=0;

			// When this rule is on, only the player who begins the round may ask for a redeal.
			boolean redealingOnly100 = agreement.getBool(R.string.config_key_thousand_retake5);
			int redealingId = R.string.config_key_thousand_retake2;

			// First rule: a hand whose card weights sum below the configured threshold may be
			// redealt. The sum is rebuilt from 0 for each player.
			if(agreement.getBool(redealingId)) {
				int summ = 0;
				for(Smart smart : smartsMap.values()) {
					if(smart.getName() == ThousandGameManager.SMART_NAME_PLAYER) {
						PlayerSmart playerSmart = (PlayerSmart)smart;
						
						if(redealingOnly100 && playerSmart.getId()!=status.playerIdBeginRound) {
							if(App.i().DEBUG) Log.d(TAG, "FRedealing redealingOnly100");
							continue;
						}
						
						summ=0;
						
						List<Card> cards = (List<Card>) smart.getCards();
						for(Card card : cards) {
							summ += card.getWeight();
						}
						
						if(summ < agreement.getInt(R.string.config_key_thousand_retake2_int)) {
							// playerSmart.redealing decides whether the player takes the option.
							// The loop stops at the first player who does, so only one dialog is
							// shown.
							if(playerSmart.redealing(redealingId)) {
								// The human's own cards are already face up; another player's hand
								// is opened so the reason for the redeal can be seen.
								if(playerSmart.getId() != 1) {
									openCards(playerSmart, true);
								}

								ThousandGameDialog.DialogRedealing dialogRedealing = new ThousandGameDialog.DialogRedealing();
								gameDialog = dialogRedealing;
								dialogRedealing.smartId = playerSmart.getId();
								dialogRedealing.redealingId = redealingId;
								
								gameListener.showGameDialog(dialogRedealing);
								
								return;
							}
						}
					}
				}
			}

			redealingId = R.string.config_key_thousand_retake4;
			if(agreement.getBool(redealingId)) {
				int summ = 0;
				for(Smart smart : smartsMap.values()) {
					if(smart.getName() == ThousandGameManager.SMART_NAME_PLAYER) {
						PlayerSmart playerSmart = (PlayerSmart)smart;
						
						if(redealingOnly100 && playerSmart.getId()!=status.playerIdBeginRound) {
							if(App.i().DEBUG) Log.d(TAG, "FRedealing redealingOnly100");
							continue;
						}
						
						summ=0;
						
						List<Card> cards = playerSmart.getCards();
						for(Card card : cards) {
							// Second rule: counts nines in the hand, and a count above 3, i.e. all
							// four nines in the pack, allows a redeal.
							summ += card.getType() == Card.TYPE_NINE ? 1 : 0;
						}
						
						if(summ > 3) {
							if(playerSmart.redealing(redealingId)) {
								if(App.i().DEBUG) Log.d(TAG, "redealing 4 nine on hands");
								if(playerSmart.getId() != 1) {
									openCards(playerSmart, true);
								}
								
								ThousandGameDialog.DialogRedealing dialogRedealing = new ThousandGameDialog.DialogRedealing();
								gameDialog = dialogRedealing;
								dialogRedealing.smartId = playerSmart.getId();
								dialogRedealing.redealingId = redealingId;
								
								gameListener.showGameDialog(dialogRedealing);
								
								return;
							}
						}
						
						summ = 0;
					}
				}
			}
			
			pushFaze(fTenderWidow);
			
		}
		
	}
	
	/**
	 * Runs one bidding turn per entry and requeues itself until two players have passed. Each turn
	 * advances playerIdMove with Util.getNextPlayerId and increments numMove. The first entry
	 * places a forced opening bid for the current mover; later entries let each still-bidding
	 * player raise or pass. For example, A opens 100, B bids 105, C passes, and A passes; the
	 * count of passes is now 2, so the next entry gives the widow to B at 105.
	 */
	private final class FTenderWidow implements Runnable, Serializable {
		
		private static final long serialVersionUID = 7231999800794629359L;

		public void run() {
			faze = FAZE_TNENDER_WIDOW;

			ThousandStatus status = referee.getStatus();
			gameListener.showTypeYourMove(status.playerIdMove, faze);
			PlayerSmart playerSmart = (PlayerSmart) smartsMap.get(status.playerIdMove);
			
			if(status.playerIdWinWidow == 0) {
				status.playerIdWinWidow=status.playerIdMove;
				// The forced opening bid is 100, or 120 in a gold round.
				int bid = status.isGoldRound?120:100;
				status.valueTender = bid;
				playerSmart.setValueTender(bid);
				gameListener.showPlayerTenderValue(status.playerIdWinWidow, bid, status.isGoldRound);
				pushFaze(fTenderWidow);
				status.numMove++;
				status.playerIdMove=Util.getNextPlayerId(status.playerIdMove);
			
			} else {

				// Two passes among three players leave the widow winner as the only bidder. The
				// winner moves, opens the first trick and is recorded as the player whose contract
				// the round scores.
				if(status.countPass>1) {
					status.playerIdMove=status.playerIdWinWidow;
					status.playerIdBeginDrawing=status.playerIdWinWidow;
					status.playerIdBeginRound=status.playerIdWinWidow;
					pushFaze(fWidowOpen);
				} else {
					int bid = playerSmart.getValueTender();
					// A tender of 0 means this player already passed, so the turn is skipped but
					// play still moves on to the next player.
					if(bid!=0) {
						
						// The computer's answer to the current bid; for player id 1 it is replaced
						// by the dialog answer below.
						bid = playerSmart.widow(status.valueTender);
						
						if(playerSmart.getId() == 1 && !status.isGoldRound) {
							// No answer yet from the human. If the current bid already reaches the
							// most this hand may bid, the human passes automatically. Otherwise a
							// dialog asks for a raise in steps of 5, and the same phase runs again
							// when it closes.
							if(playerSmart.getHumanResponse() <= -1) {
								int max = playerSmart.getMaxWordLimitations();
								if(status.valueTender >= max) {
									playerSmart.setValueTender(0);
									status.countPass++;
									gameListener.showPlayerTenderValue(playerSmart.getId(), 0, status.isGoldRound);
									pushFaze(fTenderWidow);
									status.numMove++;
									status.playerIdMove=Util.getNextPlayerId(status.playerIdMove);
									return;
								}

								ThousandGameDialog.DialogTenderWidow dialog = new ThousandGameDialog.DialogTenderWidow(); 
								gameDialog = dialog;
								dialog.smartId=playerSmart.getId();
								dialog.currentTenderValue=status.valueTender;
								dialog.maxTenderValue=max;
								dialog.step=5;
								
								gameListener.showGameDialog(dialog);
								
								// The dialog's answer lands in the human response, and this phase
								// reads it on its next run without advancing the turn now.
								nextFazePositive = fTenderWidow;
								
								return;
							} else {
								bid = playerSmart.getHumanResponse();
								playerSmart.setHumanResponse(-1);
							}
						}
						
						// In a gold round nobody may raise the forced opening bid, so every later
						// turn is a pass.
						if(status.isGoldRound) bid = 0;
						if(bid > 0) {
							status.playerIdWinWidow = playerSmart.getId();
							status.valueTender = bid;
						} else 
							status.countPass++;
						playerSmart.setValueTender(bid);
						gameListener.showPlayerTenderValue(playerSmart.getId(), bid, status.isGoldRound);
					}

					pushFaze(fTenderWidow);
					status.numMove++;
					status.playerIdMove=Util.getNextPlayerId(status.playerIdMove);
					
				}
				
			}
			
		}
	}
	
	/**
	 * Turns the widow cards face up and checks the optional redeal rules on the widow for the
	 * player who won it. If a redeal is offered and taken, the dialog's positive button redeals
	 * and the negative button continues to the widow pickup. Otherwise a dialog ends the bidding
	 * and continues to the pickup.
	 */
	private final class FWidowOpen implements Runnable, Serializable {

		private static final long serialVersionUID = 43435449136760483L;

		public void run() {
			faze = 0;
			Log.v(TAG, "FWidowOpen run");

			for(Smart smart : smartsMap.values()) {

				if(smart.getName() == ThousandGameManager.SMART_NAME_HOME) {
					openCards(smart, true);
				}
				
			}
			ThousandStatus status = referee.getStatus();

			boolean hand = false;

			boolean redealingOnly100 = agreement.getBool(R.string.config_key_thousand_retake5);
			// With the round-opener rule on, the widow rules apply only when the mover is the
			// player who opens the trick play; FTenderWidow sets both to the widow winner.
			if(!redealingOnly100 || status.playerIdMove == status.playerIdBeginDrawing) {
				hand = true;
			}

			int redealingId = R.string.config_key_thousand_retake1;
			// Widow rule one: the summed weights of all widow cards below the configured threshold
			// allow a redeal.
			if(hand && agreement.getBool(redealingId)) {
				int summ = 0;
				for(Smart smart : smartsMap.values()) {
					if(smart.getName() == ThousandGameManager.SMART_NAME_HOME) {
						List<Card> cards = (List<Card>) smart.getCards();
						for(Card card : cards) {
							summ += card.getWeight();
						}
					}
				}

				PlayerSmart playerSmart = (PlayerSmart)smartsMap.get(status.playerIdMove);
				
				if(summ < agreement.getInt(R.string.config_key_thousand_retake1_int)) {
					if(playerSmart.redealing(redealingId)) {
						
						nextFazeNegative = fWidowMove;
						nextFazePositive = fDealing;
						fDealing.restart = false;
						
						ThousandGameDialog.DialogRedealing dialogRedealing = new ThousandGameDialog.DialogRedealing();
						gameDialog  = dialogRedealing;
						dialogRedealing.smartId = playerSmart.getId();
						dialogRedealing.redealingId = redealingId;

						gameListener.showGameDialog(dialogRedealing);
						
						return;
					}
				}
			}
			
			redealingId = R.string.config_key_thousand_retake3;
			if(hand && agreement.getBool(redealingId)) {
				int summ = 0;
				for(Smart smart : smartsMap.values()) {
					if(smart.getName() == ThousandGameManager.SMART_NAME_HOME) {
						List<Card> cards = (List<Card>) smart.getCards();
						for(Card card : cards) {
							summ += card.getType() == Card.TYPE_NINE ? 1 : 0;
						}
					}
				}

				PlayerSmart playerSmart = (PlayerSmart)smartsMap.get(status.playerIdMove);
				
				// Widow rule two: two or more nines among the widow cards allow a redeal.
				if(summ > 1) {
					if(playerSmart.redealing(redealingId)) {
						
						nextFazeNegative = fWidowMove;
						nextFazePositive = fDealing;
						fDealing.restart = false;
						
						ThousandGameDialog.DialogRedealing dialogRedealing = new ThousandGameDialog.DialogRedealing();
						gameDialog  = dialogRedealing;
						dialogRedealing.smartId = playerSmart.getId();
						dialogRedealing.redealingId = redealingId;

						gameListener.showGameDialog(dialogRedealing);
						
						return;
					}
				}
			}
			

			ThousandGameDialog.DialogTenderFinish dialog = new ThousandGameDialog.DialogTenderFinish();
			gameDialog  = dialog;
			dialog.smartId = status.playerIdMove;
			
			gameListener.showGameDialog(dialog);

			nextFazePositive = fWidowMove;
			
		}
		
	}
	
	/**
	 * Hands every widow card to the bid winner with the configured animation, then queues the
	 * card-passing phase. The blank view stays visible on the homes that are not the winner's own.
	 */
	private final class FWidowMove implements Runnable, Serializable {

		private static final long serialVersionUID = -6105848357976479970L;

		public void run() {
			faze = 0;
			Log.v(TAG,"Widow move run");

			int animationWidowMove = configOrig.getAnimationMove();
			
			ThousandStatus status = referee.getStatus();
			PlayerSmart playerSmart = (PlayerSmart) smartsMap.get(status.playerIdMove);
			
			for(Smart smart : smartsMap.values()) {
				if(smart.getName() == ThousandGameManager.SMART_NAME_HOME) {
					int idSmart = smart.getId();

					boolean blankVisible = (playerSmart.getBindHomeId()!=idSmart);

					gameListener.setVisibleBlankView(idSmart, blankVisible); 
					
					flyCard(smart, playerSmart, animationWidowMove);

				}
			}
			
			pushFaze(fDownCard);
		}
		
	}

	/**
	 * Установка Игроку карт фортов
	 */
	private final class FDownCard implements Runnable, Serializable {

		private static final long serialVersionUID = -4411242141116691166L;

		/**
		 * Runs while the bid winner gives one card to each opponent. Moves made here are logged
		 * for undo.
		 */
		public void run() { 
			faze = FAZE_DOWN_CARDS;
			Log.v(TAG,"Faze DownCard run");
			
			int animationWidowMove = configOrig.getAnimationMove();

			ThousandStatus status = referee.getStatus();
			PlayerSmart playerSmart = (PlayerSmart) smartsMap.get(status.playerIdMove);

			gameListener.showTypeYourMove(status.playerIdMove, faze);

			// With the limits3 rule on, cards passed to opponents stay face down; falseOpen is the
			// face-up value used for them.
			boolean falseOpen = !agreement.getBool(R.string.config_key_thousand_limits3);

			// The human passes cards by dragging. Each drop runs move(), which queues FMove and
			// then this phase again through nextFazePositive, until the hand is back to 8.
			if(status.playerIdMove == 1) {

				// Cards already lying in the opponents' homes are turned face down when the rule
				// asks for closed passing.
				if(!falseOpen) { 
					for(Smart smart : smartsMap.values()) {
						if(smart.getName() == ThousandGameManager.SMART_NAME_HOME) {
							
							if(smart.getColumn()!=playerSmart.getColumn())
								openCards(smart, falseOpen); 
						}
					}
				}
				
				// Ten cards after taking the widow minus the two given away leaves 8. A dialog
				// then offers three choices: confirm the stake and move the cards on, assign the
				// round, or take the given cards back.
				if(playerSmart.getCardsSize() == 8) {

					int maxBid = playerSmart.getMaxWord();
					
					nextFazePositive = fMoveDownCards; 
					nextFazeNeutral = fAssign; 
					nextFazeNegative = fCancelDownCards;

					ThousandGameDialog.DialogAfteDownCards dialog = new ThousandGameDialog.DialogAfteDownCards();
					gameDialog  = dialog;
					dialog.smartId=status.playerIdMove;
					dialog.currentTenderValue=status.valueTender;
					dialog.maxTenderValue=maxBid;
					dialog.step=status.isGoldRound?0:5;  
					// Assigning is not offered in a gold round, when the agreement manager forbids
					// it for this player, or while the player sits on the barrel.
					dialog.isAssign=!status.isGoldRound && agreementManager.isAssign(status.playerIdMove) && !playerSmart.isBarrel();
					
					gameListener.showGameDialog(dialog);
					
				} else {

					// Not finished yet: the screen unlocks for the next drag, and this phase runs
					// again after it.
					nextFazePositive = fDownCard;

					runUnlockGameScreen();
				}
					
			} else {

				// A computer player returns the two cards to give away. Exactly two means it plays
				// the round; anything else is taken as a decision to assign.
				List<Card> cards = playerSmart.downCard();

				if(cards != null && cards.size()==2) {

					List<Card> movedCards = new ArrayList<Card>(1);
					for(Smart smart : smartsMap.values()) {
						if(smart.getName() == ThousandGameManager.SMART_NAME_HOME) {
							// Each opponent's home receives the next card from the list, so the
							// two cards go to the two other columns in id order.
							if(smart.getColumn()!=playerSmart.getColumn()) {
								Card card = cards.get(0);
								card.setAttr(Card.FLAG_REQUEST_FACE, falseOpen);
								
								if(!falseOpen) card.setAttr(Card.FLAG_FACE, falseOpen);
								cards.remove(0); 
								movedCards.clear();
								movedCards.add(card);
								flyCard(playerSmart, smart, movedCards, animationWidowMove);
							}
						}
					}
					
					nextFazePositive = fMoveDownCards;
					
					// A computer raises its stake through stake(); in a gold round the forced bid
					// stays.
					if(!status.isGoldRound) {
						status.valueTender = playerSmart.stake(); 
					}
					playerSmart.setValueTender(status.valueTender);
					
					ThousandGameDialog.DialogDownCardsFinish dialog = new ThousandGameDialog.DialogDownCardsFinish();
					gameDialog  = dialog;
					dialog.smartId=status.playerIdMove;
					dialog.newStake=status.valueTender;
					dialog.isGoldRound=status.isGoldRound;
					
					gameListener.showGameDialog(dialog);
							
				} else {

					// The computer assigns: the dialog announces it and its positive button
					// continues to FAssign.
					ThousandGameDialog.DialogAssign dialog = new ThousandGameDialog.DialogAssign();
					gameDialog  = dialog;
					dialog.smartId=status.playerIdMove;
					dialog.value=0;
					
					gameListener.showGameDialog(dialog);
					
					nextFazePositive = fAssign;
					
				}

			}

		}
		
	}
	
	/**
	 * Передный ход
	 */
	private final class FLead implements Runnable, Serializable {

		private static final long serialVersionUID = -5323709287303084976L;

		ThousandStatus status;

		/**
		 * Plays one card of the current trick per entry and requeues itself. Once three cards lie
		 * on the table, scoring of the trick takes over. The blank view marks only the mover's
		 * home. The human plays by dragging, and the computer plays at once through lead().
		 */
		public void run() {
			faze = FAZE_LEAD;

			Log.v(TAG, "FLead Run");
			
			status = referee.getStatus();
			
			PlayerSmart playerSmart = (PlayerSmart) smartsMap.get(status.playerIdMove);
			// numCardDrawing counts cards played into the current trick; it is reset by
			// FMoveDownCards and FCalc, so a value above 2 means every player has played.
			if(status.numCardDrawing>2) {
				pushFaze(fCalc);
			} else {
				
				Smart homeSmart = smartsMap.get(playerSmart.getBindHomeId());
				
				gameListener.showTypeYourMove(status.playerIdMove, faze);

				for(Smart smart : smartsMap.values()) {
					
					if(smart.getName() == ThousandGameManager.SMART_NAME_HOME) {
						gameListener.setVisibleBlankView(smart.getId(), (smart.getId() == playerSmart.getBindHomeId()));
					}
				}
				
				if(playerSmart.getId() == 1) {

					// The human has not played yet, so control returns to the screen. After the
					// drag, move() runs this phase again and the card is found in the home.
					if(homeSmart.getCardsSize() == 0) {
						nextFazePositive = fLead;
						runUnlockGameScreen();
					} else {
						
						// Marriage and ace declarations are checked on the card the human placed,
						// and the turn then passes on.
						Card card = homeSmart.getFirstCard();
						int trump = chekTramp(card);
						if(trump>0) {
							playerSmart.setScore(playerSmart.getScore()+trump);
							gameListener.showDeclaringTrump(smartsMap.keySet(), status);
						}
						
						status.numCardDrawing++;
						status.numMove++;
						status.playerIdMove=Util.getNextPlayerId(status.playerIdMove);

						pushFaze(fLead);
					}
					
				} else {
				
					// The computer's card is flagged face up, moved on the referee, and animated
					// synchronously through FMove before any declaration is checked.
					Card card = playerSmart.lead();
					card.setAttr(Card.FLAG_REQUEST_FACE, true);
					Move move = new Move(playerSmart.getId(), homeSmart.getId(), card);
					move.setCurrentStatus(new ThousandStatus(referee.getStatus()));
					referee.move(playerSmart.getId(), homeSmart.getId());

					FMove fMove = new FMove(move);
					fMove.banAnimation=false;
					// The condition reads faze, which this run has just set to FAZE_LEAD.
					if(faze == ThousandGameManager.FAZE_DOWN_CARDS && humanMoved) moveLog.add(move);

					fMove.run();
					
					move.setFutureStatus(new ThousandStatus(referee.getStatus()));
					
					int trump = chekTramp(card);
					if(trump>0) {
						playerSmart.setScore(playerSmart.getScore()+trump);
						gameListener.showDeclaringTrump(smartsMap.keySet(), status);
					}
					
					status.numCardDrawing++;
					status.numMove++;
					status.playerIdMove=Util.getNextPlayerId(status.playerIdMove);

					pushFaze(fLead);
				}
			}
		}
		
		/**
		 * Returns the bonus for a declaration made with the card that opens a trick, and records
		 * the resulting trump in the status. Before declaring, the player must have taken at least
		 * one trick unless rule trumps1 allows declaring at any time. A queen or king counts when
		 * a king or queen of the same suit is still marked in the player's hand, and scores
		 * Util.getSuitWeight for that suit. Under rule trumps3, an ace played while the player
		 * holds three aces scores 200 and clears any suit trump. Any other card returns 0.
		 */
		private int chekTramp(Card card) {
			int score=0;
			// Only the first card of a trick can declare, i.e. when the mover is the player who
			// opened it.
			if(card!=null && status.playerIdBeginDrawing == status.playerIdMove) {
				PackOfCards pOfC = getPackOfCards();
				if((!agreement.getBool(R.string.config_key_thousand_trumps1) && pOfC.getVolCards(0, 0, Card.TRICKCARD, status.playerIdMove)!=0) || agreement.getBool(R.string.config_key_thousand_trumps1)) {   
					int type = card.getType();
					if((type==Card.TYPE_QUEEN)||(type==Card.TYPE_KING)) {
						int volCards = pOfC.getVolCards(Card.TYPE_KING, card.getSuit(), Card.HANDCARD, status.playerIdMove);
						volCards += pOfC.getVolCards(Card.TYPE_QUEEN, card.getSuit(), Card.HANDCARD, status.playerIdMove);
						if(volCards>0) {
							score = Util.getSuitWeight(card.getSuit());
							status.suitTrump = card.getSuit();
							status.playerIdSetTramp = status.playerIdMove;
							status.playerIdSetAceTrump = 0;
						}
					}
					// This check runs after the queen or king check, so it would replace that
					// result; it sets playerIdSetAceTrump instead of a trump suit.
					if(card.getType() == Card.TYPE_ACE && pOfC.getVolCards(Card.TYPE_ACE, 0, Card.HANDCARD, status.playerIdMove)==3 && agreement.getBool(R.string.config_key_thousand_trumps3)) {
						score = 200;
						status.suitTrump = 0;
						status.playerIdSetTramp = 0;
						status.playerIdSetAceTrump = status.playerIdMove;
					}
				}
			}
			return score;
		}
		
	}

	private final class FMoveDownCards implements Runnable, Serializable {
		
		private static final long serialVersionUID = -7704635591026887855L;

		/**
		 * Ends card passing and starts trick play. For the human, the stake chosen in the dialog
		 * is taken from the human response. Cards lying in the homes go to the player of the same
		 * column. The undo log is cleared, so passing moves cannot be undone once play begins.
		 */
		public void run() {
			faze = 0;
			Log.v(TAG, "Faze MoveDownCards run"); 
			
			ThousandStatus status = referee.getStatus();
			PlayerSmart win  = (PlayerSmart) smartsMap.get(status.playerIdWinWidow);
			if(win.getId() == 1) {
				status.valueTender = win.getHumanResponse();
				win.setValueTender(status.valueTender);
				win.setHumanResponse(-1);
				gameListener.showPlayerTenderValue(win.getId(), status.valueTender, status.isGoldRound);
			}
			
			int animationWidowMove = configOrig.getAnimationMove();

			for(Smart smart : smartsMap.values()) {
				if(smart.getName() == ThousandGameManager.SMART_NAME_HOME) {
					
					gameListener.setVisibleBlankView(smart.getId(), false);
					
					// Each home holds the card passed to its column, which joins that player's
					// hand.
					if(smart.getCardsSize()!=0) {
						for(Smart player : smartsMap.values()) {
							if(player.getName() == ThousandGameManager.SMART_NAME_PLAYER && player.getColumn() == smart.getColumn()) {
								flyCard(smart, player, animationWidowMove);
							}
						}
					}

				}
			}
			
			moveLog.removeAllMoves();
			gameListener.setEnableUndoRedo(false, false);

			// Both counters restart, so FLead sees an empty trick and FCalc counts tricks from 0.
			status.numCardDrawing = 0;
			status.numMove = 0;
			pushFaze(fLead);
		}
	}

	private final class FAssign implements Runnable, Serializable {

		private static final long serialVersionUID = 8841145737038916389L;

		/**
		 * Marks the current mover as having assigned the round in the scoresheet and goes straight
		 * to scoring. FCalc sees the flag, skips trick play and settles the round.
		 */
		public void run() {
			faze = 0;
			Log.v(TAG, "Faze assign run");

			ThousandStatus status = referee.getStatus();
			scoresheet.setBool(status.numRound, status.playerIdMove, Scoresheet.ROSP, Scoresheet.MASK_ALIVE, true);
			
			pushFaze(fCalc);
		}
		
	}
	
	private final class FMoveTrick implements Runnable, Serializable {
		
		private static final long serialVersionUID = 2148644666758310623L;

		/**
		 * Sweeps the three played cards into the trick pile of the player who won the trick, which
		 * FCalc recorded in playerIdBeginDrawing, and queues the next lead.
		 */
		public void run() {
			faze = 0;
			Log.v(TAG, "Faze MoveDownCards run");
			
			ThousandStatus status = referee.getStatus();
			
			int animationWidowMove = configOrig.getAnimationMove();
			
			PlayerSmart playerSmart = (PlayerSmart) smartsMap.get(status.playerIdBeginDrawing);
			Smart trickSmart = smartsMap.get(playerSmart.getBindTrickId());
			
			for(Smart smart : smartsMap.values()) {
				if(smart.getName() == ThousandGameManager.SMART_NAME_HOME && smart.getCardsSize()!=0) {
					// The first card of each home is tagged as owned by the trick pile before
					// flying there.
					smart.getFirstCard().setWhose(trickSmart.getId());
					flyCard(smart, trickSmart, animationWidowMove);
				}
			}
			pushFaze(fLead);
		}
	}
	
	private final class FCancelDownCards implements Runnable, Serializable {

		private static final long serialVersionUID = 4957245827295279806L;

		/**
		 * Takes the two given cards back from the opponents' homes into the bid winner's hand,
		 * clears the undo log and reruns card passing.
		 */
		public void run() {
			faze = 0;
			Log.v(TAG, "Faze CancelDownCards run");

			moveLog.removeAllMoves();
			gameListener.setEnableUndoRedo(false, false);
			
			int animationWidowMove = configOrig.getAnimationMove();
			
			ThousandStatus status = referee.getStatus();
			
			PlayerSmart playerSmart = (PlayerSmart) smartsMap.get(status.playerIdMove);
			
			for(Smart smart : smartsMap.values()) {
				if(smart.getName() == ThousandGameManager.SMART_NAME_HOME && smart.getCardsSize()!=0) {
					flyCard(smart, playerSmart, animationWidowMove);
				}
			}
			
			pushFaze(fDownCard);
		}

		
	}
	
	private final class FCalc implements Runnable, Serializable {

		private static final long serialVersionUID = 7447003147326712983L;
		
		ThousandStatus status;
		PackOfCards pOfC;

		/**
		 * Scores either one finished trick or the whole round. While hand cards remain and the
		 * round was not assigned, the trick winner gets the trick points, leads next, and the
		 * trick is swept. Otherwise, the last trick is scored and each player's round result is
		 * computed. Game end, barrel rules, fines and gold-round counting follow, and the round
		 * counter advances.
		 */
		public void run() {
			Log.v(TAG, "Faze calc run");
			faze = 0;

			pOfC = getPackOfCards();
			status = referee.getStatus();

			// True when the player who won the bid assigned the round in FAssign.
			boolean isTurnedOnAssign = scoresheet.getBool(status.numRound, status.playerIdBeginRound, Scoresheet.ROSP, Scoresheet.MASK_ALIVE);
			
			// Passing 0 for type, suit and owner counts every card still marked as in a hand.
			if(pOfC.getVolCards(0, 0, Card.HANDCARD, 0)>0 && !isTurnedOnAssign) {
				
				int beginTrick = whsTrick();
				
				PlayerSmart beginTrickPlayerSmart = (PlayerSmart) smartsMap.get(beginTrick);
				
				// The trick's points go to whoever won it, added to that player's running score
				// for this round.
				int score = beginTrickPlayerSmart.getScore() + calTrick();
				
				beginTrickPlayerSmart.setScore(score);
				
				status.playerIdMove = beginTrick;
				status.playerIdBeginDrawing = beginTrick;
				status.numCardDrawing=0;
				status.numMove++;

				pushFaze(fMoveTrick);

				ArrayList<Integer> playersId = new ArrayList<Integer>(1);
				playersId.add(beginTrick);
				gameListener.setPlayerBar(playersId, status);
				
			} else {
				// Начисляем всем игрокам очки и баррели
				
				if(!isTurnedOnAssign) {
					// The final trick has no hand cards left after it, but its points still count
					// before the round result is computed.
					int beginTrick = whsTrick();
					
					PlayerSmart beginTrickPlayerSmart = (PlayerSmart) smartsMap.get(beginTrick);
							
					int score = beginTrickPlayerSmart.getScore() + calTrick();
							
					beginTrickPlayerSmart.setScore(score);
	
					ArrayList<Integer> playersId = new ArrayList<Integer>(1);
					playersId.add(beginTrick);
					gameListener.setPlayerBar(playersId, status);
				}
			
				Iterator<Smart> iter = smartsMap.values().iterator();
				while(iter.hasNext()) {
					Smart smart = iter.next();
					if(smart.getName() == ThousandGameManager.SMART_NAME_PLAYER) {
				
						PlayerSmart playerSmart = (PlayerSmart)smart;
						int id = smart.getId();

						scoresheet.setBool(status.numRound, id, Scoresheet.GOLD, Scoresheet.MASK_ALIVE, status.isGoldRound);

						// Defenders keep what they took, while the bidder wins or loses the
						// tender; both results are written as cumulative totals through addScore.
						if(id != status.playerIdBeginRound) {
							calculatePlayerPass(playerSmart);
						} else {
							calculatePlayerPlay(playerSmart);
						}

						// Under rule fines2, a total that exactly equals the configured value is
						// reset to 0 and flagged as IS555.
						if(agreement.getBool(R.string.config_key_thousand_fines2) && scoresheet.getValue(status.numRound, id, Scoresheet.SCORE) == agreement.getInt(R.string.config_key_thousand_fines2_int)) {
							scoresheet.setValue(status.numRound, id, Scoresheet.SCORE, 0);
							scoresheet.setBool(status.numRound, id, Scoresheet.IS555, Scoresheet.MASK_ALIVE, true);
						}
						
					}
				}
				
				// Game over when the bidder's cumulative total reaches 1000. Each opponent loses
				// 1000 minus their own total in the rating, and the winner gains the sum. With
				// opponents at 640 and 500, they lose 360 and 500 and the winner gains 860.
				if(scoresheet.getValue(status.numRound, status.playerIdBeginRound, Scoresheet.SCORE) >= 1000) {
					
					int summ = 0;
					
					iter = smartsMap.values().iterator();
					while(iter.hasNext()) {
						Smart smart = iter.next();
						if(smart.getName() == ThousandGameManager.SMART_NAME_PLAYER && smart.getId()!=status.playerIdBeginRound) {
							int score = 1000-scoresheet.getValue(status.numRound, smart.getId(), Scoresheet.SCORE);
							summ += score;
							int newScore = rs.getRate(smart.getId()).totalScore + (score*-1);
							rs.putRate(smart.getId(), newScore, score*-1);
						}
					}
					
					rs.putRate(status.playerIdBeginRound, rs.getRate(status.playerIdBeginRound).totalScore + summ, summ);
					configOrig.saveRating(rs);
					
					// Игра закончилась
					gameInProgress = false;
					gameListener.gameOver(status.playerIdBeginRound);
					
				} else {
					
					// Rule limits1: a player who has just reached the barrel knocks off anyone
					// already sitting on it for two rounds, each losing 120. Only the first such
					// player found in id order counts.
					if(agreement.getBool(R.string.config_key_thousand_limits1)) {
						int idBarrel = 0;
						iter = smartsMap.values().iterator();
						while(iter.hasNext()) {
							Smart smart = iter.next();
							if(smart.getName() == ThousandGameManager.SMART_NAME_PLAYER) {
								int id = ((PlayerSmart)smart).getId();
								if(isJampToBarel(id)) {
									idBarrel=id;
									break;
								}
							}
						}
						if(idBarrel>0) {
							int score=-120;
							
							// The other two players are reached by taking the next player id twice
							// from the one who jumped.
							int nextId = Util.getNextPlayerId(idBarrel);
							if(isSittingOnBarrel(nextId)) {
								loseBarrel(nextId, score);
							}
							
							nextId = Util.getNextPlayerId(nextId);
							if(isSittingOnBarrel(nextId)) {
								loseBarrel(nextId, score);
							}
							
						}
						
					}
					
					// Rule limits2: if more than one player stands on 880 this round, each of them
					// is pushed back to 760.
					if(agreement.getBool(R.string.config_key_thousand_limits2)) {
						ArrayList<Integer> playersId = new ArrayList<Integer>(PLAYERS_SIZE);
						iter = smartsMap.values().iterator();
						while(iter.hasNext()) {
							Smart smart = iter.next();
							if(smart.getName() == ThousandGameManager.SMART_NAME_PLAYER) {
								int id = ((PlayerSmart)smart).getId();
								int score = 0;
								score = scoresheet.getValue(status.numRound, id, Scoresheet.SCORE);
								if(score==880) {
									playersId.add(id);
								}
							}
						}
						
						if(playersId.size()>1) {
							for(Integer id : playersId) {
								jampAndLoseBarrel(id);
							}
						}
						
					}
					
					// Standing on 880 for four scoresheet rounds in a row costs the barrel and 120
					// points.
					iter = smartsMap.values().iterator();
					while(iter.hasNext()) {
						Smart smart = iter.next();
						if(smart.getName() == ThousandGameManager.SMART_NAME_PLAYER) {
							int id = ((PlayerSmart)smart).getId();
							if(isThreeRoundOnBarrel(id)) {
								loseBarrel(id, -120);
							}
						}	
					}
					
					if(agreement.getBool(R.string.config_key_thousand_fines5)) {
						iter = smartsMap.values().iterator();
						while(iter.hasNext()) {
							Smart smart = iter.next();
							if(smart.getName() == ThousandGameManager.SMART_NAME_PLAYER) {
								int id = ((PlayerSmart)smart).getId();
								
								// Rule fines5: three or more barrel losses recorded in the FLAG1
								// column reset this round's total to 0 and clear that column.
								if(scoresheet.calculateColumnSum(id, Scoresheet.BARREL, Scoresheet.MASK_FLAG1)>=3) {

									//Игроку запретили везде заказывать и очистить сичтчик Assign
									scoresheet.setValue(status.numRound, id, Scoresheet.SCORE, 0);
									scoresheet.fillBoll(id, Scoresheet.BARREL, Scoresheet.MASK_FLAG1,false);
								}	
								
							}	
						}
					}
					
					// Gold rounds are counted while they are on. Under rule dark2, after more than
					// two gold rounds, the gold mode ends if a gold contract was ever made. If
					// none was made, the count restarts and the round counter is advanced an extra
					// time, with all totals for that new round set to 0.
					if(agreement.getBool(R.string.config_key_thousand_dark1) && status.isGoldRound) {
						status.numGoldRound++;
						
						if(agreement.getBool(R.string.config_key_thousand_dark2)) {
							if(status.numGoldRound>2) {
								
								if(status.isPlayingGoldRound) {
									status.isGoldRound = false;
								} else {
									status.numGoldRound = 0;
									status.numRound++;
									
									iter = smartsMap.values().iterator();
									while(iter.hasNext()) {
										Smart smart = iter.next();
										if(smart.getName() == ThousandGameManager.SMART_NAME_PLAYER)
											scoresheet.setValue(status.numRound, smart.getId(), Scoresheet.SCORE, 0);
									}
									
								}
							}
						} else {
						
							if(status.numGoldRound>2) {
								status.isGoldRound = false;
							}
						}
					}
					
					// Every settled round moves the scoresheet row forward and passes the deal to
					// the next player id.
					status.numRound++;
					status.playerIdDealing=Util.getNextPlayerId(status.playerIdDealing);

					gameListener.fillScoresheet(smartsMap.values(), scoresheet);

					// An assigned round goes straight to the next deal; otherwise a dialog reports
					// whether the bidder made the tender and its positive button deals again.
					if(isTurnedOnAssign) {
						
						pushFaze(fDealing);
						
					} else {
						
						ThousandGameDialog.DialogRoundFinish dialogRoundFinish = new ThousandGameDialog.DialogRoundFinish();
						gameDialog = dialogRoundFinish;
						dialogRoundFinish.smartId=status.playerIdBeginRound;

						PlayerSmart bringer  = (PlayerSmart) smartsMap.get(status.playerIdBeginRound);
						dialogRoundFinish.scored = bringer.getScore() >= status.valueTender;
						
						gameListener.showGameDialog(dialogRoundFinish);
						
						nextFazePositive = fDealing;
					}
				}
			}
			
		}
		
		/**
		 * Computes the bid winner's result and stores it through addScore. Making the tender adds
		 * it, doubled in a gold round. Failing without assigning subtracts it in the same way.
		 * With a tender of 120, taking 135 adds 120 and taking 110 subtracts 120. An assigned
		 * round adds 0 unless a fine applies.
		 */
		private int calculatePlayerPlay(PlayerSmart playerSmart) {
			int id = playerSmart.getId();
			int score = 0;
			
			if(status.valueTender>playerSmart.getScore()) {
				
				score = 0;
				
				if(scoresheet.getBool(status.numRound,id, Scoresheet.ROSP, Scoresheet.MASK_ALIVE)) {
					
					// Unless rule painting2 waives it, assigning is fined by getAssignValue. Under
					// painting3 the fine applies only from the third assignment on, and the
					// assignment count is cleared at that point unless painting4 keeps it.
					if(!agreement.getBool(R.string.config_key_thousand_painting2)) { // Штраф
					
						boolean fine = false;

						int volPainting = scoresheet.calculateColumnSum(id, Scoresheet.ROSP, Scoresheet.MASK_ALIVE);
					
						if(agreement.getBool(R.string.config_key_thousand_painting3)) { 
						
							if(volPainting >= 3) { 
	
								//Параметр painting4 приимает противопоказание сбрасывать счетчик сразу после третьего раза
								if(!agreement.getBool(R.string.config_key_thousand_painting4))
									scoresheet.removeAliveBool(id, Scoresheet.ROSP);
								fine = true;
							}
						} else {
							fine = true;
						}
						
						if(fine) {
							score = getAssignValue()*-1;
						}
						
					}
				} else {
					score = status.isGoldRound ? status.valueTender*2 : status.valueTender;
					score *= -1;
				}
				
				// Losing points while the previous round stood on 880 takes the player off the
				// barrel and records a barrel loss in FLAG1.
				if(score<0 && scoresheet.getValue(status.numRound-1, id, Scoresheet.SCORE) == 880) {
					scoresheet.removeAliveBool(id, Scoresheet.BARREL);
					scoresheet.setBool(status.numRound, id, Scoresheet.BARREL, Scoresheet.MASK_FLAG1, true);
					playerSmart.setBarrel(false);
				}
				
			} else {
				score = status.valueTender;
				if(status.isGoldRound) {
					score = status.valueTender*2;
					status.isPlayingGoldRound=true;
				}
			}

			addScore(id, score);

			return score;
		}
		
		/**
		 * Computes a defender's result from the points taken, rounded to the nearest multiple of
		 * 5. 67 has remainder 2 and becomes 65; 68 has remainder 3 and becomes 70. If the bidder
		 * assigned, each defender is credited half of getAssignValue instead.
		 */
		private int calculatePlayerPass(PlayerSmart playerSmart) {
			int id = playerSmart.getId();
			
			boolean goldAssign = scoresheet.getBool(status.numRound, status.playerIdBeginRound, Scoresheet.ROSP, Scoresheet.MASK_ALIVE | Scoresheet.MASK_REMOVE);
			
			if(goldAssign) playerSmart.setScore(getAssignValue()/2);
			
			int fraction = playerSmart.getScore() % 5;
			int score = 0;
			
			if(fraction < 3) {
				score = playerSmart.getScore() - fraction;
			} else {
				score = (playerSmart.getScore() - fraction) + 5;
			}
			
			// Taking nothing while not on the barrel marks a blank round (BOLT, plus BOLT2 in a
			// gold round). Three such marks fine the player 120 and clear the marks. Rule fines4
			// counts all live marks, while rule fines3 counts only the current round and the two
			// before it.
			if(score==0 && scoresheet.getValue(status.numRound-1, id, Scoresheet.SCORE) != 880) {
				
				scoresheet.setBool(status.numRound, id, Scoresheet.BOLT, Scoresheet.MASK_ALIVE, true);
				
				if(status.isGoldRound) scoresheet.setBool(status.numRound, id, Scoresheet.BOLT2, Scoresheet.MASK_ALIVE, true);
				
				if(status.numRound > 1 && agreement.getBool(R.string.config_key_thousand_fines4)) {
					
					int lastValue = scoresheet.calculateColumnSum(id, Scoresheet.BOLT, Scoresheet.MASK_ALIVE);
					lastValue += scoresheet.calculateColumnSum(id, Scoresheet.BOLT2, Scoresheet.MASK_ALIVE);
					
					if(lastValue>=3) {
						scoresheet.removeAliveBool(id, Scoresheet.BOLT);
						scoresheet.removeAliveBool(id, Scoresheet.BOLT2);
						score = -120;
					}
					
				} else if(status.numRound > 1 && agreement.getBool(R.string.config_key_thousand_fines3)) {
					int statusRound = status.numRound;
					int lastValue = 0;
					
					// Три раунда подряд
					for(int i=0; i<3; i++) {
						if(scoresheet.getBool(statusRound, id, Scoresheet.BOLT, Scoresheet.MASK_ALIVE)) {
							lastValue++;
						}
						if(scoresheet.getBool(statusRound, id, Scoresheet.BOLT2, Scoresheet.MASK_ALIVE)) {
							lastValue++;
						}
						statusRound--;
					}
					
					if(lastValue>=3) {
						scoresheet.removeAliveBool(id, Scoresheet.BOLT);
						scoresheet.removeAliveBool(id, Scoresheet.BOLT2);
						score = -120;
					}

				}
				
			}
			
			// Doubling in a gold round applies after any fine, so a fine of 120 there becomes 240.
			if(status.isGoldRound) score *=2;
			addScore(id, score);
			return score;
		}
		
		/**
		 * Assignment penalty: a flat 120 under rule painting1, otherwise the tender, doubled in a
		 * gold round.
		 */
		private int getAssignValue() {
			int value;
			if(agreement.getBool(R.string.config_key_thousand_painting1)) {
				value = 120;
			} else {
				value = status.isGoldRound ? status.valueTender*2 : status.valueTender;
			}
			return value;
		}
		
		/**
		 * True when the totals of the current round and the three before it are all exactly 880.
		 */
		private boolean isThreeRoundOnBarrel(int id) {
			int summ = 0;
			
			summ = scoresheet.getValue(status.numRound-3, id, Scoresheet.SCORE);
			if(summ == 880) {
				summ = scoresheet.getValue(status.numRound-2, id, Scoresheet.SCORE);
				if(summ == 880) {
					summ = scoresheet.getValue(status.numRound-1, id, Scoresheet.SCORE);
					if(summ == 880) {
						summ = scoresheet.getValue(status.numRound, id, Scoresheet.SCORE);
						if(summ == 880) {
							return true;
						}
					}
				}
			}
			
			return false;
		}
		
		/**
		 * True when both the previous and the current totals are exactly 880.
		 */
		private boolean isSittingOnBarrel(int id) {
			int summ = 0;
			
			summ = scoresheet.getValue(status.numRound-1, id, Scoresheet.SCORE);
			if(summ == 880) {
				summ = scoresheet.getValue(status.numRound, id, Scoresheet.SCORE);
				if(summ == 880) {
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * True when the total rose to exactly 880 this round from below 880 in the previous one.
		 */
		private boolean isJampToBarel(int id) {
			int summ = 0;
			
			summ = scoresheet.getValue(status.numRound-1, id, Scoresheet.SCORE);
			if(summ < 880) {
				summ = scoresheet.getValue(status.numRound, id, Scoresheet.SCORE);
				if(summ == 880) {
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * Takes a player off the barrel: clears the live barrel flags, records the loss in FLAG1
		 * and adds the penalty on top of the previous round's total.
		 */
		private void loseBarrel(int id, int score) {
			if(App.i().DEBUG) Log.d(TAG, "loseBarrel");
			scoresheet.setBool(status.numRound, id, Scoresheet.BARREL, Scoresheet.MASK_ALIVE, false);
			scoresheet.removeAliveBool(id, Scoresheet.BARREL);
			scoresheet.setBool(status.numRound, id, Scoresheet.BARREL, Scoresheet.MASK_FLAG1, true);
			((PlayerSmart)smartsMap.get(id)).setBarrel(false);
			addScore(id, score);
		}
		
		/**
		 * Same as loseBarrel, but the total is set to 760 instead of adding a penalty.
		 */
		private void jampAndLoseBarrel(int id) {
			if(App.i().DEBUG) Log.d(TAG, "jampAndLoseBarrel");
			scoresheet.setBool(status.numRound, id, Scoresheet.BARREL, Scoresheet.MASK_ALIVE, false);
			scoresheet.removeAliveBool(id, Scoresheet.BARREL);
			scoresheet.setBool(status.numRound, id, Scoresheet.BARREL, Scoresheet.MASK_FLAG1, true);
			((PlayerSmart)smartsMap.get(id)).setBarrel(false);
			scoresheet.setValue(status.numRound, id, Scoresheet.SCORE, 760);
		}
		
		/**
		 * Adds score to the previous round's cumulative total and stores the result for this
		 * round. Totals of 880 or more stop on the barrel at 880. The exception is a bidder who
		 * stood on the barrel last round and now reaches the winning mark, which is 1000, or 1001
		 * under rule limits4; that total is capped at the mark. For example 850 + 60 gives 910,
		 * stored as 880 with the barrel set. A bidder on the barrel at 880 who makes 120 gets
		 * 1000. The uncapped sum is returned.
		 */
		private int addScore(int id, int score) {
			
			score = scoresheet.getValue(status.numRound-1, id, Scoresheet.SCORE) + score;
			
			scoresheet.setValue(status.numRound, id, Scoresheet.SCORE, score);
			if(score>=880) {
				int bayonet = 1000;
				if(agreement.getBool(R.string.config_key_thousand_limits4)) bayonet = 1001;
				
				if(id == status.playerIdBeginRound 
						&& scoresheet.getBool(status.numRound-1, id, Scoresheet.BARREL, Scoresheet.MASK_ALIVE)
						&& score>=bayonet) {
					scoresheet.setValue(status.numRound, id, Scoresheet.SCORE, bayonet);
				} else {
					scoresheet.setValue(status.numRound, id, Scoresheet.SCORE, 880);
					scoresheet.setBool(status.numRound, id, Scoresheet.BARREL, Scoresheet.MASK_ALIVE, true);
					((PlayerSmart)smartsMap.get(id)).setBarrel(true);
				}
			}
			return score;
		}
		
		/**
		 * Sums the weights of the single card in each non-empty home, i.e. the three cards of the
		 * trick.
		 */
		private int calTrick() {
			int score = 0;
			
			for(Smart smart : smartsMap.values()) {
				if(smart.getName() == ThousandGameManager.SMART_NAME_HOME) {
					if(smart.getCardsSize() != 0)
						score += smart.getFirstCard().getWeight();
				}
			}
			
			return score;
		}
		
		/**
		 * Finds the trick winner's player id from the cards on the table. The suit led is the suit
		 * of the card played by the trick's first player. If a trump suit is set and any trump was
		 * played, the strongest trump wins; otherwise the strongest card of the suit led wins. The
		 * winning card's owner is returned, or the first player when no card is found.
		 */
		private int whsTrick() {

			int beginTrick = status.playerIdBeginDrawing;
			
			int suit = pOfC.getCard(0, 0, Card.MOVECARD, status.playerIdBeginDrawing).getSuit();
			
			Card winCard;
			
			if(status.suitTrump > 0 && pOfC.getVolCards(0, status.suitTrump, Card.MOVECARD, 0) > 0) {
				winCard = pOfC.getMaxWeightCard(status.suitTrump, Card.MOVECARD, 0);
			} else {
				winCard = pOfC.getMaxWeightCard(suit, Card.MOVECARD, 0);
			}
			
			if(winCard != null) {
				beginTrick = winCard.getWhose();
			}
			
			return beginTrick;
		}
		
	}
	
	/**
	 * Replays one move or a batch of moves from the log as card animations.
	 */
	private final class FMove implements Runnable, Serializable {

		private static final long serialVersionUID = -6640224108174507269L;
		
		private MoveLog moveCont;
		
		private boolean banAnimation = false;
		
		/**
		 * A MoveLog passed in is replayed as a batch, and a single Move is wrapped in a one-entry
		 * log.
		 */
		public FMove(Move move) {
			super();
			if(move instanceof MoveLog) {
				moveCont = (MoveLog) move;
			} else {
				moveCont = new MoveLog();
				moveCont.add(move);
			}
		}

		public void run() {
			Log.v(TAG,"FMove Run");
			gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
			
			// Set after the first card flight; a later same-container step in the batch turns its
			// card face up only after a flight has happened.
			boolean lastSrcCard=false;

			int animationMove = configOrig.getAnimationMove();
			
			for(int i = 0; i<moveCont.size(); i++) {
				Move move = moveCont.getMoveAt(i);
				
				List<Card> cards = move.getCards(getPackOfCards());
				
				// A move with no cards stands for a pass and animates nothing; a move whose source
				// and target are the same container only turns a card.
				if(cards.size()==0) 
					continue;
				else if(move.getSrcSmartId() == move.getTargetSmartId()) {
					rotateCard(move, lastSrcCard, animationMove);
				} else {

					flyCard(move, banAnimation?0:animationMove);
					
					lastSrcCard=true;
				}

			}

		}
		
		
		/**
		 * Moves the cards between the containers, then animates them to the position of the first
		 * moved card in the target, as the outer flyCard does.
		 */
		private void flyCard(Move move, int animateDuration) {
			Log.v(TAG, "FMove flyCard");
			Smart sourceSmart = smartsMap.get(move.getSrcSmartId());
			Smart targetSmart = smartsMap.get(move.getTargetSmartId());
			List<Card> movedCards = move.getCards(getPackOfCards());
			
			sourceSmart.removeCards(movedCards);
			targetSmart.addCards(movedCards);
			
			int elementAt = -1;
			int index = 0;
			Card firstCard = movedCards.get(0);
			for(Card card : targetSmart.getCards()) {
				if(firstCard.equals(card)) {
					elementAt = index;
					break;
				}
				index++;
			}
			
			AnimateAction animateAction = new AnimateAction(ThousandGameManager.this);
			animateAction.setAnimate(animateDuration);
			gameListener.relocateCards(sourceSmart.getId(), targetSmart.getId(), movedCards, elementAt, animateAction);

			animateAction.pause();
			
		}
		
		/**
		 * Turns the last card of the move with a fixed 250 ms rotation, or none when animation is
		 * off.
		 */
		private void rotateCard(Move move, boolean open, int animateDuration) {
			Log.v(TAG, "FMove rotateCard");
			
			List<Card> cards = move.getCards(getPackOfCards());
			Card card = cards.get(cards.size()-1);
			card.setAttr(Card.FLAG_FACE, open);

			AnimateAction animateAction = new AnimateAction(ThousandGameManager.this);
			animateAction.setAnimate(animateDuration>0?250:0);
			gameListener.rotateCard(card, animateAction);
			
			animateAction.pause();

		}
		
	}

	/**
	 * Steps the move log backward or forward and restores the matching referee status.
	 */
	private final class FUndoRedo implements Runnable, Serializable {

		private static final long serialVersionUID = -843840153073486221L;

		private boolean redo;

		public FUndoRedo(boolean redo) {
			this.redo = redo;
		}

		public void run() {
			if(redo) {
				redo();
			} else {
				undo();
			}
		}
		

		/**
		 * In card passing, one logged move is replayed with its after-move status. In trick play,
		 * the next move is replayed and then later moves keep being replayed, passes included,
		 * until the next logged move is a real card move by player id 1.
		 */
		public void redo() {
			if(faze == ThousandGameManager.FAZE_DOWN_CARDS) {
				Move itemMove = moveLog.getNextMove();
				if(itemMove!=null) {
					referee.setStatus(new ThousandStatus((ThousandStatus)itemMove.getFutureStatus()));
					FMove fMove = new FMove(itemMove);
					fMove.run();
				}
			} else if(faze == ThousandGameManager.FAZE_LEAD) {
				Move itemMove = moveLog.getNextMove();
				if(itemMove!=null) {
					referee.setStatus(new ThousandStatus((ThousandStatus)itemMove.getFutureStatus()));
					FMove fMove = new FMove(itemMove);
					fMove.run();
					
					itemMove = moveLog.getNextMoveTest();
					ThousandSmart smart = null;
					boolean pass = false;
					if(itemMove!=null) {
						smart = (ThousandSmart) smartsMap.get(itemMove.getSrcSmartId());
						List<Card> cards = itemMove.getCards(getPackOfCards());
						pass = cards.size() == 0; 

					}
					// Stops before a human card move, so the human plays again.
					while(itemMove!=null && (pass || smart.getId() != 1)) {
						
						itemMove = moveLog.getNextMove();
						if(itemMove != null) {
							referee.setStatus(new ThousandStatus((ThousandStatus)itemMove.getFutureStatus()));
							fMove = new FMove(itemMove);
							
							smart = (ThousandSmart) smartsMap.get(itemMove.getSrcSmartId());
							
							List<Card> cards = itemMove.getCards(getPackOfCards());
							pass = cards.size() == 0;
							
							ThousandStatus status = referee.getStatus();
							
							// A replayed pass puts back the score stored in scoreSrc and shows a
							// zero tender instead of animating.
							if(pass) {
								smart.setScore(status.scoreSrc);
								gameListener.showPlayerTenderValue(smart.getId(), 0, status.isGoldRound);
							} else {
								fMove.run();
							}
						} else {
							break;
						}

						itemMove = moveLog.getNextMoveTest();
						if(itemMove!=null) {
							List<Card> cards = itemMove.getCards(getPackOfCards());
							pass = cards.size() == 0;
							smart = (ThousandSmart) smartsMap.get(itemMove.getSrcSmartId());
						}
					}
				}
			}

		}

		/**
		 * In card passing, the last move is reversed and its before-move status restored. In trick
		 * play, moves are undone until one that is a real card move by player id 1 has been
		 * reversed. A batch is reversed step by step from its last entry.
		 */
		public void undo() {
			if(faze == ThousandGameManager.FAZE_DOWN_CARDS) {
				Move move = moveLog.getPrevMove();
				if(move != null) {

					referee.setStatus(new ThousandStatus((ThousandStatus)move.getCurrentStatus()));
					// The reverse move swaps source and target and uses the cards returned by
					// getRevesrCards.
					Move bachMove = new Move(move.getTargetSmartId(), move.getSrcSmartId(), move.getRevesrCards(getPackOfCards()));
					FMove fMove  = new FMove(bachMove);
					fMove.run();

				}
			} else if(faze == ThousandGameManager.FAZE_LEAD) {
				
				Move move;
				ThousandSmart smart;
				boolean pass;
				do { //получить фаз для первого ходока 
					
					move = moveLog.getPrevMove();
					if(move == null) break;
					
					FMove fMove;
					if(move instanceof MoveLog) {
						MoveLog itemMoveCont = (MoveLog) move;
						MoveLog bachMoveCont = new MoveLog();
						for(int i = itemMoveCont.size()-1; i>-1; i--) {
							Move itemMove = itemMoveCont.getMoveAt(i);
							Move bachMove = new Move(itemMove.getTargetSmartId(), itemMove.getSrcSmartId(), itemMove.getRevesrCards(getPackOfCards()));
							bachMoveCont.add(bachMove);
						}
						
						referee.setStatus(new ThousandStatus((ThousandStatus)itemMoveCont.getCurrentStatus()));
						
						fMove  = new FMove(bachMoveCont);
					
					} else {
						
						referee.setStatus(new ThousandStatus((ThousandStatus)move.getCurrentStatus()));
						
						Move bachMove = new Move(move.getTargetSmartId(), move.getSrcSmartId(), move.getRevesrCards(getPackOfCards()));
						fMove  = new FMove(bachMove);

					}
					
					// The loop condition uses the smart whose move was just undone: it continues
					// over passes and moves of other players.
					smart = (ThousandSmart) smartsMap.get(move.getSrcSmartId());
					gameListener.showTypeYourMove(smart.getId(), faze);
					
					List<Card> cards = move.getCards(getPackOfCards());
					pass = cards.size() == 0; 
					
					ThousandStatus status = referee.getStatus();
					
					if(pass) {
						smart.setScore(status.scoreSrc);
						gameListener.showPlayerTenderValue(smart.getId(), 0, status.isGoldRound);
					} else {
						fMove.run();
					}
					
				} while (pass || smart.getId() != 1);
				
				
			}
		}
		
	}

	/**
	 * Redraws the whole table from the current state after a resume or restart: containers,
	 * scoresheet, the turn marker and the player bar. It then shows the pending dialog again, or
	 * clears the dialog area when gameDialog is null.
	 */
	private final class FRefreshCardCont implements Runnable, Serializable {

		private static final long serialVersionUID = -3765545427230172616L;

		public void run() {
			Log.v(TAG, "FRefreshCardCont run");

			resumeLockScreen();

			// agreementManager is transient, so it is rebuilt here from the saved scoresheet.
			agreementManager = new AgreementManager(agreement, scoresheet);

			gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());

			AnimateAction animateAction = new AnimateAction(ThousandGameManager.this);
			gameListener.fillCardCont(smartsMap.values(), animateAction);
			gameListener.fillScoresheet(smartsMap.values(), scoresheet);
			animateAction.pause();

			PlayerSmart playerSmart = (PlayerSmart) smartsMap.get(referee.getStatus().playerIdMove);
			gameListener.showTypeYourMove(playerSmart.getId(), faze);
			gameListener.setPlayerBar(smartsMap.keySet(), referee.getStatus());

			gameListener.showGameDialog(gameDialog);
		}

	}

}
