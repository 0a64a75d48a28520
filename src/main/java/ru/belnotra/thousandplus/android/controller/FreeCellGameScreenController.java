package ru.belnotra.thousandplus.android.controller;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.HelpDialogCreator;
import ru.belnotra.thousandplus.android.game.freecell.FreeCellGameListener;
import ru.belnotra.thousandplus.android.game.freecell.FreeCellGameManager;
import ru.belnotra.thousandplus.android.widget.MenuAdapter;
import ru.belnotra.thousandplus.client.configuration.FreeCellConfig;
import ru.belnotra.thousandplus.client.ui.FreeCellGameScreen;

public class FreeCellGameScreenController extends GameScreenController implements FreeCellGameListener {
	/** The type of the settings screen, see SettingsScreen. */
	public static final int SETTINGS_SCREEN_TYPE = 13;

	private final Controller controller;
	private final DisplayManager dm;
	private final FreeCellConfig freeCellConfig;
	private final Resources res;
	private FreeCellGameScreen gameScreen;
	private FreeCellGameManager gameManager;
	private ListMenuItemClickListener listMenuItemClickListener = new ListMenuItemClickListener();

	/**
	 * Registers this controller under game id 5 and wires the game manager: the saved game when
	 * one loads, otherwise a new one.
	 */
	public FreeCellGameScreenController(Controller controller, FreeCellGameScreen gameScreen) {
		super(controller);
		controller.putGameScreenController(5, this);
		res = ((Context) gameScreen).getResources();
		this.controller = controller;
		setFreeCellGameScreen(gameScreen);
		dm = controller.getDisplayManager();
		freeCellConfig = (FreeCellConfig) controller.getConfiguration().getGameConfig(5);
		Object obj = freeCellConfig.loadGame();
		if (obj instanceof FreeCellGameManager) {
			gameManager = (FreeCellGameManager) obj;
		} else {
			gameManager = new FreeCellGameManager();
		}
		gameManager.init(controller, true);
		setGameManager(gameManager);
		gameManager.setGameListener(this);
	}

	public void setFreeCellGameScreen(FreeCellGameScreen gameScreen) {
		super.setGameScreen(gameScreen);
		this.gameScreen = gameScreen;
	}

	@Override
	public FreeCellGameScreen getGameScreen() {
		return gameScreen;
	}

	@Override
	public GameConfig getGameConfig() {
		return freeCellConfig;
	}

	@Override
	public GameCustom getGameCustom() {
		return controller.getCustomization().getGameCustom(5);
	}

	@Override
	public void showToast(int resid) {
		dm.showMessage(gameScreen, res.getString(resid));
	}

	@Override
	public void showGameTost(int msg, int time) {
	}

	@Override
	public void setDealNumber(int dealNumber) {
		gameScreen.setDealNumber(res.getString(R.string.freecell_game_deal_number, dealNumber));
	}

	@Override
	public void setRemainsCards(int count) {
		gameScreen.setRemainsCards(res.getString(R.string.freecell_game_remains_cards, count));
	}

	@Override
	public void gameOver() {
		gameScreen.runOnUiThread(new ShowGameOverFreeCellUiTask(this, freeCellConfig.getStatistic()));
	}

	@Override
	public List<ListMenuItem> getScreenMenuItems() {
		ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(3);
		items.add(new ListMenuItem(SCR_MENU_UNDO_ID, res.getText(R.string.onscreenmenu_undo), R.drawable.undo));
		items.add(new ListMenuItem(SCR_MENU_REDO_ID, res.getText(R.string.onscreenmenu_redo), R.drawable.redo));
		items.add(new ListMenuItem(SCR_MENU_MENU_ID, res.getText(R.string.onscreenmenu_options), R.drawable.gear_wheel));
		return items;
	}

	@Override
	public List<ListMenuItem> getListMenuItems() {
		return ThousandGameScreenController.getStandartListMenuItems(res);
	}

