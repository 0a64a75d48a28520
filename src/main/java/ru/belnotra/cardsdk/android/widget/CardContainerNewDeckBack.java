package ru.belnotra.cardsdk.android.widget;

import android.widget.RelativeLayout;

/**
 * The face-down pile a deal starts from. It gets no blank view and no listeners.
 */
public class CardContainerNewDeckBack extends CardContainerDeckBack {

	public CardContainerNewDeckBack(RelativeLayout mainView) {
		super(mainView);
	}

	/**
	 * Needed by the newInstance() call in AddCardUiTask.
	 */
	public CardContainerNewDeckBack() {
	}

}
