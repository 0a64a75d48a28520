/*
 * Shows the nine-game table and carries out the NineGameScreen calls that the controller in slot 0
 * makes on it. onCreateView inflates the layout, builds the ad banner and applies the
 * orientation-dependent menu grid, ad view and player margins. onActivityCreated then creates the
 * card listeners and only afterwards calls initViews and onStartActivity, because container
 * filling and lockScreen both use those listeners. Each fill runs on the UI thread, throws away
 * every old card container and builds one new container per Smart, keyed by Smart id in
 * cardContainers. Callers that get that map through getCardContainers see these replacements.
 */
package ru.belnotra.thousandplus.android.activities.nine;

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
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.AdBanner;
import ru.belnotra.thousandplus.android.activities.AppearenceScreen;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.controller.NineGameScreenController;
import ru.belnotra.thousandplus.android.game.nine.NineGameManager;
import ru.belnotra.thousandplus.android.widget.CardContainerCenter;
import ru.belnotra.thousandplus.android.widget.CardContainerCentrLine;
import ru.belnotra.thousandplus.android.widget.CardContainerEastWest;
import ru.belnotra.thousandplus.android.widget.CardContainerSouth;
import ru.belnotra.thousandplus.android.widget.MenuAdapter;
import ru.belnotra.thousandplus.android.widget.NineCardClickListener;
import ru.belnotra.thousandplus.client.ui.NineGameScreen;

public final class NineGameFragment extends Fragment implements NineGameScreen {

	private static final String TAG = "NineGameFragment";

	/**
	 * Density-independent margin used only in portrait to pull the west and east player containers
	 * outward; for example, with density 2.0 it becomes Math.round(2.0 * -15) = -30 px.
	 */
	private final static float PLAYER_EW_CONT_MARGIN = -15f;

	private float density;

	private Activity mainActivity;

	private ViewGroup mainView;

	/**
	 * Keyed by Smart id and rebuilt from empty on every FillCardContainer run; getCardContainers
	 * returns this same map rather than a snapshot.
	 */
	private HashMap<Integer, CardContainer> cardContainers =
			new HashMap<Integer, CardContainer>();

	private GridView screenMenuGridWiew;

	private AdBanner adBanner;

	private CardDoubleClickListener cardDoubleClickListener;

	private CardTouchListener cardTouchListener;

	private CardFocusListener cardFocusListener;

	private CardClickListener cardClickListener;

	private NineGameScreenController gameScreenController;

	private Controller controller;

	/**
	 * One shared instance: its flags are overwritten on each call, so a run that is still queued
	 * applies the latest pair.
	 */
	private SetEnableUndoRedoUiTask setEnableUndoRedoUiTask = new SetEnableUndoRedoUiTask();

	public NineGameFragment() {}

	@Override
	public void onAttach(Activity activity) {
		Log.v(TAG, "onAttach");
		super.onAttach(activity);
		// Kept for runOnUiThread, density and resource lookups, so those only work once the
		// fragment is attached.
		mainActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = AndroidController.getInstance();
		// The host activity may not have registered the slot-0 controller yet, so this can be
		// null; onCreateView and onActivityCreated retry the lookup.
		gameScreenController = (NineGameScreenController) controller
				.getGameScreenController(0);
	}

