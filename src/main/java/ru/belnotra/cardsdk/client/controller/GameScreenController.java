package ru.belnotra.cardsdk.client.controller;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.belnotra.cardsdk.android.widget.AddCardUiTask;
import ru.belnotra.cardsdk.android.widget.CardContainer;
import ru.belnotra.cardsdk.android.widget.RotateCardUiTask;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.client.ui.Ad;
import ru.belnotra.cardsdk.client.ui.GameScreen;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.MoveLog;
import ru.belnotra.cardsdk.game.Smart;

/**
 * Abstract bridge between a GameManager, which holds the game logic, and a GameScreen, which is
 * the UI. As a GameListener it turns game events (dealing, relocating and rotating cards,
 * undo/redo state, locking) into work posted to the screen's UI thread. In the other direction it
 * forwards activity lifecycle calls, undo/redo, moves and card selection to the manager.
 * setGameManager and setGameScreen must be called before these methods, since most dereference
 * both fields without a null check. The lockScreen flag set through lockGameScreen blocks undo,
 * redo and moves while it is true.
 */
public abstract class GameScreenController implements GameListener {

	private static final String TAG = "GameScreenController";

	private final Controller controller;
	
	private GameScreen gameScreen;
	private GameManager gameManager;
	
	private boolean lockScreen;
	
	/**
	 * Passes the owning controller and false to the manager's init.
	 */
	public void initGameManager() {
		gameManager.init(controller, false);
	}
	
	public GameScreenController(Controller controller) {
		this.controller = controller;
	}
	
	public abstract GameConfig getGameConfig();
	
	public abstract GameCustom getGameCustom();
	
	public Controller getController() {
		return controller;
	}
	
	public GameScreen getGameScreen() {
		return gameScreen;
	}
	
	public void setGameScreen(GameScreen gameScreen) {
		this.gameScreen = gameScreen;
	}
	
	/* Повесить SK на androidScreen.onCreate() активити */
	public void onCreateActivity() {
		gameManager.onCreate();
	}
	
	/* Повесить SK на androidScreen.onStart() активити */
	public void onStartActivity() {
		gameManager.onStart();
	}
	
	/* Повесить SK на androidScreen.onResume() активити */
	public void onResumeActivity() {
		gameManager.onResume();
	}
	
	/* Повесить SK на androidScreen.onPause() активити */
	public void onPauseActivity() {
		gameManager.onPause();
	}
	
	/* Повесить SK на androidScreen.onNetConnected() активити */
	public void onNetConnected() {
		if (gameScreen != null) {
			// The GameScreen implementation must also be a Android Context, or this cast throws;
			// the current resource orientation is handed to the ad view.
			Context context = (Context) gameScreen;
			int orientation = context.getResources().getConfiguration().orientation;
			Ad ad = gameScreen.getAd();

			if(ad != null) {
				ad.initAdView(orientation);
			}
		}
	}
	
	public GameManager getGameManager() {
		return gameManager;
	}
	
