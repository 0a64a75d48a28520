/*
 * Drives the Nine card screen. It restores or creates the game manager, registers itself as the
 * manager's listener, and turns the manager's callbacks into changes to the player bars, the bank,
 * the "your move" label and the word bubbles. Callbacks that touch views post their work with
 * runOnUiThread, so views are changed only on the UI thread. initViews must run before those
 * callbacks reach the UI, because they read playersBars, yourMoveView and bankView, which it
 * fills. The leaderboard dialog and its reset share a dialog id through ResetRateClickListener, so
 * the reset can close the dialog it came from.
 */
package ru.belnotra.thousandplus.android.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.SortedSet;

import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.game.RateService;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.game.nine.NineGameListener;
import ru.belnotra.thousandplus.android.game.nine.NineGameManager;
import ru.belnotra.thousandplus.android.game.nine.NineStatus;
import ru.belnotra.thousandplus.android.widget.NinePlayerBar;
import ru.belnotra.thousandplus.client.configuration.NineConfig;
import ru.belnotra.thousandplus.client.customization.NineCustom;
import ru.belnotra.thousandplus.client.ui.NineGameScreen;

public class NineGameScreenController extends MenuGameScreenController implements NineGameListener {
	private static final String TAG = "NineGameScreenController";

	/**
	 * The display manager's code of the nine settings screen.
	 */
	public static final int SETTINGS_SCREEN = 1;

	private final Configuration configuration;
	private NineGameScreen gameScreen;
	private final NineConfig nineConfig;
	private final NineCustom nineCustom;
	private NineGameManager gameManager;
	/**
	 * Bars are keyed by smart id, not by column. initViews fills the map and every bar update
	 * reads it, so an id without a bar yields null.
	 */
	private HashMap<Integer, NinePlayerBar> playersBars = new HashMap<Integer, NinePlayerBar>(NineGameManager.PLAYERS_SIZE);
	private TextView yourMoveView;
	private TextView bankView;

	/**
	 * Registers this controller under game id 0 and wires the game manager: a saved game if one
	 * loads, otherwise a new one.
	 */
	public NineGameScreenController(Controller controller, NineGameScreen gameScreen) {
		super(controller, gameScreen, R.string.nine_game_name, R.drawable.nine, R.raw.help_nine);
		// Registered under the same id that the config and custom lookups below use, before any
		// manager exists.
		controller.putGameScreenController(NineGameManager.GAME_ID, this);
		// Set before the manager is initialised, so getGameScreen returns the screen rather than
		// null to anything called from here on.
		setGameScreen(gameScreen);
		configuration = controller.getConfiguration();
		nineConfig = (NineConfig) configuration.getGameConfig(NineGameManager.GAME_ID);
		nineCustom = (NineCustom) controller.getCustomization().getGameCustom(NineGameManager.GAME_ID);
		// loadGame returns a plain Object; a null or any other type fails the instanceof test, and
		// a fresh manager is made instead.
		Object savedGame = nineConfig.loadGame();
		if (savedGame instanceof NineGameManager) {
			gameManager = (NineGameManager) savedGame;
		} else {
			gameManager = new NineGameManager();
		}
		// A restored manager and a new one both go through init with this controller before the
		// base class gets them.
		gameManager.init(controller, true);
		setGameManager(gameManager);
		// The listener is attached after setGameManager, so callbacks reach a controller that
		// already holds this manager.
		gameManager.setGameListener(this);
	}

	/**
	 * Overloads the base setter so the typed field and the base class screen stay on the same
	 * object; setting only one would let getGameScreen and base class code disagree.
	 */
	public void setGameScreen(NineGameScreen gameScreen) {
		super.setGameScreen(gameScreen);
		this.gameScreen = gameScreen;
	}

	@Override
	public NineGameScreen getGameScreen() {
		return gameScreen;
	}

	@Override
	public GameConfig getGameConfig() {
		return nineConfig;
	}

	@Override
	public GameCustom getGameCustom() {
		return nineCustom;
	}

