package ru.belnotra.cardsdk.android.widget;

import android.view.View;

import java.util.List;

import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.GameScreen;
import ru.belnotra.cardsdk.game.Card;

/**
 * A double tap moves the card, with the cards it carries, to the first pile that takes it, in
 * the order of the game's getLastsCardOfSmart.
 */
public class CardDoubleClickListener implements LockedOnAction {

	private final GameScreen gameScreen;

	private final GameScreenController gameScreenController;

	private boolean lockTouch = false;

	public CardDoubleClickListener(GameScreen gameScreen, GameScreenController gameScreenController) {
		this.gameScreen = gameScreen;
		this.gameScreenController = gameScreenController;
	}

	@Override
	public void setLockTouch(boolean lockTouch) {
		this.lockTouch = lockTouch;
	}

	public void onDoubleClick(View cardView) {
		if (lockTouch) {
			return;
		}
		Card card = (Card) cardView.getTag();
		for (Card target : gameScreenController.getLastsCardOfSmart()) {
			if (target.getWhose() == card.getWhose()) {
				continue;
			}
			List<Card> cards = gameScreenController.getCardsAvailableForMove(card, target);
			if (cards != null && !cards.isEmpty()) {
				gameScreenController.move(card.getWhose(), target.getWhose(), cards, false);
				return;
			}
		}
	}

}