	public void setGameManager(GameManager gameManager) {
		this.gameManager = gameManager;
	}
	
	
	/**
	 * Re-syncs the undo/redo buttons with the move log, and leaves them untouched when the manager
	 * has no move log.
	 */
	public void onConfigurationChanged() {
		MoveLog moveLog = gameManager.getMoveLog();
		if (moveLog != null) {
			gameScreen.setEnableUndoRedoOnUiThread(
					moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
		}
	}

	/* Повесить SK на нажатие кнопки Undo (false) или Redo (true) */
	public void clickUndoRedo(boolean isRedo) {
		gameManager.onUndoRedo(isRedo);
	}
	
	/**
	 * In this class, saving consists only of asking the manager to cancel its game thread.
	 */
	public void saveGame() {
		Log.v(TAG, "saveGame");
		gameManager.cancelGameThread();
	}
	
	public static final int SCR_MENU_NEXT_ID = 1;
	
	public static final int SCR_MENU_UNDO_ID = 2;
	
	public static final int SCR_MENU_REDO_ID = 3;
	
	public static final int SCR_MENU_MENU_ID = 4;

	public List<ListMenuItem> getScreenMenuItems() {
		return null;
	}
	
	/* Повесить SK на меню всплывающее */
	public void showListMenu() {
	}
	
	/* Повесить SK на меню всплывающее */
	public void screenMenuSelected(int idItem) {
		// Undo and redo are ignored while the screen is locked; NEXT and unknown ids do nothing,
		// and MENU calls showListMenu, which is empty here.
		switch (idItem) {
		case SCR_MENU_NEXT_ID:
			break;
			
		case SCR_MENU_UNDO_ID:
			if (!lockScreen) {
				clickUndoRedo(false);
			}
			break;
			
		case SCR_MENU_REDO_ID:
			if (!lockScreen) {
				clickUndoRedo(true);
			}
			break;
			
		case SCR_MENU_MENU_ID:
			showListMenu();
			break;

		default:
			break;
		}
	}
	
	public List<ListMenuItem> getListMenuItems() {
		return null;
	}
	
	/**
	 * These ids share values 1 to 4 with the SCR_MENU ids, so the two sets must not be mixed up.
	 */
	public static final int NEW_GAME_ID = 1;
	public static final int RESTART_ID = 2;
	public static final int SETTINGS_ID = 3;
	public static final int STATS_ID = 4;
	public static final int HELP_ID = 5;
	public static final int SEL_GAME_ID = 6;
	public static final int MULTIPLAYER_ID = 7;
	public static final int MULTIPLAYER_BY_BLUETOOTH_ID = 8;
	public static final int MULTIPLAYER_BY_INTERNET_ID = 9;
	
	public void startGame(int typeStart) {
		gameManager.startGame(typeStart);
	}
	
	/* Повесить SK на кнопку настроек */
	public void showSettingScreen() {
		// do nothing
	}
	
	/* Повесить SK на кнопку показа экрана выбора игры */
	public void showSelGameScreen() {
		// do nothing
	}
	
	/* Повесить SK на кнопку помощи */
	public void showHelpScreen() {
		// do nothing
	}
	
	/* Повесить SK на кнопку статистики */
	public void showStatisticScreen() {
		// do nothing
	}
	
	
	/* Повесить SK на событие рисования раздачи CardSmart */
	@Override
	public void fillCardCont(Collection<Smart> smarts, Runnable runAtEnd) {
		gameScreen.fillCardContainerOnUiThread(smarts, runAtEnd);
	}
	
	/* Повесить SK на событие анимцаии раздачи Card */
	@Override
	public void relocateCards(int idSrcSmart, int idTargetSmart, List<Card> cards, int index, GameManager.AnimateAction action) {
		// The task is posted to the UI thread, so this call returns before the relocation is
		// drawn.
		AddCardUiTask addCardUiTask = new AddCardUiTask(gameScreen,
				idSrcSmart, idTargetSmart, cards, index, action);
		gameScreen.runOnUiThread(addCardUiTask);
	}
	
	/* Повесить SK на событие анимцаии ротации Card */
	@Override
	public void rotateCard(Card card, GameManager.AnimateAction action) {
		// Like relocateCards, it only posts the rotation task and returns without waiting for it.
		RotateCardUiTask rotateCardUiTask = new RotateCardUiTask(card, action);
		gameScreen.runOnUiThread(rotateCardUiTask);
	}
	
	/* Повесить SK на события активации кнопок UNDO/REDO */
	@Override
	public void setEnableUndoRedo(boolean enableUndo, boolean enableRedo) {
		gameScreen.setEnableUndoRedoOnUiThread(enableUndo, enableRedo);
	}
	
	@Override
	public void requestAutoMoveCards(GameManager.AnimateAction animateAction) {
	}
	
	/* Повесить SK на событие разблокировки игрового экрана для клика пользователя */
	@Override
	public void lockGameScreen(boolean lock) {
		// The flag is stored before the screen is told, so move and screenMenuSelected start
		// honouring the lock at once.
		this.lockScreen = lock;
		
		gameScreen.lockScreen(lock);
	}
	
	public boolean isLockScreen() {
		return lockScreen;
	}
	
	/* =========================================================================
	 * 
	 *  Правила игры
	 * 
	 * =========================================================================
	 */
	
	private Card lastSelectCard = null;
	
	/* Повесить SK на нажатие на View */ 
	public Card getLastSelectCard() {
		return lastSelectCard;
	}
	
	/* Повесить SK на нажатие на View */ 
	public void setSelectCard(View view, boolean select) {
		// FLAG_SEL marks the card as selected
		if (lastSelectCard != null) {
			// Card and view point at each other through their tags: the previous card's tag must
			// be its View, and both its flag and its view selection are cleared.
			lastSelectCard.setAttr(Card.FLAG_SEL, false);
			((View) lastSelectCard.getTag()).setSelected(false);
		}
		
		// The view's tag must be a Card. Even when select is false, this card becomes the last
		// selected one; for example, selecting A and then B with true leaves only B flagged.
		lastSelectCard = (Card) view.getTag();
		lastSelectCard.setAttr(Card.FLAG_SEL, select);
		view.setSelected(select);
	}
	
	/* Повесить SK на дестинацию */ 
	public List<Card> getCardsAvailableForMove(Card srcCard, Card targetCard) {
		return gameManager.getCardsAvailableForMove(srcCard, targetCard);
	}
	
	public List<Card> getSubCards(Card srcCard) {
		// The card's owner id (getWhose) is the key into the manager's smart map, and the owning
		// smart supplies the sub-cards.
		Smart srcSmart = gameManager.getSmartsMap().get(srcCard.getWhose());
		return srcSmart.getSubCards(srcCard);
	}
	
	/** Перетащить Card со srcSmart в targetSmart */
	public void move(int idSrcSmart, int idTargetSmart, List<Card> cards, boolean banAnimation) {
		// A move requested while the screen is locked is dropped without notice.
		if (!isLockScreen()) {
			gameManager.move(idSrcSmart, idTargetSmart, cards, banAnimation);
		}
	}
	
	public List<Card> getLastsCardOfSmart() {
		return gameManager.getLastsCardOfSmart();
	}
	
	@Deprecated
	public String getPlayerName(Smart player) {
		// do noting
		return "";
	}
	
	/**
	 * This class returns an empty name for every player id, and setPlayerName stores nothing.
	 */
	public String getPlayerNameById(int playerId) {
		return "";
	}
	
	public void setPlayerName(int playerId, String playerName) {
		// do noting
	}
	
	public void doSortedCardsOnGameThread() {
		// do noting
	}
	
	public void doRefreshDesignDeckOnGameThread() {
		gameManager.doRefreshDesignDeckOnGameThread();
	}
	
	@Override
	public void refreshCardContainer(Collection<Smart> smarts) {
		// The smarts collection is read when the runnable runs on the UI thread, not at call time.
		// Smarts without a container under their id are skipped. Each container that is found is
		// cleared, refilled from a new ArrayList copy of the smart's cards, given the current deck
		// design as its blank drawable, then laid out and redrawn.
		gameScreen.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.d(TAG, "refreshCardContainer run");
				for (Smart smart : smarts) {
					
					CardContainer cardContainer = gameScreen.getCardContainers().get(smart.getId());
					if (cardContainer != null) {
						cardContainer.removeAll();
						List<Card> cards = new ArrayList<Card>(smart.getCards());
						cardContainer.addCards(cards, true);
						cardContainer.setBlankDrawable(getGameConfig().getDesignDeck());
						cardContainer.relayout();
						cardContainer.invalidate();
					}
		    		
		    	}
			}
		});
	}

}