	/**
	 * Finds each player's bar by the column of its smart (namePlayer_0 south, _1 west, _2 east),
	 * the bank and the "your move" text.
	 */
	public void initViews() {
		View mainView = gameScreen.getMainView();
		Context context = (Context) getGameScreen();
		String packageName = context.getPackageName();
		// Cleared so that a repeated call, after the views are inflated again, drops bars that
		// hold the old views.
		playersBars.clear();
		for (Smart smart : gameManager.getSmartsMap().values()) {
			// Only player smarts get a bar. Other smarts in the map are skipped, and later lookups
			// for them find no entry in playersBars.
			if (smart.getName() == NineGameManager.SMART_NAME_PLAYER) {
				int column = smart.getColumn();
				NinePlayerBar bar = new NinePlayerBar();
				// View ids are looked up by a name built from the column, so column 1 finds
				// namePlayer_1, scorePlayer_1 and so on. The layout must define one such set for
				// each player column.
				bar.nameView = (TextView) mainView.findViewById(res.getIdentifier("namePlayer_" + column, "id", packageName));
				bar.scoreView = (TextView) mainView.findViewById(res.getIdentifier("scorePlayer_" + column, "id", packageName));
				bar.tostPlayerContView = (ViewGroup) mainView.findViewById(res.getIdentifier("wordPlayerCont_" + column, "id", packageName));
				bar.tostTitleView = (TextView) mainView.findViewById(res.getIdentifier("wordTitlePlayer_" + column, "id", packageName));
				bar.tostTextView = (TextView) mainView.findViewById(res.getIdentifier("wordBodyPlayer_" + column, "id", packageName));
				bar.tostButton = mainView.findViewById(res.getIdentifier("wordPlayerButton_" + column, "id", packageName));
				// Each button gets a listener bound to its own bar, so a click hides only that
				// bar's bubble.
				bar.tostButton.setOnClickListener(new WordButtonClickListener(bar));
				playersBars.put(smart.getId(), bar);
			}
		}
		yourMoveView = (TextView) mainView.findViewById(R.id.text_your_move);
		bankView = (TextView) mainView.findViewById(R.id.bankScore);
	}

	@Override
	protected boolean isGameInProgress() {
		return gameManager.isGameInProgress();
	}

	@Override
	public void showSettingScreen() {
		getController().showScreen(getGameScreen(), SETTINGS_SCREEN);
	}

