/*
 * Runs the Free Cell game screen on Android. It attaches this activity to a game-screen controller
 * that is kept under key 5, inflates the layout, builds the card listeners and then passes
 * lifecycle events (create, start, resume, pause, dialog show and dismiss, finish, state save) on
 * to that controller. The controller calls back through the FreeCellGameScreen methods. Each call
 * either stores its arguments in a reusable Runnable or builds a FillCardContainer, then hands it
 * to runOnUiThread so that views change only on the UI thread. FillCardContainer picks a card
 * container for each Smart by its name and wraps it around the matching cell of the deck, store,
 * home or column table. The screen menu grid is rebuilt on every orientation change, and the
 * undo/redo task always works on whichever grid is current.
 */
package ru.belnotra.thousandplus.android.activities.freecell;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.belnotra.cardsdk.android.widget.CardClickListener;
import ru.belnotra.cardsdk.android.widget.CardContainer;
import ru.belnotra.cardsdk.android.widget.CardContainerHome;
import ru.belnotra.cardsdk.android.widget.CardContainerImp;
import ru.belnotra.cardsdk.android.widget.CardContainerNewDeckBack;
import ru.belnotra.cardsdk.android.widget.CardDoubleClickListener;
import ru.belnotra.cardsdk.android.widget.CardFocusListener;
import ru.belnotra.cardsdk.android.widget.CardTouchListener;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.Ad;
import ru.belnotra.cardsdk.client.ui.IntersectObject;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.AdBanner;
import ru.belnotra.thousandplus.android.activities.AndroidDisplayManager;
import ru.belnotra.thousandplus.android.activities.AppearenceScreen;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.controller.FillCardContainerUiTask;
import ru.belnotra.thousandplus.android.controller.FreeCellGameScreenController;
import ru.belnotra.thousandplus.android.game.freecell.FreeCellGameManager;
import ru.belnotra.thousandplus.android.game.freecell.FreeCellSmart;
import ru.belnotra.thousandplus.android.widget.MenuAdapter;
import ru.belnotra.thousandplus.client.ui.FreeCellGameScreen;

/**
 * Игровой экран для Свободной Ячейки.
 */
public final class AndroidFreeCellGameScreen extends Activity implements FreeCellGameScreen {
private final static String TAG = "AndroidFreeCellGameScreen";
	
/**
 * getCardContainers returns this map by reference, so any entries a caller adds or removes are
 * visible here too.
 */
private HashMap<Integer, CardContainer> cardContainers = new HashMap<Integer, CardContainer>();

private ViewGroup mainView;

/** Вид для отображения номера раздачи. */
private TextView dealNumberView;

/** Вид для отображения количества оставшихся карт. */
private TextView remainsCardsView;

/** Контейнер с рядами карт. */
private ViewGroup cardsColumnRow;

private GameConfig gameConfig;

private AdBanner adBanner;

/** Контроллер игрового сеанса */
private FreeCellGameScreenController gameScreenController;

private Controller controller;

private AndroidDisplayManager dm;

private CardTouchListener cardTouchListener;

private CardClickListener cardClickListener;

private CardDoubleClickListener cardDoubleClickListener;

private CardFocusListener cardFocusListener;

private GridView screenMenuGridWiew;

/**
 * The three UI tasks are single reused objects. Each setter overwrites the task's fields and then
 * posts that same object, so if a second call arrives before the UI thread runs the task, the
 * later values are the ones shown.
 */
private SetEnableUndoRedoUiTask setEnableUndoRedoUiTask = new SetEnableUndoRedoUiTask();

private SetDealNumberUiTask dealNumberUiTask = new SetDealNumberUiTask();

private SetRemainsCardsUiTask remainsCardsUiTask = new SetRemainsCardsUiTask();

/**
 * Заполнение контейнеров карт в зависимости от типа ряда.
 */
private final class FillCardContainer extends FillCardContainerUiTask {
	public FillCardContainer(GameScreenController gameScreenController,
			Collection<Smart> smarts, Runnable drawCompletedAction,
			ViewGroup cardsColumnRow) {
		super(gameScreenController, smarts, drawCompletedAction, cardsColumnRow);
	}
	
