/*
 * Declares a dialog that the game core knows only by an integer id.
 */
package ru.belnotra.cardsdk.game;

public interface GameDialog {

	int getId();

}
