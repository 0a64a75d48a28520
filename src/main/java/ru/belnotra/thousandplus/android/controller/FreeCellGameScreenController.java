/*
 * Drives the FreeCell screen on top of the menu controller. It takes the FreeCell config
 * registered under id 5, restores the saved game manager or starts a new one, and listens to the
 * manager to show the deal number, remaining cards and game over on the screen. Settings and
 * statistics open from its menu.
 */
package ru.belnotra.thousandplus.android.controller;

import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.game.freecell.FreeCellGameListener;
import ru.belnotra.thousandplus.android.game.freecell.FreeCellGameManager;
import ru.belnotra.thousandplus.client.configuration.FreeCellConfig;
import ru.belnotra.thousandplus.client.ui.FreeCellGameScreen;

public class FreeCellGameScreenController extends MenuGameScreenController implements FreeCellGameListener {
	/** The type of the settings screen, see SettingsScreen. */
	public static final int SETTINGS_SCREEN_TYPE = 13;

	/**
	 * Kept with its concrete type for loadGame and getStatistic.
	 */
	private final FreeCellConfig freeCellConfig;
	private FreeCellGameScreen gameScreen;
	private FreeCellGameManager gameManager;

	/**
	 * Registers this controller under game id 5 and wires the game manager: the saved game when
	 * one loads, otherwise a new one.
	 */
	public FreeCellGameScreenController(Controller controller, FreeCellGameScreen gameScreen) {
		super(controller, gameScreen, R.string.freecell_game_name, R.drawable.klondaike, R.raw.help_freecell);
		controller.putGameScreenController(5, this);
		// Sets both the base screen and the typed field that getGameScreen returns.
		setFreeCellGameScreen(gameScreen);
		freeCellConfig = (FreeCellConfig) controller.getConfiguration().getGameConfig(5);
		// Anything loaded that is not a FreeCellGameManager, null included, leads to a new game.
		Object savedGame = freeCellConfig.loadGame();
		if (savedGame instanceof FreeCellGameManager) {
			gameManager = (FreeCellGameManager) savedGame;
		} else {
			gameManager = new FreeCellGameManager();
		}
		// Both restored and new managers are initialised before being set on the base class.
		gameManager.init(controller, true);
		setGameManager(gameManager);
		// The listener is set last, after the manager is fully wired.
		gameManager.setGameListener(this);
	}

	public void setFreeCellGameScreen(FreeCellGameScreen gameScreen) {
		// Base and typed screens are always replaced together, so they cannot diverge.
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
		return getController().getCustomization().getGameCustom(5);
	}

	@Override
	public void showGameTost(int msg, int time) {
	}

	@Override
	public void setDealNumber(int dealNumber) {
		// The deal number is formatted into a resource string; res comes from the base controller.
		gameScreen.setDealNumber(res.getString(R.string.freecell_game_deal_number, dealNumber));
	}

	@Override
	public void setRemainsCards(int count) {
		gameScreen.setRemainsCards(res.getString(R.string.freecell_game_remains_cards, count));
	}

	@Override
	public void gameOver() {
		// Posted to the screen's UI thread with the current statistics.
		gameScreen.runOnUiThread(new ShowGameOverFreeCellUiTask(this, freeCellConfig.getStatistic()));
	}

	@Override
	protected boolean isGameInProgress() {
		return gameManager.isGameInProgress();
	}

	@Override
	public void showSettingScreen() {
		// SettingsScreen maps type 13 to FreeCell's pages for game id 5.
		getController().showScreen(gameScreen, SETTINGS_SCREEN_TYPE);
	}

	@Override
	public void showStatisticScreen() {
		// Runs directly on the caller's thread, unlike gameOver, which posts its task.
		new ShowStatisticUiTask(this, R.layout.freecell_statistic, freeCellConfig.getStatistic()).run();
	}
}
