package ru.belnotra.cardsdk.client.ui;

import android.view.View;

import ru.belnotra.cardsdk.android.widget.CardContainer;

/**
 * A view that is hidden while the cards of some container overlap it.
 */
public interface IntersectObject {

	/**
	 * The view to watch, or null when there is none.
	 */
	View getIntersectView();

	void addIntersectContainers(CardContainer cardContainer);

	void removeIntersectContainers(CardContainer cardContainer);

	/**
	 * Shows the view when no container overlaps it and hides it otherwise.
	 */
	void initVisibleIntersectView();

}