	@Override
	public void showListMenu() {
		// The list menu works as a toggle: an open menu is closed instead of opening another.
		if (listMenuItemClickListener.listMenuDialogId != -1) {
			dm.dismissDialog(gameScreen, listMenuItemClickListener.listMenuDialogId);
			listMenuItemClickListener.listMenuDialogId = -1;
		} else {
			Context context = (Context) gameScreen;
			GridView view = (GridView) LayoutInflater.from(context).inflate(R.layout.list_menu, null);
			view.setAdapter(new MenuAdapter(context, getListMenuItems(), R.layout.list_item_icon_text));
			view.setOnItemClickListener(listMenuItemClickListener);
			AlertDialogCreator creator = new AlertDialogCreator();
			creator.setTitle(res.getText(R.string.freecell_game_name));
			creator.setTitleIcon(R.drawable.klondaike);
			creator.setView(view);
			creator.setCancelable(true);
			creator.setNegativeButton(null, listMenuItemClickListener);
			listMenuItemClickListener.listMenuDialogId = dm.showDialog(gameScreen, creator);
		}
	}

	public void listMenuSelected(int itemId) {
		switch (itemId) {
		case NEW_GAME_ID:
			confirmStartGame(FreeCellGameManager.START_TYPE_NEW, R.string.dialog_confirm_newgame);
			break;
		case RESTART_ID:
			confirmStartGame(FreeCellGameManager.START_TYPE_RESTART, R.string.dialog_confirm_restart);
			break;
		case SETTINGS_ID:
			showSettingScreen();
			break;
		case STATS_ID:
			showStatisticScreen();
			break;
		case HELP_ID:
			showHelpScreen();
			break;
		case SEL_GAME_ID:
			showSelGameScreen();
			break;
		}
	}

	/**
	 * Starts at once when no game runs; otherwise only after the user confirms the message.
	 */
	private void confirmStartGame(final int startType, int messageId) {
		if (!gameManager.isGameInProgress()) {
			startGame(startType);
		} else {
			Runnable yesAction = new Runnable() {
				@Override
				public void run() {
					startGame(startType);
				}
			};
			AlertDialogCreator creator = new AlertDialogCreator();
			creator.setMessage(res.getText(messageId));
			creator.setPositiveButton(res.getText(R.string.dialog_yes), yesAction);
			creator.setNegativeButton(res.getText(R.string.dialog_no), null);
			creator.setCancelable(true);
			dm.showDialog(gameScreen, creator);
		}
	}

	@Override
	public void showSettingScreen() {
		controller.showScreen(gameScreen, SETTINGS_SCREEN_TYPE);
	}

	@Override
	public void showStatisticScreen() {
		new ShowStatisticUiTask(this, R.layout.freecell_statistic, freeCellConfig.getStatistic()).run();
	}

	@Override
	public void showHelpScreen() {
		Context context = (Context) gameScreen;
		String appName = res.getString(context.getApplicationInfo().labelRes);
		HelpDialogCreator dialogCreator = new HelpDialogCreator(this, R.raw.help_freecell, appName);
		dialogCreator.setCancelable(true);
		dm.showDialog(gameScreen, dialogCreator);
	}

	@Override
	public void showSelGameScreen() {
		new AndroidSelGameScreenController(controller, gameScreen).showSelGameScreen();
	}

	private final class ListMenuItemClickListener implements AdapterView.OnItemClickListener, Runnable {
		private int listMenuDialogId = -1;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The menu closes 200 ms later; the adapter item id is the menu id.
			final int dialogId = listMenuDialogId;
			gameScreen.getMainView().postDelayed(new Runnable() {
				public void run() {
					dm.dismissDialog(gameScreen, dialogId);
				}
			}, 200);
			listMenuDialogId = -1;
			listMenuSelected((int) id);
		}

		/**
		 * The negative action of the menu dialog: it was closed.
		 */
		@Override
		public void run() {
			listMenuDialogId = -1;
		}
	}
}
