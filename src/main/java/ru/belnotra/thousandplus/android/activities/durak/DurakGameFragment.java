/*
 * Hosts the Durak game table as a support Fragment and serves as the DurakGameScreen through which
 * the game-screen controller draws cards and updates the menu. The lifecycle builds the screen in
 * order: onAttach stores the activity, onCreate fetches the controller, onCreateView inflates the
 * layout and lays out menu, ad and margins for the current orientation, and onActivityCreated
 * creates the card listeners before asking the controller to init views and start. Redrawing
 * happens through FillCardContainer, which on the UI thread discards every card container and
 * rebuilds one per Smart, keyed by Smart id, in the shared cardContainers map. Menu enabling and
 * touch locking go through the same activity and listeners.
 */
package ru.belnotra.thousandplus.android.activities.durak;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.belnotra.cardsdk.android.widget.CardClickListener;
import ru.belnotra.cardsdk.android.widget.CardContainer;
import ru.belnotra.cardsdk.android.widget.CardContainerImp;
import ru.belnotra.cardsdk.android.widget.CardDoubleClickListener;
import ru.belnotra.cardsdk.android.widget.CardFocusListener;
import ru.belnotra.cardsdk.android.widget.CardTouchListener;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.Ad;
import ru.belnotra.cardsdk.client.ui.GameScreen;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.AdBanner;
import ru.belnotra.thousandplus.android.activities.AppearenceScreen;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.controller.DurakGameScreenController;
import ru.belnotra.thousandplus.android.game.durak.DurakGameManager;
import ru.belnotra.thousandplus.android.game.durak.DurakSmart;
import ru.belnotra.thousandplus.android.widget.CardContainerCenter;
import ru.belnotra.thousandplus.android.widget.CardContainerCenterDurak;
import ru.belnotra.thousandplus.android.widget.CardContainerDeckDurak;
import ru.belnotra.thousandplus.android.widget.CardContainerHomeDurak;
import ru.belnotra.thousandplus.android.widget.CardContainerNord;
import ru.belnotra.thousandplus.android.widget.CardContainerSouth;
import ru.belnotra.thousandplus.android.widget.CardContainerTrick;
import ru.belnotra.thousandplus.android.widget.MenuAdapter;
import ru.belnotra.thousandplus.android.widget.NineCardClickListener;
import ru.belnotra.thousandplus.client.ui.DurakGameScreen;

public class DurakGameFragment extends Fragment implements DurakGameScreen {
	private static final String TAG = "DurakGameFragment";
	/**
	 * Margin in dp applied above the north player table in landscape; multiplied by the screen
	 * density, so at density 2.0 it becomes Math.round(-60.0) = -60 px.
	 */
	private static final float PLAYER_EW_CONT_MARGIN = -30.0f;
	
	/**
	 * A single reusable task; its flags are read only when the UI thread runs it, so a second call
	 * before that run replaces the values of the first.
	 */
	private SetEnableUndoRedoUiTask setEnableUndoRedoUiTask = new SetEnableUndoRedoUiTask();
	private CardTouchListener cardTouchListener;
	private CardDoubleClickListener cardDoubleClickListener;
	private CardClickListener cardClickListener;
	private CardFocusListener cardFocusListener;
	private GridView screenMenuGridWiew;
	/**
	 * Card containers keyed by Smart id; FillCardContainer clears and refills this same instance,
	 * which getCardContainers hands out directly.
	 */
	private HashMap<Integer, CardContainer> cardContainers = new HashMap<Integer, CardContainer>();
	private Controller controller;
	private DurakGameScreenController gameScreenController;
	private Activity mainActivity;
	private ViewGroup mainView;
	private AdBanner adBanner;
	private float density;
	
	@Override
	public void onAttach(Activity activity) {
		Log.v(TAG, "onAttach");
		super.onAttach(activity);
		// Kept for resource lookups and runOnUiThread, so those calls need the fragment to be
		// attached first.
		mainActivity = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = AndroidController.getInstance();
		// The same lookup is repeated in onCreateView and onActivityCreated when the field is
		// still null, so the later steps have a controller even if this one left it unset.
		gameScreenController = (DurakGameScreenController) controller.getGameScreenController(3);
	}
	