	/**
	 * Returns null when the Smart's name matches none of the four branches. The deck branch uses
	 * the fixed new_deck layout. The other three take the RelativeLayout at smart.getColumn() in
	 * the first row of their table, and the first child of that cell is its blank-card image.
	 */
	@Override
	public CardContainer getCardContainer(Smart smart, IntersectObject intersectObject) {
		CardContainer container = null;
		if (smart.getName() == FreeCellGameManager.SMART_NAME_DECK) {
			RelativeLayout cont = (RelativeLayout)mainView.findViewById(R.id.new_deck);
			CardContainerNewDeckBack newDeckCont = new CardContainerNewDeckBack(cont);
			container = newDeckCont;
			newDeckCont.setIntersectObject(intersectObject);
			newDeckCont.removeAll();
		} else if (smart.getName() == FreeCellGameManager.SMART_NAME_CELL) {			
			TableLayout table = (TableLayout)mainView.findViewById(R.id.store_cards);
			TableRow row = (TableRow)table.getChildAt(0);
			// smart.getColumn() picks the cell in the table's first row, so it must be below that
			// row's virtual child count or the cast below fails on null.
			RelativeLayout cell = (RelativeLayout)row.getVirtualChildAt(smart.getColumn());
			// The cast requires every cell, home and column Smart to be a FreeCellSmart; any other
			// Smart type throws ClassCastException here.
			final Card blankCard = ((FreeCellSmart)smart).getBlankCard();
			ImageView blankView = (ImageView)cell.getChildAt(0);
			// The blank card and its ImageView are tagged with each other, so code holding either
			// one can reach the other.
			blankCard.setTag(blankView);
			blankView.setTag(blankCard);
			
			CardContainerHome cardsCont = new CardContainerHome(cell);
			container = cardsCont;
			cardsCont.setCardFocusListener(cardFocusListener);
			cardsCont.setCardTouchListener(cardTouchListener);
			cardsCont.setCardClickListener(cardClickListener);
			// Each kind of slot gets its own blank image name ("blankcard" for cells,
			// "blankcard_a" for home, "blankcard_p" for columns), resolved against the current
			// design deck.
			cardsCont.setBlankView(blankView, "blankcard", getDesignDeck());
			cardsCont.removeAll();
			cardsCont.setImgBgCardResId(R.drawable.bg_card);
		} else if (smart.getName() == FreeCellGameManager.SMART_NAME_HOME) {			
			TableLayout table = (TableLayout)mainView.findViewById(R.id.home_cards);
			TableRow row = (TableRow)table.getChildAt(0);
			RelativeLayout cell = (RelativeLayout)row.getVirtualChildAt(smart.getColumn());
			final Card blankCard = ((FreeCellSmart)smart).getBlankCard();
			ImageView blankView = (ImageView)cell.getChildAt(0);
			blankCard.setTag(blankView);
			blankView.setTag(blankCard);
			
			CardContainerHome cardsCont = new CardContainerHome(cell);
			container = cardsCont;
			cardsCont.setCardFocusListener(cardFocusListener);
			cardsCont.setCardTouchListener(cardTouchListener);
			cardsCont.setCardClickListener(cardClickListener);
			cardsCont.setImgBgCardResId(R.drawable.bg_card);
			cardsCont.setBlankView(blankView, "blankcard_a", getDesignDeck());
			cardsCont.removeAll();
		} else if (smart.getName() == FreeCellGameManager.SMART_NAME_COLUMN) {			
			TableLayout table = (TableLayout)mainView.findViewById(R.id.table_cards);
			TableRow row = (TableRow)table.getChildAt(0);
			RelativeLayout cell = (RelativeLayout)row.getVirtualChildAt(smart.getColumn());
			final Card blankCard = ((FreeCellSmart)smart).getBlankCard();
			ImageView blankView = (ImageView)cell.getChildAt(0);
			blankCard.setTag(blankView);
			blankView.setTag(blankCard);
			
			CardContainerImp cardsCont = new CardContainerImp(cell);
			container = cardsCont;
			cardsCont.setCardFocusListener(cardFocusListener);
			cardsCont.setCardTouchListener(cardTouchListener);
			cardsCont.setCardClickListener(cardClickListener);
			cardsCont.setBlankView(blankView, "blankcard_p", getDesignDeck());
			cardsCont.removeAll();
			// Only the deck and column containers receive the intersect object; cell and home
			// containers are built without one.
			cardsCont.setIntersectObject(intersectObject);
			cardsCont.setImgBgCardResId(R.drawable.bg_card);
		}
		return container;
	}
}

/**
 * Looks up the undo and redo items by id in the adapter of the grid that is current at run time.
 * It then invalidates the grid's views so the new enabled state is drawn. It relies on
 * initScreenMenu having already set up the grid and its adapter.
 */
private final class SetEnableUndoRedoUiTask implements Runnable {
	boolean enableUndo;
	
