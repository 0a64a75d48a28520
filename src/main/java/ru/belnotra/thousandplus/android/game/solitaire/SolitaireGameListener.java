package ru.belnotra.thousandplus.android.game.solitaire;

import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.Smart;

/**
 * What the Klondike manager tells its screen besides the cards.
 */
public interface SolitaireGameListener extends GameListener {

	/**
	 * Shows the time when the game is timed, and the score unless scoring is SCORING_NONE.
	 */
	void initTimeScore(boolean timed, int scoring);

	void setTime(int seconds);

	void setScore(int score);

	/**
	 * The image of the empty pile: 0 while the waste can be turned over, 1 when it cannot.
	 */
	void setImageLevel(Smart smart, int level);

	/**
	 * All cards are home. The bonus for speed is already in score.
	 */
	void gameOver(int score, int time, int bonus);

}
