package ru.belnotra.thousandplus.android.widget;

import android.widget.RelativeLayout;

import ru.belnotra.cardsdk.android.widget.CardContainerImp;
import ru.belnotra.cardsdk.game.Card;

/**
 * One line of the nine game's centre: its cards face up, from the lowest rank down the column as
 * the layout's tag steps them.
 */
public class CardContainerCentrLine extends CardContainerImp {

	public CardContainerCentrLine() {
	}

	public CardContainerCentrLine(RelativeLayout layout) {
		super(layout);
	}

	@Override
	protected void addCardImp(Card card) {
		card.setAttr(Card.FLAG_FACE | Card.FLAG_REQUEST_FACE, true);
		super.addCardImp(card);
	}

}
