package ru.belnotra.thousandplus.android.game.nine;

import ru.belnotra.cardsdk.game.GameListener;

public interface NineGameListener extends GameListener {
	/**
	 * Shows each player's credit and the bank.
	 */
	void setPlayerBar(NineStatus status);
	/**
	 * Shows "your move" when smartId is the user's turn, hides it otherwise.
	 */
	void showTypeYourMove(int smartId);
	/**
	 * Shows a word in the player's bubble: with a button, the game waits for it
	 * (startNextFaze); without, the bubble hides by itself. smartId 0 hides every bubble.
	 */
	void showWord(int smartId, int textId, boolean button);
	void gameOver(int smartId);
}
