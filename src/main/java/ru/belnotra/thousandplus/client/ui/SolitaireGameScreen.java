package ru.belnotra.thousandplus.client.ui;

import ru.belnotra.cardsdk.client.ui.GameScreen;
import ru.belnotra.cardsdk.game.Smart;

/**
 * The Klondike screen: besides the cards it shows the time and the score the controller hands it,
 * and the image of the empty stock.
 */
public interface SolitaireGameScreen extends GameScreen {

	void setTime(String timeText);

	void setScore(String scoreText);

	/**
	 * Shows or hides the time and the score; scoreTitle names the score (score or balance).
	 */
	void initTimeScore(boolean visTime, boolean visScore, CharSequence scoreTitle);

	/**
	 * Sets the level of the blank image of the smart's pile.
	 */
	void setImageLevel(Smart smart, int level);

}
