package ru.belnotra.cardsdk.android.widget;

import android.view.View;

import java.util.List;

import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.Card;

/**
 * Select-then-move by clicks (keyboard or D-pad): a click on a face-up card selects it, a click
 * on a card or empty pile it may go to moves it there, a second click on it deselects it.
 */
public class CardClickListener extends LockedOnClickListener {

	protected final GameScreenController gameScreenController;

	public CardClickListener(GameScreenController gameScreenController) {
		this.gameScreenController = gameScreenController;
	}

	@Override
	public void onClickImp(View view) {
		Card card = (Card) view.getTag();
		Card selectCard = gameScreenController.getLastSelectCard();

		if (selectCard != null && selectCard.isAttr(Card.FLAG_SEL) && selectCard.getTag() != null) {
			View selectView = (View) selectCard.getTag();
			if (selectCard == card) {
				gameScreenController.setSelectCard(selectView, false);
				return;
			}
			List<Card> cards = gameScreenController.getCardsAvailableForMove(selectCard, card);
			if (cards != null && !cards.isEmpty()) {
				gameScreenController.setSelectCard(selectView, false);
				gameScreenController.move(selectCard.getWhose(), card.getWhose(), cards, false);
				return;
			}
		}

		// FLAG_FACE: face up
		if (card.isAttr(Card.FLAG_FACE)) {
			gameScreenController.setSelectCard(view, true);
		}
	}

}