	@Override
	public void runOnUiThread(Runnable runnable) {
		// Every UI-thread task of this screen, such as FillCardContainer and the undo/redo update,
		// is posted through the host activity here.
		mainActivity.runOnUiThread(runnable);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		if (gameScreenController == null) {
			controller = AndroidController.getInstance();
			gameScreenController = (DurakGameScreenController) controller.getGameScreenController(3);
		}
		View rootView = inflater.inflate(R.layout.durak_game_screen, container, false);
		density = mainActivity.getResources().getDisplayMetrics().density;
		this.mainView = (ViewGroup) rootView.findViewById(R.id.view_game_screen);
		String adunitid = mainActivity.getResources().getString(R.string.adunitid_durak_game);
		// Must be built before the onConfigurationChanged call below, which calls initAdView on
		// it.
		adBanner = new AdBanner(controller, this, adunitid, R.id.portraitAdCont, R.id.portraitAdCont);
		// Lays out the menu grid, ad and north margin for the orientation current at creation,
		// reusing the same path as a real configuration change; mainView is already set, so the
		// null guard there passes.
		onConfigurationChanged(getResources().getConfiguration());
		AppearenceScreen.setBgGame(mainActivity, gameScreenController);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.v(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		if (gameScreenController == null) {
			controller = AndroidController.getInstance();
			gameScreenController = (DurakGameScreenController) controller.getGameScreenController(3);
		}
		// Listeners are made here, after onCreateView, so initScreenMenu's first run does not need
		// them, but lockScreen and onPause do and must not run earlier. The cast needs the host
		// activity to implement GameScreen.
		cardTouchListener = new CardTouchListener((GameScreen) mainActivity, gameScreenController);
		cardDoubleClickListener = new CardDoubleClickListener((GameScreen) mainActivity, gameScreenController);
		cardClickListener = new NineCardClickListener(gameScreenController);
		cardFocusListener = new CardFocusListener();
		gameScreenController.initViews();
		// initViews runs before onStartActivity, and both run only after the listeners exist,
		// since the containers built later take them.
		gameScreenController.onStartActivity();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.v(TAG, "onConfigurationChanged");
		try {
			// The null check skips the work when the view has not been created yet; the whole body
			// sits in a catch for Throwable, so a layout error is only logged and the super call
			// still runs.
			if (mainView != null) {
				initScreenMenu(newConfig.orientation);
				adBanner.initAdView(newConfig.orientation);
				gameScreenController.onConfigurationChanged();
				int margin = 0;
				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					margin = Math.round(density * PLAYER_EW_CONT_MARGIN);
				}
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mainView.findViewById(R.id.nordTablePlaers).getLayoutParams();
				lp.setMargins(0, margin, 0, 0);
			}
		} catch (Throwable e) {
			Log.e(TAG, "onConfigurationChanged error", e);
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
		cardTouchListener.onCancel();
	}
	
	private void initScreenMenu(int orientation) {
		if (screenMenuGridWiew != null) {
			// The grid of the previous orientation is hidden and loses its adapter, so only one
			// menu grid is shown and holds items at a time.
			screenMenuGridWiew.setVisibility(View.GONE);
			screenMenuGridWiew.setAdapter(null);
		}
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			screenMenuGridWiew = (GridView) mainView.findViewById(R.id.portraitScreenMenuCont);
		} else {
			screenMenuGridWiew = (GridView) mainView.findViewById(R.id.lendscapeScreenMenuCont);
		}
		MenuAdapter menuAdapter = new MenuAdapter(mainActivity, gameScreenController.getScreenMenuItems(), R.layout.grid_item_icon_text);
		screenMenuGridWiew.setAdapter(menuAdapter);
		screenMenuGridWiew.setOnItemClickListener(new GridMenuItemClickListener());
		screenMenuGridWiew.getAdapter().areAllItemsEnabled();
		screenMenuGridWiew.setVisibility(View.VISIBLE);
		
		// Called after the new adapter is set so the controller updates the buttons of the grid
		// now in use.
		gameScreenController.refreshScreenMenuButton();
	}
	
