package ru.belnotra.thousandplus.client.ui;

import android.support.v4.view.ViewPager;

import ru.belnotra.cardsdk.client.ui.GameScreen;

/**
 * A screen of the Thousand game: the pager activity and its pages, game and score.
 */
public interface ThousandGameScreen extends GameScreen {

	ViewPager getPager();

}
