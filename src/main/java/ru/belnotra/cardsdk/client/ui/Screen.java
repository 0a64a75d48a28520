package ru.belnotra.cardsdk.client.ui;

/**
 * A screen the display manager can show: getScreen gives the platform object behind it.
 */
public interface Screen {

	Object getScreen();

	int getScreenId();

}
