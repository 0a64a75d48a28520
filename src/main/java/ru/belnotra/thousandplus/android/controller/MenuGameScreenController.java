package ru.belnotra.thousandplus.android.controller;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.client.ui.GameScreen;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.HelpDialogCreator;
import ru.belnotra.thousandplus.android.widget.MenuAdapter;

/**
 * The menus of the Nine, Solitaire and FreeCell screens: the screen menu (undo, redo, options),
 * the list menu titled with the game's name and icon, New game and Restart that ask first while a
 * game runs, the game's help text, the game list and toasts.
 */
public abstract class MenuGameScreenController extends GameScreenController {
	protected final DisplayManager dm;
	/** The resources of the screen the controller was made with. */
	protected final Resources res;
	private final int nameId;
	private final int iconId;
	private final int helpId;
	private ListMenuItemClickListener listMenuItemClickListener = new ListMenuItemClickListener();

	/**
	 * nameId and iconId title the list menu; helpId is the raw help text.
	 */
	protected MenuGameScreenController(Controller controller, GameScreen gameScreen, int nameId, int iconId, int helpId) {
		super(controller);
		dm = controller.getDisplayManager();
		res = ((Context) gameScreen).getResources();
		this.nameId = nameId;
		this.iconId = iconId;
		this.helpId = helpId;
	}

	/**
	 * Whether a game runs, so that New game and Restart ask first.
	 */
	protected abstract boolean isGameInProgress();

	/**
	 * The question asked before New game (NEW_GAME_ID) or Restart (RESTART_ID) while a game runs.
	 */
	protected int getConfirmStartId(int itemId) {
		return itemId == NEW_GAME_ID ? R.string.dialog_confirm_newgame : R.string.dialog_confirm_restart;
	}

	@Override
	public void showToast(int textId) {
		dm.showMessage(getGameScreen(), res.getString(textId));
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
		// The list menu works as a toggle: an open menu is closed by a second call.
		if (listMenuItemClickListener.listMenuDialogId != -1) {
			dm.dismissDialog(getGameScreen(), listMenuItemClickListener.listMenuDialogId);
			listMenuItemClickListener.listMenuDialogId = -1;
		} else {
			Context context = (Context) getGameScreen();
			GridView view = (GridView) LayoutInflater.from(context).inflate(R.layout.list_menu, null);
			view.setAdapter(new MenuAdapter(context, getListMenuItems(), R.layout.list_item_icon_text));
			view.setOnItemClickListener(listMenuItemClickListener);
			AlertDialogCreator creator = new AlertDialogCreator();
			creator.setTitle(res.getText(nameId));
			creator.setTitleIcon(iconId);
			creator.setView(view);
			creator.setCancelable(true);
			creator.setNegativeButton(null, listMenuItemClickListener);
			listMenuItemClickListener.listMenuDialogId = dm.showDialog(getGameScreen(), creator);
		}
	}

	public void listMenuSelected(int itemId) {
		switch (itemId) {
		case NEW_GAME_ID:
			confirmStartGame(GameManager.START_TYPE_NEW, getConfirmStartId(itemId));
			break;
		case RESTART_ID:
			confirmStartGame(GameManager.START_TYPE_RESTART, getConfirmStartId(itemId));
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
		default:
			break;
		}
	}

	/**
	 * Starts at once when no game runs; otherwise only after the user confirms the message.
	 */
	private void confirmStartGame(final int startType, int messageId) {
		if (!isGameInProgress()) {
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
			dm.showDialog(getGameScreen(), creator);
		}
	}

	@Override
	public void showHelpScreen() {
		Context context = (Context) getGameScreen();
		String appName = res.getString(context.getApplicationInfo().labelRes);
		HelpDialogCreator dialogCreator = new HelpDialogCreator(this, helpId, appName);
		dialogCreator.setCancelable(true);
		dm.showDialog(getGameScreen(), dialogCreator);
	}

	@Override
	public void showSelGameScreen() {
		new AndroidSelGameScreenController(getController(), getGameScreen()).showSelGameScreen();
	}

	private final class ListMenuItemClickListener implements AdapterView.OnItemClickListener, Runnable {
		private int listMenuDialogId = -1;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The dialog id is taken before the field is reset; the menu closes 200 ms later.
			final int dialogId = listMenuDialogId;
			getGameScreen().getMainView().postDelayed(new Runnable() {
				public void run() {
					dm.dismissDialog(getGameScreen(), dialogId);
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