	boolean enableRedo;
	
	@Override
	public void run() {
		MenuAdapter adapter = (MenuAdapter)screenMenuGridWiew.getAdapter();
		adapter.getItemOnId(GameScreenController.SCR_MENU_UNDO_ID).setEnable(enableUndo);
		adapter.getItemOnId(GameScreenController.SCR_MENU_REDO_ID).setEnable(enableRedo);
		
		screenMenuGridWiew.invalidateViews();
	}	
}

private final class SetDealNumberUiTask implements Runnable {
	private String dealNumber;
	
	public void run() {
		dealNumberView.setText(dealNumber);
	}
}

private final class SetRemainsCardsUiTask implements Runnable {
	private String remainsCards;
	
	public void run() {
		remainsCardsView.setText(remainsCards);
	}
}

/**
 * Paired with onCreateDialog, which pauses the controller whenever the display manager supplies a
 * dialog.
 */
private final class DismissDialogListener implements DialogInterface.OnDismissListener {
	int id;
	
	public DismissDialogListener(int id) {
		this.id = id;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.v(TAG, "onDismiss dialog");
		try {
			// removeDialog drops the cached dialog, so the next showing of this id goes through
			// onCreateDialog and dm.createDialog again instead of reusing the old instance.
			removeDialog(id);
			dm.onDismissDialog(id);		
			if (isFinishing()) {
				Log.v(TAG, "isFinishing Activity");
			} else {
				// Undoes the pause from onCreateDialog, but only while the activity is still
				// alive. Any exception is logged and swallowed so that a dismissal cannot crash
				// the screen.
				gameScreenController.onResumeActivity();
			}
		} catch (Throwable t) {
			Log.e(TAG, "onDismiss dialog error. id=" + id);
		}
	}	
}

private final class GridMenuItemClickListener implements 
	android.widget.AdapterView.OnItemClickListener {
		
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.v(TAG, "onItemClick " + position);
		// Passes the adapter's item id, cast to int, rather than the position, so menu actions are
		// recognised by their item ids.
		gameScreenController.screenMenuSelected((int)id);
	}
}

/** Создание экрана: контроллеры, виды, реклама и слушатели карт. */
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	
	// Reuses the controller stored under key 5 if there is one; a new one is created and stored
	// only when that slot is empty.
	controller = AndroidController.getInstance();
	gameScreenController = (FreeCellGameScreenController)controller.getGameScreenController(5);
	if (gameScreenController == null) {
		gameScreenController = new FreeCellGameScreenController(controller, this);
		controller.putGameScreenController(5, gameScreenController);
	}
	controller.release(5);
	gameScreenController.setFreeCellGameScreen(this);
	dm = (AndroidDisplayManager)controller.getDisplayManager();
	dm.setCurrentScreen(this);
	gameConfig = gameScreenController.getGameConfig();
	
	// The content view must be set before the findViewById calls below, or they return null.
	setContentView(R.layout.freecell_game_screen);
	mainView = (ViewGroup)findViewById(R.id.view_game_screen);
	dealNumberView = (TextView)findViewById(R.id.dealNumber_text);
	remainsCardsView = (TextView)findViewById(R.id.remainsCards_text);
	cardsColumnRow = (ViewGroup)findViewById(R.id.cardsColumnRow);

	String adunitid = getResources().getString(R.string.adunitid_freecell_game);
	
	gameScreenController.setFreeCellGameScreen(this);
	adBanner = new AdBanner(controller, this, adunitid, R.id.contAd, R.id.contAdDown);
		    
	// Called by hand so the first menu grid and ad view match the starting orientation. It has to
	// come after adBanner is created, because onConfigurationChanged calls adBanner.initAdView.
	onConfigurationChanged(getResources().getConfiguration());

	cardTouchListener = new CardTouchListener(this, gameScreenController);
	cardDoubleClickListener = new CardDoubleClickListener(this, gameScreenController);
	cardClickListener = new CardClickListener(gameScreenController);		
	cardFocusListener = new CardFocusListener();
		
	// The controller is created and started only after all the card listeners exist, because the
	// card containers are wired to those listeners.
	gameScreenController.onCreateActivity();
	gameScreenController.onStartActivity();
}


