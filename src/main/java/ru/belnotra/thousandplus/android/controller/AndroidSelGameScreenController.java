/*
 * Leaves a game screen for game selection by starting the selection activity from the screen's own
 * activity.
 */
package ru.belnotra.thousandplus.android.controller;

import android.app.Activity;
import android.content.Intent;

import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.ui.GameScreen;
import ru.belnotra.thousandplus.android.activities.SelectGameScreen;

/**
 * "Change game": opens the game selection and closes the game, which saves it.
 */
public class AndroidSelGameScreenController {

	private final Controller controller;

	private final GameScreen gameScreen;

	public AndroidSelGameScreenController(Controller controller, GameScreen gameScreen) {
		this.controller = controller;
		this.gameScreen = gameScreen;
	}

	public void showSelGameScreen() {
		// getScreen must return an Activity, or the cast throws. The selection screen is started
		// before finish while the activity is still live.
		Activity activity = (Activity) gameScreen.getScreen();
		activity.startActivity(new Intent(activity, SelectGameScreen.class));
		gameScreen.finish();
	}

}
