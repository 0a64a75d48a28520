package ru.belnotra.thousandplus.android.widget;

import android.widget.RelativeLayout;

import ru.belnotra.cardsdk.android.widget.CardContainerDeckBack;

/**
 * A face-down pile of taken cards: Thousand's tricks, Durak's discards.
 */
public class CardContainerTrick extends CardContainerDeckBack {

	public CardContainerTrick() {
	}

	public CardContainerTrick(RelativeLayout layout) {
		super(layout);
	}

}
