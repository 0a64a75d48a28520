package ru.belnotra.thousandplus.android.widget;

import android.view.View;

import java.util.List;

import ru.belnotra.cardsdk.android.widget.CardClickListener;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.Card;

/**
 * A tap on a face-up card of the hand plays it: a target that belongs to no pile (whose 0) asks
 * the game for the first pile on the table that takes the card, and the game writes that pile's
 * id into it.
 */
public class NineCardClickListener extends CardClickListener {

	public NineCardClickListener(GameScreenController gameScreenController) {
		super(gameScreenController);
	}

	@Override
	public void onClickImp(View view) {
		Card card = (Card) view.getTag();
		// FLAG_FACE: face up
		if (card.isAttr(Card.FLAG_FACE)) {
			Card target = new Card();
			List<Card> cards = gameScreenController.getCardsAvailableForMove(card, target);
			if (cards != null && !cards.isEmpty()) {
				gameScreenController.move(card.getWhose(), target.getWhose(), cards, false);
			}
		}
	}

}