	/**
	 * The leaderboard: each player's total over the games, best first, with a reset.
	 */
	@Override
	public void showStatisticScreen() {
		Context context = (Context) getGameScreen();
		LayoutInflater mInflater = LayoutInflater.from(context);
		ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.rate_screen, null);
		ViewGroup table = (ViewGroup) view.findViewById(R.id.rate_rows);
		int rateCount = 1;
		RateService rs = gameManager.getRateService();
		SortedSet<RateService.Rate> rates = rs.getRatesAll();
		// The rank numbers follow the iteration order of the sorted set. Each rate names its
		// player by looking up the smart whose id is rate.id.
		for (RateService.Rate rate : rates) {
			View viewRow = mInflater.inflate(R.layout.rate_row, null);
			((TextView) viewRow.findViewById(R.id.cell0)).setText(rateCount + ".");
			((TextView) viewRow.findViewById(R.id.cell1)).setText(getPlayerName(gameManager.getSmartsMap().get(rate.id)));
			((TextView) viewRow.findViewById(R.id.cell2)).setText(String.valueOf(rate.totalScore));
			table.addView(viewRow);
			rateCount++;
		}
		Button resetButton = (Button) view.findViewById(R.id.reset_button);
		ResetRateClickListener resetRateClickListener = new ResetRateClickListener();
		resetButton.setOnClickListener(resetRateClickListener);
		AlertDialogCreator creator = new AlertDialogCreator();
		creator.setTitle(res.getText(R.string.menu_leaderboard));
		creator.setTitleIcon(R.drawable.line_chart);
		creator.setView(view);
		creator.setCancelable(true);
		// The dialog id goes into the listener only after showDialog returns, so the reset can
		// dismiss this exact dialog.
		resetRateClickListener.dialogId = dm.showDialog(getGameScreen(), creator);
	}

	@Override
	public void showGameTost(int msg, int time) {
		showToast(msg);
	}

	@Override
	public void gameOver(int smartId) {
		// The game-over dialog is built by ShowGameOverUiTask on the UI thread.
		getGameScreen().runOnUiThread(new ShowGameOverUiTask(this, smartId));
	}

	@Override
	public String getPlayerName(Smart smart) {
		String[] names = res.getStringArray(R.array.nine_name_smart);
		// entry 0 is the user, named in the settings
		names[0] = nineConfig.getPlayerName();
		// Names are chosen by column: column 0 takes the configured user name, and columns 1 and 2
		// take the array's entries. The array must have more entries than the highest column.
		return names[smart.getColumn()];
	}

	@Override
	public void setPlayerName(int smartId, String newName) {
		// There is no null check, so smartId must be one that initViews gave a bar.
		playersBars.get(smartId).nameView.setText(newName);
	}

	@Override
	public void setPlayerBar(final NineStatus status) {
		// status is captured and read on the UI thread when the task runs, not at the moment of
		// the call.
		gameScreen.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (Smart smart : gameManager.getSmartsMap().values()) {
					NinePlayerBar bar = playersBars.get(smart.getId());
					// Smarts without a bar, the ones initViews skipped, are passed over here.
					if (bar != null) {
						bar.nameView.setText(getPlayerName(smart));
						bar.scoreView.setText(String.valueOf(status.getCredit(smart.getId())));
					}
				}
				bankView.setText(String.valueOf(status.getBank()));
			}
		});
	}

	@Override
	public void showTypeYourMove(int smartId) {
		// The label shows only for FIRST_SMART_ID and any other id hides it; INVISIBLE keeps its
		// space in the layout.
		final boolean show = smartId == NineGameManager.FIRST_SMART_ID;
		gameScreen.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				yourMoveView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	@Override
	public void showWord(int smartId, int textId, boolean button) {
		gameScreen.runOnUiThread(new ShowWordUiTask(smartId, textId, button));
	}

	/**
	 * Shows a word in a player's bubble; without a button it hides after the custom's period.
	 * smartId 0 hides every bubble.
	 */
	private final class ShowWordUiTask implements Runnable {
		private final int smartId;
		private final int textId;
		private final boolean button;

		ShowWordUiTask(int smartId, int textId, boolean button) {
			this.smartId = smartId;
			this.textId = textId;
			this.button = button;
		}

		@Override
		public void run() {
			// Hide tasks that are still pending stay posted; when they run they only set GONE
			// again.
			if (smartId == 0) {
				for (NinePlayerBar bar : playersBars.values()) {
					bar.tostPlayerContView.setVisibility(View.GONE);
				}
				return;
			}
			final NinePlayerBar bar = playersBars.get(smartId);
			final ViewGroup cont = bar.tostPlayerContView;
			// The view's tag holds the hide task from a previous word. Removing it keeps that
			// older timer from hiding this new word early.
			Runnable hide = (Runnable) cont.getTag();
			if (hide != null) cont.removeCallbacks(hide);
			bar.tostTitleView.setText(getPlayerName(gameManager.getSmartsMap().get(smartId)));
			bar.tostTextView.setText(textId);
			bar.tostButton.setVisibility(button ? View.VISIBLE : View.GONE);
			cont.setVisibility(View.VISIBLE);
			// A word with a button stays until the button is clicked; the old hide task was
			// already removed above.
			if (!button) {
				hide = new Runnable() {
					@Override
					public void run() {
						cont.setVisibility(View.GONE);
					}
				};
				// The tag is set before posting, so the next word for this bar can cancel this
				// task.
				cont.setTag(hide);
				cont.postDelayed(hide, nineCustom.getShowPassPeriod());
			}
		}
	}

	/**
	 * The OK of the round-end bubble: the next round is dealt.
	 */
	private final class WordButtonClickListener implements View.OnClickListener {
		private final NinePlayerBar bar;

		WordButtonClickListener(NinePlayerBar bar) {
			this.bar = bar;
		}

		@Override
		public void onClick(View v) {
			Log.v(TAG, "word button");
			bar.tostPlayerContView.setVisibility(View.GONE);
			// The bubble closes before the manager is told to go on, and the manager receives the
			// positive dialog button code.
			gameManager.startNextFaze(DialogInterface.BUTTON_POSITIVE);
		}
	}

	private final class ResetRateClickListener implements View.OnClickListener {
		/**
		 * Filled in by showStatisticScreen after the dialog is shown.
		 */
		int dialogId;

		@Override
		public void onClick(View v) {
			// Runs only on Yes: it clears the ratings, saves them, opens a fresh leaderboard and
			// then dismisses the leaderboard the reset came from.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					RateService rs = gameManager.getRateService();
					rs.reset();
					nineConfig.saveRating(rs);
					// The new leaderboard makes its own listener, so dialogId here still names the
					// old dialog.
					showStatisticScreen();
					dm.dismissDialog(getGameScreen(), dialogId);
				}
			};
			AlertDialogCreator creator = new AlertDialogCreator();
			creator.setMessage(res.getText(R.string.leaderboard_dialog_reset));
			creator.setPositiveButton(res.getText(R.string.dialog_yes), runnable);
			creator.setNegativeButton(res.getText(R.string.dialog_no), null);
			creator.setCancelable(true);
			dm.showDialog(getGameScreen(), creator);
		}
	}

}