	public void runOnUiThread(Runnable action) {
		mainActivity.runOnUiThread(action);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		// Retries the lookup in case onCreate ran before the activity registered the controller.
		if (gameScreenController == null) {
			controller = AndroidController.getInstance();
			gameScreenController = (NineGameScreenController) controller
					.getGameScreenController(0);
		}

		View view = inflater.inflate(R.layout.nine_game_screen, container,
				false);
		// Must be set before the onConfigurationChanged call below, which turns the margin into
		// pixels with it.
		density = mainActivity.getResources().getDisplayMetrics().density;

		mainView = (ViewGroup) view.findViewById(R.id.view_game_screen);
		String adunitid = mainActivity.getResources().getString(
				R.string.adunitid_nine_game);
		// Built before onConfigurationChanged is invoked, because that method calls
		// adBanner.initAdView.
		adBanner = new AdBanner(controller, this, adunitid,
				R.id.upAdsPortraitCont, R.id.upAdsLandscapeCont);
		// Called by hand to apply the first orientation layout; mainView is now non-null, so the
		// guarded branch runs.
		onConfigurationChanged(getResources().getConfiguration());

		AppearenceScreen.setBgGame(mainActivity, gameScreenController);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.v(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		if (gameScreenController == null) {
			controller = AndroidController.getInstance();
			gameScreenController = (NineGameScreenController) controller
					.getGameScreenController(0);
		}

		// The activity is cast to GameScreen, so hosting this fragment in an activity that is not
		// a GameScreen throws ClassCastException here.
		cardTouchListener =
				new CardTouchListener((GameScreen) mainActivity,
						gameScreenController);
		cardDoubleClickListener = new CardDoubleClickListener(
				(GameScreen) mainActivity, gameScreenController);
		cardClickListener = new NineCardClickListener(gameScreenController);
		cardFocusListener = new CardFocusListener();

		// Runs only after the listeners exist, since the filling and locking these calls may set
		// off dereference them.
		gameScreenController.initViews();
		gameScreenController.onStartActivity();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.v(TAG, "onConfigurationChanged");

		// Before onCreateView mainView is null and nothing is laid out; any failure is logged and
		// swallowed, and super is still called.
		try {
			if (mainView != null) {
				initScreenMenu(newConfig.orientation);
				adBanner.initAdView(newConfig.orientation);
				gameScreenController.onConfigurationChanged();

				// Landscape uses 0, which clears a negative margin left over from an earlier
				// portrait layout.
				int margin = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ?
						Math.round(density * PLAYER_EW_CONT_MARGIN) : 0;

				ViewGroup.MarginLayoutParams mlp =
						(ViewGroup.MarginLayoutParams) mainView.findViewById(R.id.playerWestCont).getLayoutParams();
				// The west container gets a left margin and the east container a right margin,
				// mirroring each other.
				mlp.setMargins(margin, 0, 0, 0);

				mlp =
						(ViewGroup.MarginLayoutParams) mainView.findViewById(R.id.playerEastCont).getLayoutParams();
				mlp.setMargins(0, 0, margin, 0);
			}
		} catch (Throwable ex) {
			Log.e(TAG, "onConfigurationChanged error", ex);
		}

		super.onConfigurationChanged(newConfig);
	}

	private void initScreenMenu(int orientation) {
		// Hides and detaches the previous grid so that only the grid for the current orientation
		// is visible and receives clicks.
		if (screenMenuGridWiew != null) {
			screenMenuGridWiew.setVisibility(View.GONE);
			screenMenuGridWiew.setAdapter(null);
		}

		if (orientation == Configuration.ORIENTATION_PORTRAIT)
			screenMenuGridWiew =
					(GridView) mainView.findViewById(R.id.downGrid);
		else
			screenMenuGridWiew =
					(GridView) mainView.findViewById(R.id.rightGrid);
		// A new adapter is built from the controller's current menu items on every orientation
		// change.
		final MenuAdapter menuAdapter =
				new MenuAdapter(mainActivity,
						gameScreenController.getScreenMenuItems(),
						R.layout.grid_item_icon_text);
		screenMenuGridWiew.setAdapter(menuAdapter);
		screenMenuGridWiew
				.setOnItemClickListener(new GridMenuItemClickListener());
		screenMenuGridWiew.getAdapter().areAllItemsEnabled();
		screenMenuGridWiew.setVisibility(View.VISIBLE);
	}

	@Override
	public void finish() {
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
		// Tells the touch listener to cancel the touch in progress when the fragment stops being
		// active.
		cardTouchListener.onCancel();
	}

	@Override
	public void onDestroy() {
		// adBanner is created in onCreateView, so this assumes the view was created.
		adBanner.onDestroy();
		super.onDestroy();
	}

	@Override
	public Object getScreen() {
		return mainActivity;
	}

	@Override
	public int getScreenId() {
		// Matches the slot 0 used to look up the screen controller.
		return 0;
	}

	/**
	 * Each call posts a new FillCardContainer, so two calls made before the first run executes
	 * each keep their own smarts and action.
	 */
	@Override
	public void fillCardContainerOnUiThread(Collection<Smart> smarts,
			Runnable drawCompletedAction) {
		FillCardContainer fillCardContainer = new FillCardContainer();
		fillCardContainer.setSmarts(smarts);
		fillCardContainer.setDrawCompletedAction(drawCompletedAction);
		runOnUiThread(fillCardContainer);
	}

	/**
	 * One-shot UI-thread task that replaces all card containers with new ones built from a set of
	 * Smarts, then runs an optional completion action.
	 */
	private final class FillCardContainer implements Runnable {

		private Collection<Smart> smarts;

		private Runnable drawCompletedAction;

		/**
		 * Read fresh from the game config at the start of every run and passed to each container's
		 * blank view.
		 */
		private int designDeck = 0;

		public FillCardContainer() {}

		public void setSmarts(Collection<Smart> smarts) {
			this.smarts = smarts;
		}

		public void setDrawCompletedAction(Runnable drawCompletedAction) {
			this.drawCompletedAction = drawCompletedAction;
		}

		@Override
		public void run() {
			Log.v(TAG, "FillCardContainer run");
			designDeck =
					gameScreenController.getGameConfig().getDesignDeck();
			// Views tagged movedView and flyView are removed before rebuilding so none outlives
			// the containers being replaced.
			View view = mainView.findViewWithTag("movedView");
			if (view != null) {
				mainView.removeView(view);
				if (App.i().DEBUG)
					Log.d(TAG, "remove movedView");
			}
			view = mainView.findViewWithTag("flyView");
			if (view != null) {
				mainView.removeView(view);
				if (App.i().DEBUG)
					Log.d(TAG, "remove flyView");
			}

			try {

				// Every old container is released and emptied before the map is cleared, so none
				// keeps its cards.
				for (CardContainer cont : cardContainers.values()) {
					cont.release();
					cont.removeAll();
				}
				cardContainers.clear();

				int volCard = 0;
				// One center container per run, shared by all line smarts; each line smart hands
				// it its blank view.
				CardContainerCenter containerCenter =
						new CardContainerCenter(
								(RelativeLayout) mainView.findViewById(R.id.view_card_center));

				for (Smart smart : smarts) {
					CardContainer container =
							getCardContainer(smart, containerCenter);
					// A Smart whose name and column match no branch of getCardContainer yields
					// null and is left out of the map.
					if (container != null) {
						cardContainers.put(smart.getId(), container);

						// Copies the card list so the container is given its own list rather than
						// the Smart's list.
						ArrayList<Card> cardsCopy =
								new ArrayList<Card>(smart.getCards());
						container.addCards(cardsCopy, true);

						// Total child count across containers, used only for the log line below.
						volCard += container.getChildCount();
					}
				}

				Log.v(TAG, "FillCardContainer run ChildCount="
						+ volCard);
			} catch (Throwable ex) {
				// On any failure the game manager is reinitialised and a new game started; the
				// completion action below still runs.
				Log.e(TAG, "FillCardContainer error", ex);
				gameScreenController.initGameManager();
				gameScreenController.startGame(NineGameManager.START_TYPE_NEW);
			}

			// Runs whether filling succeeded or failed.
			if (drawCompletedAction != null)
				drawCompletedAction.run();
		}

		/**
		 * Chooses the container type from the Smart's name and column; in every branch, child 0 of
		 * the target layout is taken as the blank-card image and is tagged with the Smart's blank
		 * card, and the card with it.
		 */
		public CardContainer getCardContainer(Smart smart,
				CardContainerCenter containerCenter) {
			CardContainerImp container = null;
			// columns: 0 - south, 1 - west, 2 - east
			if (smart.getName() == NineGameManager.SMART_NAME_PLAYER
					&& (smart.getColumn() == 1 || smart.getColumn() == 2)) {

				RelativeLayout cardsCont =
						(RelativeLayout) mainView.findViewById(getContId(smart
								.getColumn()));

				Card blankCard = smart.getBlankCard();
				ImageView blankView = (ImageView) cardsCont.getChildAt(0);
				blankCard.setTag(blankView);
				blankView.setTag(blankCard);

				CardContainerEastWest eastWest = new CardContainerEastWest(cardsCont);
				container = eastWest;
				eastWest.setBlankView(blankView, "blankcard",
						designDeck);
				// Clears the new container before the caller adds the Smart's cards.
				eastWest.removeAll();
			} else if (smart.getName() == NineGameManager.SMART_NAME_PLAYER
					&& smart.getColumn() == 0) {

				RelativeLayout cardsCont =
						(RelativeLayout) mainView.findViewById(getContId(smart
								.getColumn()));

				Card blankCard = smart.getBlankCard();
				ImageView blankView = (ImageView) cardsCont.getChildAt(0);
				blankCard.setTag(blankView);
				blankView.setTag(blankCard);

				CardContainerSouth south = new CardContainerSouth(cardsCont);
				container = south;
				// Only the south container is wired to the focus, touch and click listeners.
				south.setCardFocusListener(cardFocusListener);
				south.setCardTouchListener(cardTouchListener);
				south.setCardClickListener(cardClickListener);
				south.setBlankView(blankView, "blankcard",
						designDeck);
				south.removeAll();
				south.setImgBgCardResId(R.drawable.bg_card);
			} else if (smart.getName() == NineGameManager.SMART_NAME_LINE) {
				RelativeLayout centrCont =
						containerCenter.getLayout();
				RelativeLayout cardsCont =
						(RelativeLayout) centrCont.getChildAt(smart
								.getColumn());

				Card blankCard = smart.getBlankCard();
				ImageView blankView = (ImageView) cardsCont.getChildAt(0);
				blankCard.setTag(blankView);
				blankView.setTag(blankCard);
				// ImageView.setAlpha(int) takes 0–255, so 45 draws the line's blank card faint.
				blankView.setAlpha(45);

				CardContainerCentrLine line = new CardContainerCentrLine(cardsCont);
				container = line;
				line.setBlankView(blankView, "blankcard",
						designDeck);
				line.removeAll();

				// The line branch also registers the blank view with the shared center container.
				containerCenter.setBlankView(blankView);
			}

			return container;
		}

		/**
		 * Maps column 0, 1 and 2 to the south, west and east layout ids; any other column gives 0.
		 */
		private int getContId(int numColumn) {
			int id = 0;
			switch (numColumn) {
			case 0:
				id = R.id.view_card_players_south;
				break;
			case 1:
				id = R.id.view_card_players_west;
				break;
			case 2:
				id = R.id.view_card_players_east;
				break;
			}
			return id;
		}

	}

	/**
	 * Reuses a single task, so only the last flags set before it runs take effect.
	 */
	@Override
	public void setEnableUndoRedoOnUiThread(boolean enableUndo, boolean enableRedo) {
		setEnableUndoRedoUiTask.enableUndo = enableUndo;
		setEnableUndoRedoUiTask.enableRedo = enableRedo;
		runOnUiThread(setEnableUndoRedoUiTask);
	}

	private final class SetEnableUndoRedoUiTask implements Runnable {

		boolean enableUndo;

		boolean enableRedo;

		@Override
		public void run() {
			// The adapter is read from the grid at run time, so after a rotation the flags go to
			// the current grid's menu.
			MenuAdapter menuAdapter = (MenuAdapter) screenMenuGridWiew.getAdapter();
			// menu item ids: 2 - undo, 3 - redo
			menuAdapter.getItemOnId(GameScreenController.SCR_MENU_UNDO_ID).setEnable(enableUndo);
			menuAdapter.getItemOnId(GameScreenController.SCR_MENU_REDO_ID).setEnable(enableRedo);

			// Redraws the grid items so the new enabled states show.
			screenMenuGridWiew.invalidateViews();
		}
	}

	@Override
	public synchronized void lockScreen(boolean lock) {
		Log.v(TAG, "lockScreen " + lock);
		cardTouchListener.setLockTouch(lock);
		cardClickListener.setLockTouch(lock);
		cardDoubleClickListener.setLockTouch(lock);
	}

	@Override
	public void onCustomDialog(boolean show) {
		Log.v(TAG, "onCustomDialog " + show);
	}

	private final class GridMenuItemClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log
					.v(TAG, "onItemClick " + position);
			// Passes the item id rather than the position, so the adapter's item ids decide which
			// menu action the controller runs.
			gameScreenController.screenMenuSelected((int) id);
		}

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
	public Ad getAd() {
		return adBanner;
	}

	@Override
	public Collection<Ad> getAds() {
		return null;
	}

	@Override
	public void setBackground(Drawable drawable) {
		getMainView().setBackgroundDrawable(drawable);
	}

	@Override
	public CardDoubleClickListener getCardDoubleClickListener() {
		return cardDoubleClickListener;
	}

}
