/*
 * Builds and shows the game-over dialog for the Durak game, with a title and a ranked statistics
 * table. The title names the player given by smartId, or uses a second fixed text when smartId is
 * 0. One table row is added per player-type smart, in the order of the rate service's sorted set,
 * and the row of smartId is highlighted. The dialog offers two actions: save and start a new game,
 * or unlock the screen and close it.
 */
package ru.belnotra.thousandplus.android.controller;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.SortedSet;

import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.RateService;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.game.durak.DurakGameManager;
import ru.belnotra.thousandplus.android.game.durak.DurakRate;

public class ShowGameOverDurakUiTask implements Runnable {	
	/**
	 * Id of the smart named in the title and highlighted in the table; 0 selects the second title
	 * and turns off highlighting.
	 */
	private int smartId;
	private GameScreenController gameScreenController;

	public ShowGameOverDurakUiTask(GameScreenController gameScreenController, int smartId) {
		this.smartId = smartId;
		this.gameScreenController = gameScreenController;
	}

	@Override
	public void run() {
		Controller controller = gameScreenController.getController();
		DisplayManager dm = controller.getDisplayManager();
		// The game screen must also be a Context, since resources, the inflater and the row colour
		// all come from it.
		Context c = (Context)gameScreenController.getGameScreen();
		Resources res = c.getResources();
		LayoutInflater mInflater = LayoutInflater.from(c);
		// The same layout is used by the other game-over dialog, which hides the rate table that
		// is made visible here.
		View view = mInflater.inflate(R.layout.nine_game_over, null);
		
		// The current game is saved before a new one is started, so the save step must stay first.
		Runnable newGameAction = new Runnable() { public void run() {
			gameScreenController.saveGame();
			gameScreenController.getGameManager().startGame(GameManager.START_TYPE_NEW);
	    }};	    
	    
	    // The screen lock is released before the screen is finished.
	    Runnable exitAction = new Runnable() { public void run() {
	    	gameScreenController.lockGameScreen(false);
			gameScreenController.getGameScreen().finish();
		}};

		TableLayout table = (TableLayout)view.findViewById(R.id.rate_rows);
		table.setVisibility(View.VISIBLE);

		TextView gameOverYuoWon = (TextView)view.findViewById(R.id.gameOverYuoWon);
		String title;
		if (smartId != 0) {
			String durakName = gameScreenController.getPlayerNameById(smartId);
			title = res.getString(R.string.durak_game_dialog_game_over_title1) + durakName;
		} else
			title = res.getString(R.string.durak_game_dialog_game_over_title2);
		gameOverYuoWon.setVisibility(View.VISIBLE);
		gameOverYuoWon.setText(title);
		
		GameManager gameManager = gameScreenController.getGameManager();
		// Only smarts whose name matches the player constant are ranked. The rows then follow the
		// ordering of the returned SortedSet, not the order of the smarts map.
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Smart smart : gameManager.getSmartsMap().values())
			if (smart.getName() == DurakGameManager.SMART_NAME_PLAYER) {
				ids.add(smart.getId());
			}
		RateService rs = gameManager.getRateService();
		SortedSet<RateService.Rate> rateMap = rs.getRates(ids);
		
		// Rank numbers start at 1 and go up by one per row, so the third rate gets a bold "3.".
		int rateCount = 1;
		for (RateService.Rate rate : rateMap) {
			// Each rate is cast to DurakRate to reach its Statistic; cell 2 shows total games and
			// cell 3 shows the winning count.
			DurakRate durakRate = (DurakRate)rate;
			Statistic statistic = durakRate.getStatistic();
			
			View viewRow = mInflater.inflate(R.layout.durak_rate_row, null);
						
			TextView text0 = (TextView)viewRow.findViewById(R.id.cell0);
			TextView text1 = (TextView)viewRow.findViewById(R.id.cell1);
			TextView text2 = (TextView)viewRow.findViewById(R.id.cell2);
			TextView text3 = (TextView)viewRow.findViewById(R.id.cell3);
			
			text0.setText(Html.fromHtml(new StringBuilder().append("<b>").append(String.valueOf(rateCount)).append("</b>").append(".").toString()));
			text1.setText(gameScreenController.getPlayerNameById(rate.id));
			text2.setText(Html.fromHtml(res.getText(R.string.rate_cell_total_game) + "<b>" + String.valueOf(statistic.getTotalGame()) + "</b>"));
			text3.setText(Html.fromHtml(res.getText(R.string.durak_rate_cell_total_durak) + "<b>" + String.valueOf(statistic.getWinning()) + "</b>"));
			// The non-zero check keeps any row from being highlighted when smartId is 0.
			if ((smartId != 0) && (rate.id == smartId)) {
				int color = c.getResources().getColor(R.color.game_screen_pname);
				text0.setTextColor(color);				
				text1.setTextColor(color);				
				text2.setTextColor(color);				
				text3.setTextColor(color);
			}
			
			table.addView(viewRow);
			rateCount++;
		}

        AlertDialogCreator creator = new AlertDialogCreator();
        creator.setView(view);
        creator.setPositiveButton(res.getText(R.string.dialog_new_game), newGameAction);
        creator.setNegativeButton(res.getText(R.string.dialog_exit), exitAction);     
        // The dialog cannot be dismissed, so one of the two buttons must be chosen.
        creator.setCancelable(false);

        dm.showDialog(gameScreenController.getGameScreen(), creator);
	}
}
