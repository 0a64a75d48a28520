/*
 * Builds the game-over dialog. It inflates the game-over layout, fills in games, wins and their
 * share from the given Statistic through ShowStatisticUiTask.setStatistic, and offers New game or
 * Exit. It inflates views and shows a dialog, so it must be run on the UI thread. New game saves
 * the game and then starts a new one through the controller's manager; Exit unlocks the screen and
 * finishes it.
 */
package ru.belnotra.thousandplus.android.controller;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.thousandplus.android.R;

/**
 * The won-game dialog: the statistic with this win counted, then a new game or leaving the game.
 */
public class ShowGameOverFreeCellUiTask implements Runnable {
	private GameScreenController gameScreenController;
	private Statistic statistic;

	public ShowGameOverFreeCellUiTask(GameScreenController gameScreenController, Statistic statistic) {
		this.gameScreenController = gameScreenController;
		this.statistic = statistic;
	}

	@Override
	public void run() {
		Context c = (Context)gameScreenController.getGameScreen();
		Resources res = c.getResources();
		View view = LayoutInflater.from(c).inflate(R.layout.freecell_game_over, null);
		// The three ids are this layout's own, not the solit_stats_* ids that
		// ShowStatisticUiTask.run uses.
		ShowStatisticUiTask.setStatistic(view, statistic, R.id.total_game, R.id.winning, R.id.winning_percentage);

		Runnable newGameAction = new Runnable() { public void run() {
			gameScreenController.saveGame();
			gameScreenController.getGameManager().startGame(GameManager.START_TYPE_NEW);
		}};

		Runnable exitAction = new Runnable() { public void run() {
			// Unlocked first, so the screen is not left locked when it finishes.
			gameScreenController.lockGameScreen(false);
			gameScreenController.getGameScreen().finish();
		}};

		AlertDialogCreator creator = new AlertDialogCreator();
		creator.setTitle(res.getText(R.string.dialog_game_over_title));
		creator.setView(view);
		creator.setPositiveButton(res.getText(R.string.dialog_new_game), newGameAction);
		creator.setNegativeButton(res.getText(R.string.dialog_exit), exitAction);
		// Only the two buttons close the dialog.
		creator.setCancelable(false);

		gameScreenController.getController().getDisplayManager().showDialog(gameScreenController.getGameScreen(), creator);
	}
}
