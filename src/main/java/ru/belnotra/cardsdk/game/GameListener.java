package ru.belnotra.cardsdk.game;

import java.util.Collection;
import java.util.List;

// данный интерфейс ядро вешает слушателья
public interface GameListener {

	// нужно обновить контейнеры с картами.
	// например при после сдачи карт или при переносе карт.
	void refreshCardContainer(Collection<Smart> targetMap);

	// отоброзить всплывную подсказку
	void showToast(int msg);

	/**
	 * showToast shows the same message without a duration.
	 */
	@Deprecated
	void showGameTost(int msg, int time);

	// нужно переместить карты коммандами
	void relocateCards(int srcSmartId, int targetSmartId, List<Card> cards, int rollup,
			GameManager.AnimateAction animateAction);

	// поворачивает карту
	void rotateCard(Card card, final GameManager.AnimateAction animateAction);

	// перемещение карт после сдачи
	void requestAutoMoveCards(GameManager.AnimateAction animateAction);

	void fillCardCont(Collection<Smart> targetMap, Runnable run);

	/**
	 * true locks the game screen and false unlocks it.
	 */
	void lockGameScreen(boolean lock);

	/**
	 * Each flag tells whether undo or redo is currently available.
	 */
	void setEnableUndoRedo(boolean undo, boolean redo);

}
