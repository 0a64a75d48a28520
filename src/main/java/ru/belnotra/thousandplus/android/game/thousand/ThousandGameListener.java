/*
 * Callback interface from the Thousand game logic to its UI. It extends the generic GameListener
 * with tender display, player bars, trump declaration, the blank view, the score sheet, sounds,
 * dialogs and game over.
 */
package ru.belnotra.thousandplus.android.game.thousand;

import java.util.Collection;

import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.Smart;

public interface ThousandGameListener extends GameListener {
	void showPlayerTenderValue(int smartId, int value, boolean increasing);
	/**
	 * The bar values come from the passed ThousandStatus for the given player ids.
	 */
	void setPlayerBar(Collection<Integer> smartsIds, ThousandStatus status);
	void gameOver(int cash);
	void showTypeYourMove(int smartId, int move);
	/**
	 * показать игровой диалог
	 * */
	void showGameDialog(GameDialog gameDialog);
	void showDeclaringTrump(Collection<Integer> letDeclare, ThousandStatus referee);
	void setVisibleBlankView(int smartId, boolean visible);
	/**
	 * Receives the Scoresheet itself, so the UI reads the live score sheet.
	 */
	void fillScoresheet(Collection<Smart> smarts, Scoresheet scoresheet);
	void playSound(int soundKey);
}//ThousandGameListener
