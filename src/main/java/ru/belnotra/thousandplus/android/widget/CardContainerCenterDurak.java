package ru.belnotra.thousandplus.android.widget;

import android.widget.RelativeLayout;

/**
 * The Durak table's centre: line 0 holds the attack cards, line 1 the defence cards.
 */
public class CardContainerCenterDurak extends CardContainerCenter {

	public CardContainerCenterDurak(RelativeLayout layout) {
		super(layout);
	}

}
