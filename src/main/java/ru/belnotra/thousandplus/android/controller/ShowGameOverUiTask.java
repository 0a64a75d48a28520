/*
 * Shows the score-based game-over dialog for games other than Durak. The rate table from the
 * shared layout is hidden, and a won message appears only when smartId is the rate service's first
 * smart. One item per rate is added, with name, profit or loss label, round score and total score,
 * and smartId's item is highlighted. The buttons either save and start a new game, or unlock the
 * screen and close it.
 */
package ru.belnotra.thousandplus.android.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.localization.Localization;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.RateService;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.R;

public class ShowGameOverUiTask implements Runnable {
	/**
	 * Id of the smart whose item is highlighted and who gets the won message if ranked first.
	 */
	private int smartId;
	private GameScreenController gameScreenController;

	public ShowGameOverUiTask(GameScreenController gameScreenController, int smartId) {
		this.smartId = smartId;
		this.gameScreenController = gameScreenController;
	}

	@Override
	public void run() {
		Controller controller = gameScreenController.getController();
		Localization l10n = controller.getLocalization();
		DisplayManager dm = controller.getDisplayManager();
		Context c = (Context)gameScreenController.getGameScreen();
		LayoutInflater mInflater = LayoutInflater.from(c);
		View view = mInflater.inflate(R.layout.nine_game_over, null);
		
		Runnable newGameAction = new Runnable() { public void run() {
			gameScreenController.saveGame();
			gameScreenController.getGameManager().startGame(GameManager.START_TYPE_NEW);
	    }};	    
	    
	    Runnable exitAction = new Runnable() { public void run() {
	    	gameScreenController.lockGameScreen(false);
			gameScreenController.getGameScreen().finish();
		}};

        TableLayout rate_rows = (TableLayout)view.findViewById(R.id.rate_rows);
        // The table is hidden because this dialog adds player items to gameOverCont instead.
        rate_rows.setVisibility(View.GONE);
		ViewGroup gameOverCont = (ViewGroup)view.findViewById(R.id.gameOverCont);
		TextView gameOverYuoWon = (TextView)view.findViewById(R.id.gameOverYuoWon);
		GameManager gameManager = gameScreenController.getGameManager();
		RateService rt = gameManager.getRateService();
		// The won message is shown only when smartId equals the first smart id.
		gameOverYuoWon.setVisibility((smartId == rt.getFirstSmartId()) ? View.VISIBLE : View.GONE);

		// Ids are taken as consecutive, starting from the first smart id. For example, a first id
		// of 1 and a size of 3 give items for ids 1, 2 and 3 in that order.
		int id = rt.getFirstSmartId();
		for (int i = 0; i < rt.getSize(); i++) {
			View playerItem = mInflater.inflate(R.layout.nine_game_over_item, null);
			
			TextView nameText = (TextView)playerItem.findViewById(R.id.nameText);
			TextView titleScore = (TextView)playerItem.findViewById(R.id.titleScore);
			TextView score = (TextView)playerItem.findViewById(R.id.score);
			TextView totalScore = (TextView)playerItem.findViewById(R.id.totalScore);

			if (smartId == id) {
				int color = c.getResources().getColor(R.color.game_screen_pname);				
				nameText.setTextColor(color);
				titleScore.setTextColor(color);
				score.setTextColor(color);
				// The total-score title is looked up only here, because only its colour changes.
				TextView titleTotalScore = (TextView)playerItem.findViewById(R.id.titleTotalScore);
				titleTotalScore.setTextColor(color);
				totalScore.setTextColor(color);
			}

			// The smart is fetched by the same id used for the rate, so the name and scores refer
			// to one player.
			Smart smart = gameManager.getSmartsMap().get(id);
			nameText.setText(gameScreenController.getPlayerName(smart));

			RateService.Rate r = rt.getRate(id);
			// A score of 0 counts as a loss: 5 shows the profit label, while 0 or -3 shows the
			// loss label.
			titleScore.setText((r.score > 0) ? R.string.nine_game_over_profit : R.string.nine_game_over_loss);
			score.setText(String.valueOf(r.score));
			totalScore.setText(String.valueOf(r.totalScore));
			
			gameOverCont.addView(playerItem);
			id++;
		}

        AlertDialogCreator creator = new AlertDialogCreator();
        creator.setView(view);
        creator.setPositiveButton(l10n.getText(R.string.dialog_new_game), newGameAction);
        creator.setNegativeButton(l10n.getText(R.string.dialog_exit), exitAction);	        
        // The dialog cannot be dismissed, so one of the two actions must be taken.
        creator.setCancelable(false);

        dm.showDialog(gameScreenController.getGameScreen(), creator);
	}
}
