package ru.belnotra.thousandplus.client.ui;

import android.widget.GridView;

import ru.belnotra.cardsdk.client.ui.GameScreen;

/**
 * The Durak table: a game screen whose screen menu's first button the game changes (bito, OK,
 * take).
 */
public interface DurakGameScreen extends GameScreen {

	GridView getScreenMenu();

}
