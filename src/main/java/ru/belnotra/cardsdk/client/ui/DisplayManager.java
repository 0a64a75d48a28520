package ru.belnotra.cardsdk.client.ui;

/**
 * Shows screens, dialogs and messages on the platform. Calls may come from the game thread.
 */
public interface DisplayManager {

	/**
	 * Opens the screen of the given type over screen.
	 */
	void showScreen(Screen screen, int typeScreen);

	void hideScreen(Screen screen);

	void toForeground();

	void toBackground();

	/**
	 * Shows the dialog that creator describes and returns its id, which is never -1.
	 */
	int showDialog(Screen screen, AlertDialogCreator creator);

	/**
	 * An id that is no longer shown is ignored.
	 */
	void dismissDialog(Screen screen, int dialogId);

	void showMessage(Screen screen, String text);

}
