package ru.belnotra.cardsdk.client.controller;

import ru.belnotra.cardsdk.client.ui.DisplayManager;

/**
 * Supplies the platform's parts to a Controller. The controller registers itself with
 * setController before it asks for the display manager.
 */
public interface ControllerDataFactory {

	void setController(Controller controller);

	DisplayManager getDisplayManager();

}