	@Override
	public Map<Integer, CardContainer> getCardContainers() {
		return cardContainers;
	}

	@Override
	public ViewGroup getMainView() {
		return mainView;
	}

	@Override
	public GridView getScreenMenu() {
		return screenMenuGridWiew;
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
	public void setBackground(Drawable drawable) {
	}

	@Override
	public CardDoubleClickListener getCardDoubleClickListener() {
		return cardDoubleClickListener;
	}
	
	@Override
	public void fillCardContainerOnUiThread(Collection<Smart> smarts, Runnable drawCompletedAction) {
		// A new task per call, so each redraw carries its own smarts and completion action.
		FillCardContainer fillCardContainer = new FillCardContainer();
		fillCardContainer.setSmarts(smarts);
		fillCardContainer.setDrawCompletedAction(drawCompletedAction);
		runOnUiThread(fillCardContainer);
	}
	
	private final class FillCardContainer implements Runnable {
		private TableLayout tostContPlayer_1_3;
		/**
		 * Read from the game config at the start of each run and passed to every blank view made
		 * in that run.
		 */
		private int designDeck = 0;
		private Collection<Smart> smarts;
		private Runnable drawCompletedAction;
		
		public void setSmarts(Collection<Smart> smarts) {
			this.smarts = smarts;
		}
		
		public void setDrawCompletedAction(Runnable drawCompletedAction) {
			this.drawCompletedAction = drawCompletedAction;
		}
		
		@Override
		public void run() {
			Log.v(TAG, "FillCardContainer run");
			try {
				designDeck = gameScreenController.getGameConfig().getDesignDeck();
				
				// Views tagged movedView and flyView are taken off the main view before the
				// rebuild.
				View movedView = mainView.findViewWithTag("movedView");
				if (movedView != null) {
					mainView.removeView(movedView);
					if (App.i().DEBUG) Log.d(TAG, "remove movedView");
				}
				
				View flyView = mainView.findViewWithTag("flyView");
				if (flyView != null) {
					mainView.removeView(flyView);
					if (App.i().DEBUG) Log.d(TAG, "remove flyView");
				}
				
				for (CardContainer cc : cardContainers.values()) {
					// Each old container is released and emptied before the map is cleared, so no
					// container from the last draw stays registered.
					cc.release();
					cc.removeAll();
				}
				cardContainers.clear();
				int volCard = 0;
				
				// All three upper player slots start hidden with their table columns collapsed;
				// getCardContainer shows only the columns whose players exist.
				mainView.findViewById(R.id.contPlayer_1).setVisibility(View.GONE);
				mainView.findViewById(R.id.contPlayer_2).setVisibility(View.GONE);
				mainView.findViewById(R.id.contPlayer_3).setVisibility(View.GONE);
				tostContPlayer_1_3 = (TableLayout) mainView.findViewById(R.id.tostContPlayer_1_3);
				tostContPlayer_1_3.setColumnCollapsed(0, true);
				tostContPlayer_1_3.setColumnCollapsed(1, true);
				tostContPlayer_1_3.setColumnCollapsed(2, true);
				
				CardContainerCenterDurak centerCont = new CardContainerCenterDurak((RelativeLayout) mainView.findViewById(R.id.homeCardsCont));
				for (Smart smart : smarts) {
					CardContainer cardContainer = getCardContainer(smart, centerCont);
					if (cardContainer != null) {
						// The blank card stays in the layout either way: INVISIBLE rather than
						// GONE keeps its space.
						cardContainer.getBlankView().setVisibility(smart.getBlankCard().isAttr(Card.FLAG_VIS) ? View.VISIBLE : View.INVISIBLE);
						cardContainers.put(smart.getId(), cardContainer);
						// The container gets a new list holding the Smart's cards.
						ArrayList<Card> cards = new ArrayList<Card>(smart.getCards());
						cardContainer.addCards(cards, true);
						// Sums child views over all containers, used only in the log line below.
						volCard = volCard + cardContainer.getChildCount();
					}
				}
				// синхронизируем связи между смартами
				for (Smart smart : smarts) {
					// The second pass runs after every container is registered, since a home may
					// point at an attack home that comes later in the collection.
					if (smart.getName() == DurakGameManager.SMART_NAME_HOME) {
						DurakSmart homeSmart = (DurakSmart) smart;
						int idAttackHomeSmart = homeSmart.getAttackHomeSmart().getId();
						// A home whose attack home is itself gets no link; otherwise both ids must
						// have containers in the map from the first pass.
						if (homeSmart.getId() != idAttackHomeSmart) {
							CardContainerHomeDurak attackContainer = (CardContainerHomeDurak) cardContainers.get(idAttackHomeSmart);
							CardContainerHomeDurak container = (CardContainerHomeDurak) cardContainers.get(homeSmart.getId());
							container.setRelativeContainer(attackContainer);
						}
					}
				}
				Log.v(TAG, "FillCardContainer run ChildCount=" + volCard);
			} catch (Throwable e) {
				Log.e(TAG, "FillCardContainer error", e);
				// Any failure while drawing resets the game manager and starts a new game instead
				// of leaving a half-built table.
				gameScreenController.initGameManager();
				gameScreenController.startGame(GameManager.START_TYPE_NEW);
			}
			// Runs whether the drawing worked or failed, after the catch.
			if (drawCompletedAction != null) {
				drawCompletedAction.run();
			}
		}
		
		/**
		 * Picks the container type from the Smart's name and column and binds it to an existing
		 * layout; a name that matches no branch returns null, and the caller then skips that
		 * Smart.
		 */
		public CardContainer getCardContainer(Smart smart, CardContainerCenter centerCont) {
			CardContainerImp cardContainer = null;
			if ((smart.getName() == DurakGameManager.SMART_NAME_PLAYER) && (smart.getColumn() != 0)) {
				RelativeLayout cardsCont = (RelativeLayout) mainView.findViewById(getCardsContPlayerId(smart.getColumn()));
				mainView.findViewById(getContPlayerId(smart.getColumn())).setVisibility(View.VISIBLE);
				// Table columns are counted from zero and player columns from one, so player
				// column 2 shows contPlayer_2 and uncollapses column 1.
				tostContPlayer_1_3.setColumnCollapsed(smart.getColumn() - 1, false);
				Card blankCard = smart.getBlankCard();
				ImageView blankView = (ImageView) cardsCont.getChildAt(0);
				// The blank card and its ImageView each hold the other as a tag; every branch does
				// this.
				blankCard.setTag(blankView);
				blankView.setTag(blankCard);
				CardContainerNord nord = new CardContainerNord(cardsCont);
				cardContainer = nord;
				nord.setBlankView(blankView, "blankcard", designDeck);
				nord.removeAll();
			} else if ((smart.getName() == DurakGameManager.SMART_NAME_PLAYER) && (smart.getColumn() == 0)) {
				RelativeLayout cardsCont = (RelativeLayout) mainView.findViewById(getCardsContPlayerId(smart.getColumn()));
				Card blankCard = smart.getBlankCard();
				ImageView blankView = (ImageView) cardsCont.getChildAt(0);
				blankCard.setTag(blankView);
				blankView.setTag(blankCard);
				CardContainerSouth south = new CardContainerSouth(cardsCont);
				cardContainer = south;
				south.setCardFocusListener(cardFocusListener);
				south.setCardTouchListener(cardTouchListener);
				south.setCardClickListener(cardClickListener);
				south.setBlankView(blankView, "blankcard", designDeck);
				south.removeAll();
				south.setImgBgCardResId(R.drawable.bg_card);
			} else if (smart.getName() == DurakGameManager.SMART_NAME_HOME) {
				RelativeLayout homeCont = centerCont.getLayout();
				// The home slot is the child of the center layout at the Smart's column index, so
				// column 0 takes the first child.
				RelativeLayout cardsCont = (RelativeLayout) homeCont.getChildAt(smart.getColumn());
				Card blankCard = smart.getBlankCard();
				ImageView blankView = (ImageView) cardsCont.getChildAt(0);
				blankView.setAdjustViewBounds(false);
				blankCard.setTag(blankView);
				blankView.setTag(blankCard);
				CardContainerHomeDurak home = new CardContainerHomeDurak(cardsCont);
				cardContainer = home;
				home.setBlankView(blankView, "blankcard", designDeck);
				home.removeAll();
				// The center container is given each home blank view in turn as the loop meets the
				// home Smarts.
				centerCont.setBlankView(blankView);
			} else if (smart.getName() == DurakGameManager.SMART_NAME_DECK) {
				RelativeLayout cardsCont = (RelativeLayout) mainView.findViewById(R.id.deckCardsCont);
				Card blankCard = smart.getBlankCard();
				ImageView blankView = (ImageView) cardsCont.getChildAt(0);
				blankCard.setTag(blankView);
				blankView.setTag(blankCard);
				CardContainerDeckDurak deck = new CardContainerDeckDurak(cardsCont);
				cardContainer = deck;
				deck.setBlankView(blankView, "blankcard", designDeck);
				deck.removeAll();
				deck.setImgBgCardResId(R.drawable.bg_card);
			} else if (smart.getName() == DurakGameManager.SMART_NAME_TRASH) {
				RelativeLayout cardsCont = (RelativeLayout) mainView.findViewById(R.id.trashCards);
				Card blankCard = smart.getBlankCard();
				ImageView blankView = (ImageView) cardsCont.getChildAt(0);
				blankCard.setTag(blankView);
				blankView.setTag(blankCard);
				CardContainerTrick trick = new CardContainerTrick(cardsCont);
				cardContainer = trick;
				trick.setBlankView(blankView, "blankcard", designDeck);
				trick.removeAll();
				trick.setImgBgCardResId(R.drawable.bg_card);
			}
			return cardContainer;
		}
		
		private int getCardsContPlayerId(int numColumn) {
			// Looks up the id by name at run time, for example column 1 gives "cardsContPlayer_1";
			// getIdentifier yields 0 when no such id exists.
			return mainActivity.getResources().getIdentifier("cardsContPlayer_" + numColumn, "id", mainActivity.getPackageName());
		}
		
		private int getContPlayerId(int numColumn) {
			return mainActivity.getResources().getIdentifier("contPlayer_" + numColumn, "id", mainActivity.getPackageName());
		}
	}

	private final class SetEnableUndoRedoUiTask implements Runnable {
		boolean enableUndo;
		boolean enableRedo;
		@Override
		public void run() {
			// Needs initScreenMenu to have set the grid with a MenuAdapter that holds items for
			// both the undo and redo ids.
			MenuAdapter menuAdapter = (MenuAdapter) screenMenuGridWiew.getAdapter();
			menuAdapter.getItemOnId(GameScreenController.SCR_MENU_UNDO_ID).setEnable(enableUndo);
			menuAdapter.getItemOnId(GameScreenController.SCR_MENU_REDO_ID).setEnable(enableRedo);
			// Redraws the grid cells so the new enabled states show at once.
			screenMenuGridWiew.invalidateViews();
		}
	}
	
	@Override
	public void setEnableUndoRedoOnUiThread(boolean enableUndo, boolean enableRedo) {
		setEnableUndoRedoUiTask.enableUndo = enableUndo;
		setEnableUndoRedoUiTask.enableRedo = enableRedo;
		// The flags are stored on the shared task, then it is posted to the UI thread.
		runOnUiThread(setEnableUndoRedoUiTask);
	}
	
	@Override
	public void lockScreen(boolean enable) {
		Log.v(TAG, "lockScreen " + enable);
		// The lock goes to all three input listeners at once, so none of touch, click or
		// double-click gets through while locked.
		cardTouchListener.setLockTouch(enable);
		cardClickListener.setLockTouch(enable);
		cardDoubleClickListener.setLockTouch(enable);
	}

	private final class GridMenuItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.v(TAG, "onItemClick " + position);
			// Passes the adapter's item id, not the grid position, so the controller chooses the
			// action by menu item id.
			gameScreenController.screenMenuSelected((int) id);
		}
	}

	@Override
	public Object getScreen() {
		// Returns the host activity stored in onAttach, not this fragment.
		return mainActivity;
	}

	@Override
	public void finish() {
		
	}

	@Override
	public int getScreenId() {
		return 0;
	}

	@Override
	public void onCustomDialog(boolean showProgress) {
	
	}

}