/** Событие возникает при создании окна диалога (modal).
 *  Является универсальным для всех диалогов
 *  приложения. Идентификатор диалога определяется в менеджере окон.
 */
@Override
protected Dialog onCreateDialog(int id) {
	// The display manager decides which dialog matches the id. If it returns one, the game is
	// paused and a dismiss listener is attached to resume it later; otherwise the platform default
	// is used.
	Dialog result = null;
	if (dm != null) {
		result = dm.createDialog(id, this);
	}
	if (result != null) {
		gameScreenController.onPauseActivity();
		result.setOnDismissListener(new DismissDialogListener(id));
	} else {
		result = super.onCreateDialog(id);
	}
	return result;
}

@Override
protected void onResume() {
	Log.v(TAG, "onResume");
	super.onResume();
	// Reapplies the orientation from the game config on every resume.
	setRequestedOrientation(gameConfig.getOrientation());
	
	gameScreenController.onResumeActivity();
	// Sets this activity as the current screen in both the display manager and the controller on
	// each resume, not only in onCreate.
	dm.setCurrentScreen(this);
	gameScreenController.setFreeCellGameScreen(this);
	AppearenceScreen.setBgGame(this, gameScreenController);

	// Rebuilds the ad only when the device orientation no longer matches the ad's own. For
	// example, an ad created in portrait and resumed in landscape gets initAdView(landscape); if
	// the two already match, the ad is left as it is.
	Ad ad = this.getAd();
	if (ad != null) {
		int orientation = getResources().getConfiguration().orientation;
		if (orientation != ad.getOrientation()) {
			ad.initAdView(orientation);
		}
	}
}

/** Событие при повороте экрана. */
@Override
public void onConfigurationChanged(Configuration newConfig) {
	// Any error while rebuilding the menu or the ad is logged, and super is still called
	// afterwards.
	try {
		initScreenMenu(newConfig.orientation);
		adBanner.initAdView(newConfig.orientation);
		gameScreenController.onConfigurationChanged();
	} catch (Throwable t) {
		Log.e(TAG, "onConfigurationChanged error", t);
	}
	super.onConfigurationChanged(newConfig);
}

/** Создание меню экрана. */
private void initScreenMenu(int orientation) {
	// Hides the previous grid and detaches its adapter so that only one grid shows the menu. That
	// grid is downGrid in portrait and rightGrid in any other orientation, and it gets a fresh
	// MenuAdapter built from the controller's current items.
	if (screenMenuGridWiew != null) {
		screenMenuGridWiew.setVisibility(View.GONE);
		screenMenuGridWiew.setAdapter(null);
	}
	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
		screenMenuGridWiew = (GridView)findViewById(R.id.downGrid);
	} else {
		screenMenuGridWiew = (GridView)findViewById(R.id.rightGrid);			
	}
    MenuAdapter adapter = new MenuAdapter(this, gameScreenController.getScreenMenuItems(),
    		R.layout.grid_item_icon_text);
	screenMenuGridWiew.setAdapter(adapter);
	screenMenuGridWiew.setOnItemClickListener(new GridMenuItemClickListener());
	screenMenuGridWiew.getAdapter().areAllItemsEnabled();
	screenMenuGridWiew.setVisibility(View.VISIBLE);
}

