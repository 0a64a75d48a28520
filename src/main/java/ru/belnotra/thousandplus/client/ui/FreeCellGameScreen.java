package ru.belnotra.thousandplus.client.ui;

import ru.belnotra.cardsdk.client.ui.GameScreen;

/**
 * The FreeCell screen: the cards, the deal number and the count of cards not yet home.
 */
public interface FreeCellGameScreen extends GameScreen {

	void setDealNumber(String value);

	void setRemainsCards(String value);

}
