/*
 * Builds a statistics dialog from a layout id and a Statistic fixed at construction, and exposes
 * setStatistic for other dialogs that show the same three numbers. run inflates views and shows a
 * dialog, so it must be called on the UI thread. Yes on the reset question writes an empty
 * Statistic to the controller's config and replaces the dialog with one built from an empty
 * Statistic.
 */
package ru.belnotra.thousandplus.android.controller;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.thousandplus.android.R;

/**
 * The statistics dialog of a one-player game: games, wins and their share in the given layout
 * (ids solit_stats_*), and a reset button that asks first and saves an empty statistic.
 */
public class ShowStatisticUiTask implements Runnable {
	private final GameScreenController gameScreenController;
	private final int layoutId;
	private final Statistic statistic;

	public ShowStatisticUiTask(GameScreenController gameScreenController, int layoutId, Statistic statistic) {
		this.gameScreenController = gameScreenController;
		this.layoutId = layoutId;
		this.statistic = statistic;
	}

	/**
	 * Writes games, wins and the share of wins in percent into the three text views.
	 */
	public static void setStatistic(View view, Statistic statistic, int totalGameId, int winningId,
			int percentageId) {
		// The share is a whole percent rounded down by integer division: 7 wins in 9 games gives
		// 700 / 9 = 77, shown as 77%. With no games it shows 0% rather than dividing by zero.
		int total = statistic.getTotalGame();
		((TextView) view.findViewById(totalGameId)).setText(String.valueOf(total));
		((TextView) view.findViewById(winningId)).setText(String.valueOf(statistic.getWinning()));
		((TextView) view.findViewById(percentageId)).setText(
				(total == 0 ? 0 : statistic.getWinning() * 100 / total) + "%");
	}

	@Override
	public void run() {
		final DisplayManager dm = gameScreenController.getController().getDisplayManager();
		Context context = (Context) gameScreenController.getGameScreen();
		final Resources res = context.getResources();
		final GameConfig config = gameScreenController.getGameConfig();
		View view = LayoutInflater.from(context).inflate(layoutId, null);
		setStatistic(view, statistic, R.id.solit_stats_total_game, R.id.solit_stats_winning,
				R.id.solit_stats_winning_percentage);

		AlertDialogCreator creator = new AlertDialogCreator();
		creator.setTitle(res.getText(R.string.menu_leaderboard));
		creator.setTitleIcon(R.drawable.line_chart);
		creator.setView(view);
		creator.setCancelable(true);
		// The id is kept final so the reset action can dismiss this dialog after opening its
		// replacement.
		final int dialogId = dm.showDialog(gameScreenController.getGameScreen(), creator);

		// The listener is set after showDialog on the same view object that the dialog holds.
		view.findViewById(R.id.reset_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Runnable resetAction = new Runnable() {
					@Override
					public void run() {
						// The replacement gets a fresh Statistic of its own rather than rereading
						// the config, so it shows zeros.
						config.saveStatistic(new Statistic());
						// The emptied statistic opens before the old dialog closes.
						new ShowStatisticUiTask(gameScreenController, layoutId, new Statistic()).run();
						// dialogId is the dialog this task opened, not its replacement.
						dm.dismissDialog(gameScreenController.getGameScreen(), dialogId);
					}
				};
				AlertDialogCreator creator = new AlertDialogCreator();
				creator.setMessage(res.getText(R.string.leaderboard_dialog_reset));
				creator.setPositiveButton(res.getText(R.string.dialog_yes), resetAction);
				creator.setNegativeButton(res.getText(R.string.dialog_no), null);
				creator.setCancelable(true);
				dm.showDialog(gameScreenController.getGameScreen(), creator);
			}
		});
	}
}