/** События от кнопок устройства. */
@Override
public boolean onKeyDown(int keyCode, KeyEvent msg) {
	boolean done = false;
	// The menu key opens the controller's list menu and returns false; every other key goes to the
	// default handling.
	switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			done = false;
			gameScreenController.showListMenu();
			break;
		default:
			done = super.onKeyDown(keyCode, msg);
			break;
	}
	return done;
}


/** Метод завершает собой Activity. При этом, текущая игровая ситуация,
 *  в обязательном порядке будет сохранена.
 */
@Override
public void finish() {
	Log.v(TAG, "finish");
	// The game is saved before super.finish, so every route that closes the screen through
	// finish() saves the current position first.
	gameScreenController.saveGame();	
	super.finish();
}

/** Отменяет текущее касание карты и приостанавливает игровой сеанс. */
@Override
protected void onPause() {
	Log.v(TAG, "onPause");
	
	super.onPause();
	// Cancels any drag in progress before the controller pauses, so no half-finished touch remains
	// when play resumes.
	cardTouchListener.onCancel();
	gameScreenController.onPauseActivity();
}

@Override
protected void onDestroy() {
	this.adBanner.onDestroy();
	super.onDestroy();
}

@Override
protected void onSaveInstanceState(Bundle outState) {
	Log.v(TAG, "onSaveInstanceState");
	// Saves the game here too, covering cases where the system stops the activity without calling
	// finish().
	gameScreenController.saveGame();
	super.onSaveInstanceState(outState);
}

@Override
public void onLowMemory() {
	Log.i(TAG, "onLowMemory");
	controller.release(5);
	super.onLowMemory();
}

@Override
public void setEnableUndoRedoOnUiThread(boolean enableUndo, boolean enableRedo) {
	setEnableUndoRedoUiTask.enableUndo = enableUndo;
	setEnableUndoRedoUiTask.enableRedo = enableRedo;

	// runOnUiThread runs the task at once when called on the UI thread and posts it otherwise.
	this.runOnUiThread(setEnableUndoRedoUiTask);
}

@Override
public Map<Integer, CardContainer> getCardContainers() {
	return cardContainers;
}

@Override
public Object getScreen() {
	return this;
}

@Override
public ViewGroup getMainView() {
	return mainView;
}

@Override
public int getScreenId() {
	return 13;
}

@Override
public Ad getAd() {
	return adBanner;
}

@Override
public Collection<Ad> getAds() {
	return null;
}

@Override
public CardDoubleClickListener getCardDoubleClickListener() {
	return cardDoubleClickListener;
}

@Override
public void setBackground(Drawable drawable) {
	mainView.setBackgroundDrawable(drawable);
}

@Override
public void onCustomDialog(boolean start) {
}

@Override
public void fillCardContainerOnUiThread(Collection<Smart> smarts, Runnable drawCompletedAction) {
	// Unlike the reused tasks, a new FillCardContainer is built for each call, so each one keeps
	// its own smarts and completion action.
	FillCardContainer filling = new FillCardContainer(gameScreenController,
			smarts, drawCompletedAction, cardsColumnRow);
	this.runOnUiThread(filling);
}

@Override
public void lockScreen(boolean isLocked) {
	// The lock is logged only in debug builds.
	if (App.i().DEBUG) {
		Log.v(TAG, "lockScreen " + isLocked);
	}
	// Locking affects only the touch and click listeners; the double-click and focus listeners
	// keep working.
	cardTouchListener.setLockTouch(isLocked);
	cardClickListener.setLockTouch(isLocked);
}

@Override
public void setRemainsCards(String value) {
	remainsCardsUiTask.remainsCards = value;
	this.runOnUiThread(remainsCardsUiTask);
}

@Override
public void setDealNumber(String value) {
	dealNumberUiTask.dealNumber = value;
	this.runOnUiThread(dealNumberUiTask);
}
}
