package ru.belnotra.thousandplus.android.game.freecell;

import ru.belnotra.cardsdk.game.GameListener;

public interface FreeCellGameListener extends GameListener {
	void setDealNumber(int dealNumber);
	/**
	 * The cards not yet on the homes.
	 */
	void setRemainsCards(int count);
	/**
	 * All cards are home; the statistic already counts the win.
	 */
	void gameOver();
}
