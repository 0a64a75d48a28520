package ru.belnotra.thousandplus.client.ui;

import ru.belnotra.cardsdk.client.ui.GameScreen;

/**
 * The screen of the nine game. It needs nothing beyond GameScreen: the pager forwards these calls
 * to its fragment.
 */
public interface NineGameScreen extends GameScreen {

}
